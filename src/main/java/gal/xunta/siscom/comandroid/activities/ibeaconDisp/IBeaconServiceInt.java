/*
 * Scans for iBeacons in regions built from configured UUIDs, asks the server which auctions belong
 * to each beacon seen, and notifies the user of nearby ones to join. onStartCommand drives it:
 * LOGIN_ACTION connects the BeaconManager and starts ranging, while LOGOUT_ACTION set to true or a
 * null intent stops ranging, disconnects, kills the ":remote" process and stops the service. The
 * ranging listener feeds procesarBeacons, which starts one ObtenerSubastaBeacon task per beacon.
 * That task's UI-thread update filters auctions and records notified ids in subastasSolicitadas,
 * so each auction is notified once per manager lifetime.
 */
package gal.xunta.siscom.comandroid.activities.ibeaconDisp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.LonjaPresencialJson;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.exceptions.SesionCaducadaException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IBeaconServiceInt extends IntentService {

	/**
	 * It is created only when the database configuration exists. Every stop path disconnects it
	 * and resets it to null, so the next start builds a fresh one.
	 */
	private BeaconManager beaconManager = null;
	public final static String LOGIN_ACTION = "loginAction";
	public final static String LOGIN_DIST_LIM = "loginDist";
	public final static String LOGIN_IN_MSG= "login";
	public final static String LOGOUT_ACTION = "logoutAction";
	/**
	 * Accepts only lowercase hexadecimal UUIDs in 8-4-4-4-12 form, with version digit 1 to 5 and
	 * variant digit 8, 9, a or b; uppercase strings never match.
	 */
	public final static String PATRON_UUID = "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$";
	/**
	 * This list is filled only in the connect callback and stays null until the BeaconManager
	 * service is ready, which is why the stop paths check it.
	 */
	private List<Region> regiones;
	/**
	 * Holds the ids of auctions already notified. It is recreated together with beaconManager, so
	 * it empties after each stop.
	 */
	private List<Long> subastasSolicitadas;
	/**
	 * Fallback radius taken from LOGIN_DIST_LIM, used when an auction's lonja has no radius of its
	 * own; Bundle.getInt gives 0 if the extra is missing.
	 */
	private int distanciaPorDefecto;
	public IBeaconServiceInt() {
		super("IBeaconService");
	}

	public IBeaconServiceInt(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
	}

	/**
	 * The same setup also runs in onStartCommand, guarded by the same null check, so whichever
	 * runs first with a configuration present creates the manager.
	 */
	public void onCreate() {

		if (beaconManager == null && ClienteAndroid.getConfiguracionBD() != null){
			beaconManager = new BeaconManager(this);
			beaconManager.setForegroundScanPeriod(ClienteAndroid.getConfiguracionBD().getIbeaconTimescan(), ClienteAndroid.getConfiguracionBD().getIbeaconInterval());
			subastasSolicitadas = new ArrayList<Long>();
			beaconManager.setRangingListener(new BeaconManager.RangingListener() {
				@Override
				public void onBeaconsDiscovered(Region region, final List<Beacon> beacons) {
					procesarBeacons(beacons);
				}
			});
		}
		
	}
	
	
	public int onStartCommand(Intent intent, int flags, final int startId){
		
		if (beaconManager == null && ClienteAndroid.getConfiguracionBD() != null) {
			beaconManager = new BeaconManager(this);
			beaconManager.setForegroundScanPeriod(ClienteAndroid.getConfiguracionBD().getIbeaconTimescan(), ClienteAndroid.getConfiguracionBD().getIbeaconInterval());
			subastasSolicitadas = new ArrayList<Long>();
			beaconManager.setRangingListener(new BeaconManager.RangingListener() {
				@Override
				public void onBeaconsDiscovered(Region region, final List<Beacon> beacons) {
					procesarBeacons(beacons);
				}
			});
		}
		
		if (intent == null) {
			// Sin intent se detiene el escaneo y el servicio
			try {
				if (regiones != null && beaconManager != null){
					for (Region region: regiones){
						beaconManager.stopRanging(region);	
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(beaconManager !=null){

				beaconManager.disconnect();
				beaconManager = null;
			}
			
			matarProcesoIbeacon();
			stopSelf();
		} else {
			// The alarm's intent carries no extras: it asks for neither action.
			Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			if (extras.get(LOGIN_ACTION) != null){
				distanciaPorDefecto = extras.getInt(LOGIN_DIST_LIM);
				if (beaconManager != null){
				// Connection is asynchronous: ranging starts only in onServiceReady, after
				// regiones has been rebuilt from ClienteAndroid.getRegiones.
				beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
						@Override
						public void onServiceReady() {
							try {

								// Ver si tenemos el patron UUID definido correctamente.
								regiones = new ArrayList<Region>();
								if (ClienteAndroid.getRegiones() != null){
									for (String region:ClienteAndroid.getRegiones()){
										if (region.matches(PATRON_UUID)){
											// Each valid UUID becomes a region with no major or
											// minor, and the UUID doubles as its identifier.
											regiones.add(new Region(region, region, null, null));
										}
									}
								}
								
								for (Region region:regiones){
									beaconManager.startRanging(region);
								}
							} catch (RemoteException e) {
								Log.e("ClienteAndroid", "Cannot start ranging", e);
							}
						}
					});
				}
				
			} else if ((extras.get(LOGOUT_ACTION) != null) && (extras.getBoolean(LOGOUT_ACTION))) {
				// This branch is reached only when LOGOUT_ACTION is present and true; a false
				// value leaves scanning running.
				if (beaconManager != null){
					try {
						if (regiones != null){
							for (Region region: regiones){
								beaconManager.stopRanging(region);	
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					beaconManager.disconnect();
					beaconManager = null;
				}
				matarProcesoIbeacon();
				stopSelf();
			}
		}
		// Restarted without an intent after the process is killed, which the branch above handles.
		return START_STICKY;
	}
	
	/**
	 * Looks up one beacon in the background. It queries auctions for that beacon id with inscritas
	 * set to false and hands them to onProgressUpdate on the UI thread. Connection and session
	 * errors are swallowed, so nothing is published.
	 */
	private class ObtenerSubastaBeacon extends AsyncTask<Void, List<Subasta>, Void>{

		private String id;
		private double metros;
		
		
		public ObtenerSubastaBeacon(String id,double metros){
			this.id = id;
			this.metros = metros;
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<Subasta> subastas = null;
			try {
				ConsultaSubasta consultaSubasta = new ConsultaSubasta();
				consultaSubasta.setUsuario(ClienteAndroid.getUsuario());
				consultaSubasta.setContrasena(ClienteAndroid.getTokenAutenticacion());
				consultaSubasta.setInscritas(false);
				consultaSubasta.setBeaconUUID(id);
				
				subastas = ClienteAndroid.getServicio().obtenerSubastas(consultaSubasta).getSubastas();
				publishProgress(subastas);
			} catch (ConexionRestException e) {
			} catch (SesionCaducadaException e) {
			}
			return null;
		}
		
		protected void onProgressUpdate(List<Subasta>... resultados){
			List<Subasta> subastas = resultados[0];
			
			if (subastas.size() > 0){
				for (Subasta subasta: subastas){
					Integer radio = distanciaPorDefecto;
					LonjaPresencialJson lonjaPresencial = getCasaSubastas(subasta.getLonjaId());
					if (lonjaPresencial != null && lonjaPresencial.getRadio() != null){
						radio = lonjaPresencial.getRadio();
					}
					Log.i("ClienteAndroid-M", "ibeacon. " + id + " metros." + (metros*100) + " radio." + radio);
					
					if (!subasta.getInscrito()){
						// Accuracy is multiplied by 100 before the comparison: a beacon at 1.5
						// gives 150, which passes a radius of 200 but not one of 150.
						if( (radio!= null) && (metros*100)<radio){
							// Solo subastas en estado 0 o 1
							if (subasta.getEstado().equals(0) || subasta.getEstado().equals(1)){
								boolean yaSolicitado = false;
								for (Long idSub:subastasSolicitadas){
									if (idSub.equals(subasta.getId())){
										yaSolicitado = true;
									}
								}
								if (!yaSolicitado){
									// The id is recorded before notifying, so later scans skip
									// this auction. Auctions without turns are neither notified
									// nor recorded, so they are checked again on the next scan.
									if(subasta.getTurnos() != null && subasta.getTurnos() > 0){
										subastasSolicitadas.add(subasta.getId());
										notificarInscripcion(subasta, id, metros);
										subastasSolicitadas.add(subasta.getId());
									}

								}
							}
						}

					}
				}
			}
		}
		
		/**
		 * Linear search of ClienteAndroid.getCasasSubastas by id; a null result means the default
		 * radius applies.
		 */
		private LonjaPresencialJson getCasaSubastas(Long id){
			for (LonjaPresencialJson casa: ClienteAndroid.getCasasSubastas()){
				if (casa.getId().equals(id)){
					return casa;
				}
			}
			return null;
		}
	}
	
	private void procesarBeacons(List<Beacon> beacons){
		Log.i("ClienteAndroid-M","Escaneando iBeacons...");
		for (Beacon beacon: beacons){
			double metros = Utils.computeAccuracy(beacon);
			// Major and minor are appended with no separator: major 12 and minor 3 give the suffix
			// "-123".
			String id = beacon.getProximityUUID() + "-" + beacon.getMajor() + beacon.getMinor();
			// Each beacon in every ranging callback starts its own task, so one server query runs
			// per beacon per scan.
			ObtenerSubastaBeacon busqueda = new ObtenerSubastaBeacon(id, metros);
			busqueda.execute();
		}
	}
	
	public static void notificarInscripcion(final Subasta subasta, String id, Double metros){

		final Context context = ClienteAndroid.getContext();
		
		if (subasta == null){
			return;
		}
		NotificationManager notificationManager; 
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		
		// preparamos el intent con todos los datos relevantes para que se pueda lanzar automaticamente la notificacion
		Intent intentLanzar = new Intent(context, EstadoSubastaActivity.class);
		intentLanzar.putExtra("subasta", subasta);
		intentLanzar.putExtra("inscripcion", true);
		// The auction id is both the request code and the notification id, so a repeat for the
		// same auction replaces the earlier notification.
		PendingIntent pIntentlanzar = PendingIntent.getActivity(context, subasta.getId().intValue(), intentLanzar, Intent.FLAG_ACTIVITY_NEW_TASK);
		double metrosRedondeados = metros;
		try {
			DecimalFormat df = new DecimalFormat("0.00");
			 // Rounds to two decimals by formatting and parsing back with the same format, so
			 // 3.14159 becomes "3.14" and then 3.14. On a parse failure the unrounded value stays.
			 metrosRedondeados = df.parse(df.format(metros)).doubleValue();
		} catch (ParseException e) {
		}
		String nombreCasa = context.getResources().getString(R.string.comun_casa, subasta.getLonjaCasaSubastas());
		String subtitulo = subasta.getDescripcionSubasta() + "("+nombreCasa+") a "+ metrosRedondeados +" "
				+ context.getResources().getString(R.string.ibeacon_subtitulo_notificacion_2);
		
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(context.getResources().getString(R.string.ibeacon_titulo_notificacion))
				.setContentText(subtitulo)
				.setTicker(subasta.getDescripcionSubasta())
				.setStyle(new Notification.BigTextStyle().bigText(subtitulo))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pIntentlanzar)
				.setAutoCancel(true);
		
		 
		Notification notification = builder.build();
		notificationManager.notify(subasta.getId().intValue(), notification);
	}
	
	public void alarmas(){
		AlarmManager alarma = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, IBeaconServiceInt.class);
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		// A one-shot alarm that wakes the device and starts this service about one second later.
		alarma.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+1000, pintent);
	}
	
	public void cancelarAlarmas(){
		AlarmManager alarma = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, IBeaconServiceInt.class);
		// Built with the same component and request code 0 as in alarmas, so it matches and
		// cancels that alarm.
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		alarma.cancel(pintent);
	}
	
	
	/**
	 * Kills the first listed process named after the package plus ":remote"; if none is listed,
	 * nothing happens.
	 */
	public void matarProcesoIbeacon(){

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningAppProcessInfo> procesos = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iter = procesos
				.iterator();

		while (iter.hasNext()) {
			ActivityManager.RunningAppProcessInfo processInfo = iter
					.next();
			if (processInfo.processName.equals(this.getPackageName()+":remote")) {
				android.os.Process.killProcess(processInfo.pid);
				break;
			}
		}
	}

	public void onDestroy(){
	}
}
