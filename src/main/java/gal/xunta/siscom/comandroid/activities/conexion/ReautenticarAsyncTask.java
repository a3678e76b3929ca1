/*
 * Runs a complete re-login off the UI thread. It stops a running iBeacon service, clears the
 * previous session data, checks that the gateway is reachable and authenticates through
 * CompradorService. It then stores the clients, the building, the MQTT server and port, the
 * iBeacon settings and the language in ClienteAndroid. Next it fetches the user's auctions and
 * sessions, subscribes MQTT clients to their topics, and registers them in MQTTSubastaPool and
 * MQTTSesionPool. Finally it opens SubastasTarjetasActivity or SesionesActivity and finishes the
 * calling screen. Messages go through publishProgress to onProgressUpdate, which shows each one as
 * a toast and restores the caller's controls for the two error strings.
 */
package gal.xunta.siscom.comandroid.activities.conexion;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ibeaconDisp.IBeaconServiceInt;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.CompradorService;
import gal.xunta.siscom.comandroid.model.services.entities.ClientesJson;
import gal.xunta.siscom.comandroid.model.services.entities.LonjaPresencialJson;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.receivers.conexion.ConexionUtil;
import gal.xunta.siscom.comandroid.util.CompatibilidadIbeacon;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * autenticación con pasarela usuario / contrasena
 *
 */
public class ReautenticarAsyncTask extends AsyncTask<Void, String, Void> {
	/**
	 * Request code passed to startActivityForResult for the Bluetooth enable prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 12345;
	private String usuario;
	private String contrasenha;
	
	private final Button conexionButton;
	private final ProgressBar progressBar;
	private final Button salirButton;
	
	/**
	 * The calling connection screen. It supplies strings, starts the next activity and is finished
	 * on success, and its class selects the button label restored after an error.
	 */
	private Activity context;
	
