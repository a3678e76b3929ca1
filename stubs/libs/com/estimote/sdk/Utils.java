// Stand-in for the Estimote SDK's Utils: distance to a beacon from its RSSI by the log-distance path-loss model.
package com.estimote.sdk;

public class Utils {

    /** Free-space path-loss exponent. */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private Utils() {
    }

    /**
     * Metres to the beacon: 10 ^ ((measuredPower - rssi) / (10 * n)). A beacon whose RSSI equals its
     * measured power is 1 m away; 20 dB weaker is 10 m.
     */
    public static double computeAccuracy(Beacon beacon) {
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }
}
