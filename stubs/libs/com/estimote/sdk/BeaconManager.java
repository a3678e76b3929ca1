// Stand-in for the Estimote SDK's BeaconManager: no radio; it keeps its listener and ranged regions and reports the beacons that code hands to deliverBeacons.
package com.estimote.sdk;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private static BeaconManager lastInstance;

    private final List<Region> rangedRegions = new ArrayList<Region>();
    private RangingListener rangingListener;
    private long scanPeriodMillis;
    private long waitTimeMillis;
    private boolean connected;

    public BeaconManager(Context context) {
        lastInstance = this;
    }

    /** The manager created last (the running service's), so tests can reach it. */
    public static BeaconManager getLastInstance() {
        return lastInstance;
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    public void setRangingListener(RangingListener rangingListener) {
        this.rangingListener = rangingListener;
    }

    /** There is no scanning service to bind, so it is ready at once. */
    public void connect(ServiceReadyCallback callback) {
        connected = true;
        callback.onServiceReady();
    }

    public void startRanging(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public void stopRanging(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public void disconnect() {
        connected = false;
        rangedRegions.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRanging() {
        return connected && !rangedRegions.isEmpty();
    }

    public List<Region> getRangedRegions() {
        return new ArrayList<Region>(rangedRegions);
    }

    /**
     * What a scan would report: for each ranged region, the given beacons that it contains go to the
     * ranging listener, on the caller's thread. Regions that contain none of them get no call.
     */
    public void deliverBeacons(List<Beacon> beacons) {
        if (!connected || rangingListener == null) {
            return;
        }
        for (Region region : new ArrayList<Region>(rangedRegions)) {
            List<Beacon> inRegion = new ArrayList<Beacon>();
            for (Beacon beacon : beacons) {
                if (region.contains(beacon)) {
                    inRegion.add(beacon);
                }
            }
            if (!inRegion.isEmpty()) {
                rangingListener.onBeaconsDiscovered(region, inRegion);
            }
        }
    }
}