	public ReautenticarAsyncTask(String usuario, String contrasenha, Button conexionButton, ProgressBar progressBar,
			Button salirButton, Activity context) {
		this.usuario = usuario;
		this.contrasenha = contrasenha;
		
		this.conexionButton = conexionButton;
		this.progressBar = progressBar;
		this.salirButton = salirButton;
		
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		CompradorService comService = null;
		ClientesJson json = null;
		try {	
			// Si el servicio iBeacon está arrancado lo finalizo
			if(ClienteAndroid.getServicioArrancado() != null && ClienteAndroid.getServicioArrancado() && 
					CompatibilidadIbeacon.esConfiguracionValida()) {
				// finalizarServicioIBeacon checks the same started flag again and only sends its
				// logout intent while that flag is true.
				finalizarServicioIBeacon();
			}
			ClienteAndroid.limpiarDatosReautenticar();
			
			// Compruebo la conexión 
			ConexionUtil.comprobarConexionPasarela(context);
			
			// Autenticación del comprador
			comService = new CompradorService();
			json = comService.autenticacion(usuario, contrasenha);		
			// A code of -1 counts as a rejected login and is reported with
			// excepcion_servicio_rest. If the response or its code is null, the resulting
			// NullPointerException reaches the outer catch and produces the same message.
			if (!json.getCodigo().equals(-1L)) {
				// A null or empty client list is reported as error_sin_clientes, which also
				// restores the caller's buttons.
				if (json.getClientes() != null && !json.getClientes().isEmpty()) {
					// Seteo los datos devueltos en el WS
					ClienteAndroid.inicializarDatos(json);
					ClienteAndroid.setearCredenciales(usuario, contrasenha);
					
					String host = ClienteAndroid.getConfiguracionBD().getMqttHostLocal();
					Integer puerto = ClienteAndroid.getConfiguracionBD().getMqttPortLocal();
					// Stays empty when no local port is configured, so the MQTT port can end up as
					// an empty string. The remote port below follows the same rule.
					String puertoString = "";
					if (puerto != null) { 
						puertoString = ClienteAndroid.getConfiguracionBD().getMqttPortLocal().toString();
					}
					
					String hostRemoto = ClienteAndroid.getConfiguracionBD().getMqttHostRemoto();
					String puertoRemotoString = "";
					if (ClienteAndroid.getConfiguracionBD().getMqttPortRemoto() != null) {
						puertoRemotoString = ClienteAndroid.getConfiguracionBD().getMqttPortRemoto().toString();
					}			
					// Collects the distinct iBeacon UIDs of all auction houses. For example,
					// houses with {A,B} and {B,C} give [A,B,C]. When there are no auction houses,
					// the regions are not set.
					if (json.getCasasSubastas() != null) {
						List<String> regiones = new ArrayList<String>();
						for (LonjaPresencialJson casa : json.getCasasSubastas()) {
							for (String uidIbeacon : casa.getUidIbeacon()) {
								if (!regiones.contains(uidIbeacon)) {
									regiones.add(uidIbeacon);
								}
							}
						}
						ClienteAndroid.setRegiones(regiones);
					}

					//Edificio en el que se encuentra.
					if(json.getEdificioPresencial()!=null) {
						ClienteAndroid.setEdificioId(json.getEdificioPresencial().getCodigo());
						ClienteAndroid.setEdificioNombre(json.getEdificioPresencial().getDenominacion());
						//Establezco como servidor de MQTT de la aplicación el servidor local...
						ClienteAndroid.setServidorMqtt(host);
						ClienteAndroid.setPuertoMqtt(puertoString);
						// Datos para iBeacon
						ClienteAndroid.setLimite(ClienteAndroid.getConfiguracionBD().getIbeaconDistance());				
						// Si está activado y compatible iniciar el servicio
						ClienteAndroid.setIbeacon(json.getIbeaconActivado());
						if (CompatibilidadIbeacon.esConfiguracionValida() && json.getIbeaconActivado()) {
							// Must run before setServicioArrancado, because
							// iniciarServicioIBeacon only starts the service while the flag is
							// false. With Bluetooth off it starts nothing, and the flag stays false.
							iniciarServicioIBeacon();
							ClienteAndroid.setServicioArrancado(BluetoothAdapter.getDefaultAdapter().isEnabled());
						}
						else {
							ClienteAndroid.setServicioArrancado(false);
						}
						// The login message matches neither error string, so onProgressUpdate only
						// shows it as a toast.
						publish(context.getString(R.string.login_usuario_presencial));
					} else { 
						// Establezco como servidor de MQTT de la aplicación el servidor remoto...
						ClienteAndroid.setServidorMqtt(hostRemoto);
						ClienteAndroid.setPuertoMqtt(puertoRemotoString);
						// No hay edificio presencial, no puede estar activado
						ClienteAndroid.setServicioArrancado(false);
						publish(context.getString(R.string.login_usuario_no_presencial));
					}
					ClienteAndroid.setIdUsuario(json.getCodigo());

					// Applies the language from the response to the application-wide resources. A
					// null language makes the Locale constructor throw, which ends in the
					// excepcion_servicio_rest message.
					setLocale(json.getIdioma());

					//Obtengo las subastas asociadas al usuario en la casa de subasta a modo de cache.
					ConsultaSubasta rConsSubastas = new ConsultaSubasta();
					rConsSubastas.setUsuario(usuario);

					//Se utiliza el token de autentificacion en lugar de la contraseña
					rConsSubastas.setContrasena(ClienteAndroid.getTokenAutenticacion());

					SubastasInfo subastasTrans = ClienteAndroid.getServicio().obtenerSubastas(rConsSubastas);

					// Only auctions the user is inscribed in get a SubastaThread and pool entry.
					List<Subasta> listaSubastas = new ArrayList<>();
					for (Subasta subasta: subastasTrans.getSubastas()) {
						if (subasta.getInscrito()) {
							listaSubastas.add(subasta);
						}
					}

					// A ConexionMqttException anywhere in this block skips the remaining
					// subscriptions without a message, and the code still goes on to choose the
					// next screen.
					try {
						//Si hay conexión al bróker MQTT, el usuario se suscribe a las distintas subastas a las que
						//se encuentra inscrito.
						ClienteAndroid.getBrokerMqtt().conectar(usuario);
						if(listaSubastas.size() > 0){
							for(Subasta subastaInscrita : listaSubastas){
							
								SubastaThread hiloSubasta;

								// An auction is local only if its lonja id equals the id of the
								// first auction house. With no auction houses, every auction uses
								// the remote client.
								boolean local = ClienteAndroid.getCasasSubastas().size()>0 && ClienteAndroid.getCasasSubastas().get(0).getId().equals(subastaInscrita.getLonjaId());
								if(local){
									hiloSubasta = new SubastaThread(ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal(),
											subastaInscrita.getId());
								} else {
									hiloSubasta = new SubastaThread(ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto(),
											subastaInscrita.getId());
								}
								// Auction topics are the bare auction id, for example "7".
								hiloSubasta.getClienteMqtt().suscribeTema(String.valueOf(subastaInscrita.getId()));

								for (TurnoSubasta turno: subastaInscrita.getTurnosSubasta()) {
									OperacionTurno oT = new OperacionTurno(usuario, subastaInscrita, turno);
									hiloSubasta.anadirOperacionTurno(turno.getId(), oT);
								}
								
								// The thread is registered in the pool before inicializarTurnos
								// runs for the auction's turns.
								MQTTSubastaPool.anadir(subastaInscrita.getId(), hiloSubasta);
								hiloSubasta.inicializarTurnos(subastaInscrita.getTurnosSubasta()); 
							}
						}

						/* ----- Acceso a las sesiones ----- */
						ClienteAndroid.lonjasSesionesInscrito = new HashMap<>();
						// Every session is subscribed and its client is registered, whether or not
						// the user is inscribed. The map counts inscribed sessions for each
						// auction house.
						for (Sesion sesion : subastasTrans.getSesiones()) {
							boolean local = ClienteAndroid.getCasasSubastas().size()>0 && ClienteAndroid.getCasasSubastas().get(0).getId().equals(sesion.getLonjaId());
							// The "s" prefix keeps session topics apart from auction topics.
							// Session 7 uses "s7", while auction 7 uses "7".
							String topic = "s" + sesion.getId();
							if(local){
								ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal().suscribeTema(topic);
								//Registro el cliente en el pool
								MQTTSesionPool.anadirCliente(String.valueOf(sesion.getId()), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal());
							} else {
								ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto().suscribeTema(topic);
								//Registro el cliente en el pool
								MQTTSesionPool.anadirCliente(String.valueOf(sesion.getId()), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto());
							}
							//Guardo en memoria la lonja / sesiones para poder filtrar
							if(sesion.getInscrito()){
								// Increments the count for the auction house. Three inscribed
								// sessions of the same house leave the value 3.
								if(ClienteAndroid.lonjasSesionesInscrito.containsKey(sesion.getLonjaCasaSubastas())){
									ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(),
											ClienteAndroid.lonjasSesionesInscrito.get(sesion.getLonjaCasaSubastas()) + 1);
								}
								else{
									ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(),1);
								}
							} else{
								// Looks up the pool entry registered just above for this session
								// and marks it as not inscribed.
								MQTTSesionPool.obtener(String.valueOf(sesion.getId())).getInscripciones().put(sesion.getId(), false);
							}
						}
					} catch (ConexionMqttException e) {

					}
					
					Intent intent;
					// At least one inscribed session leads to SubastasTarjetasActivity. Otherwise
					// SesionesActivity opens with finalizarActividadesPrevias set.
					if (ClienteAndroid.lonjasSesionesInscrito.size() > 0) {
						intent = new Intent(context, SubastasTarjetasActivity.class);
					}
					else {
						ClienteAndroid.finalizarActividadesPrevias = true;
						intent = new Intent(context, SesionesActivity.class);
					}
					// setFlags replaces any existing flags, and addFlags then adds CLEAR_TOP on
					// top of NO_ANIMATION.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					// On success the caller is finished, so its disabled buttons are never
					// restored.
					context.finish();
				} else {
					publishProgress(context.getResources().getString(R.string.error_sin_clientes));
				}	
			} else {
				publishProgress(context.getString(R.string.excepcion_servicio_rest));
			}
		} catch (Exception e) {
			// Any exception, including missing data in the response, is reported with the same
			// REST error message.
			publishProgress(context.getString(R.string.excepcion_servicio_rest));
		}

        return null;
    }
	
	private void publish(String mensaje) {
		publishProgress(mensaje);
	}
	
	@Override
	protected void onProgressUpdate(String... valores) {
		// The REST exception and no-clients messages restore the button. Its label depends on which
		// connection screen launched the task. Every message is shown as a toast.
		if(valores[0].equals(context.getString(R.string.excepcion_servicio_rest))
				|| valores[0].equals(context.getString(R.string.error_sin_clientes))) {
			conexionButton.setEnabled(true);
			if(context instanceof ConexionPresencialActivity) {
				conexionButton.setText(context.getString(R.string.conexion_presencial));
				
			} else if(context instanceof ConexionNoPresencialActivity) {
				conexionButton.setText(context.getString(R.string.conexion_no_presencial));
			}
			
			progressBar.setVisibility(View.GONE);
			salirButton.setEnabled(true);
		}
		
        Toast.makeText(context, valores[0], Toast.LENGTH_LONG).show();
    }

	public void setLocale(String lang) {
		Locale locale = new Locale(lang);
	    // Uses the resources of the application context held by ClienteAndroid, so the language
	    // change applies beyond the calling activity.
	    Resources res = ClienteAndroid.getContext().getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = locale;
	    res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Starts IBeaconServiceInt with the login, a login action flag and the distance limit. It does
	 * so only when Bluetooth is already on and the started flag is non-null and false, so a null
	 * flag starts nothing.
	 */
	public void iniciarServicioIBeacon () {
		if (comprobarBluetoothActivado(ClienteAndroid.getUsuario())) {
			Intent intent = new Intent(ClienteAndroid.getActividadActual(), IBeaconServiceInt.class);
			
			//Setear parametros
			intent.putExtra("login", usuario);
			intent.putExtra("loginAction", Boolean.TRUE);
			intent.putExtra("loginDist", ClienteAndroid.getLimite());
			
			//Start Service
			if(ClienteAndroid.getServicioArrancado() != null && (!ClienteAndroid.getServicioArrancado()))
				ClienteAndroid.getActividadActual().startService(intent);		
		}
	}
	
	/**
	 * Returns true only if Bluetooth is already enabled. Otherwise it opens the system enable
	 * prompt on the current activity and returns false at once, without waiting for the user's
	 * answer.
	 */
	public boolean comprobarBluetoothActivado (String login) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			ClienteAndroid.getActividadActual().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);					
		}
		else 
			return true;
		return false;
	}

	/**
	 * Static so it can stop the service without a task instance. It sends the logout action
	 * through the application context, and only when the started flag is true.
	 */
	public  static void  finalizarServicioIBeacon () {
		Intent intent = new Intent(ClienteAndroid.getContext(), IBeaconServiceInt.class);
		//Setear parametros
		intent.putExtra("logoutAction", Boolean.TRUE);
		//Start Service
		if(ClienteAndroid.getServicioArrancado() != null && ClienteAndroid.getServicioArrancado()) {
			ClienteAndroid.getContext().startService(intent);
		}
	}
}
