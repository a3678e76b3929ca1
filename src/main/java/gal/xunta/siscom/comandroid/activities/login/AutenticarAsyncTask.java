/*
 * Runs the login sequence off the UI thread: it optionally checks the gateway connection,
 * authenticates through CompradorService, and loads the returned client data into the static
 * ClienteAndroid state. It then picks local or remote MQTT settings, depending on whether the user
 * has an in-person building, and connects to the broker, subscribing to each enrolled auction and
 * to every session. Progress is signalled by publishProgress with no values; onProgressUpdate
 * reads this task's flag fields instead and passes them to LoginActivity. Credentials are stored,
 * and onPostExecute finishes the login, only when the MQTT phase succeeds.
 */
package gal.xunta.siscom.comandroid.activities.login;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.CompradorService;
import gal.xunta.siscom.comandroid.model.services.entities.ClientesJson;
import gal.xunta.siscom.comandroid.model.services.entities.LonjaPresencialJson;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestExceptionCodigos;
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

public class AutenticarAsyncTask extends AsyncTask<Void, String, Void> {

    /**
     * Used from the background thread to read strings, change the locale and start the iBeacon
     * service, and on the UI thread to receive progress and completion callbacks.
     */
    private LoginActivity context;
    /**
     * Set only when the REST exception carries the wrong-credentials code.
     */
    private boolean credencialesIncorrectas;
    /**
     * Set when authentication succeeds but returns a null or empty client list.
     */
    private boolean sinClientes;
    /**
     * True only after the MQTT connection and every subscription complete without a
     * ConexionMqttException; it gates both storing credentials and onPostExecute.
     */
    private boolean conectadoConExito;
    /**
     * When true, the gateway check runs before authentication.
     */
    private boolean cargarConexion;

    /**
     * Stays null on the code -1, no-clients and REST-failure paths, because it is assigned only
     * inside the branch with clients.
     */
    private String mensajeConexion;
    private String usuario;
    private String contrasenha;
    private boolean loginManual;

    public AutenticarAsyncTask(LoginActivity context, boolean loginManual , boolean cargarConexion, String usuario, String contrasenha){
        this.context = context;
        this.loginManual = loginManual;
        this.cargarConexion =  cargarConexion;
        this.usuario = usuario;
        this.contrasenha = contrasenha;
    }

    /**
     * Every outcome calls publishProgress exactly once before returning, so the activity is always
     * told the result through the flag fields.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (this.cargarConexion) {
                // En el caso de estar preparada la APP para conectar con pasarelas, conectar...
                ConexionUtil.comprobarConexionPasarela(this.context);
            }
            ClientesJson clientes = new CompradorService().autenticacion(this.usuario, this.contrasenha);
            // A code of -1 counts as a failed authentication: it goes to the else branch, which
            // publishes with all flags still false.
            if (!clientes.getCodigo().equals(-1L)){
                // autenticación a través del servicio de comprador.
                if (clientes.getClientes() == null || clientes.getClientes().isEmpty()) {
                    // no tiene clientes
                    this.sinClientes = true;
                    // Returns early, so no MQTT setup happens and credentials are not stored.
                    publishProgress();
                    return null;
                }else {
                    // tiene clientes
                    ClienteAndroid.inicializarDatos(clientes);
                    // Reset first so that every later branch starts from "not started" and only
                    // the iBeacon branch can turn it on.
                    ClienteAndroid.setServicioArrancado(false);
                    // Datos mqtt
                    String servidorMqtt = ClienteAndroid.getConfiguracionBD().getMqttHostLocal();
                    Integer puertoIntegerMqtt = ClienteAndroid.getConfiguracionBD().getMqttPortLocal();
                    // Missing ports become empty strings; for example, a port of 1883 gives "1883"
                    // and null gives "".
                    String puertoMqtt = puertoIntegerMqtt != null ? ClienteAndroid.getConfiguracionBD().getMqttPortLocal().toString() : "";
                    String servidorRemotoMqtt = ClienteAndroid.getConfiguracionBD().getMqttHostRemoto();
                    String puertoRemotoMqtt = ClienteAndroid.getConfiguracionBD().getMqttPortRemoto() != null ? ClienteAndroid.getConfiguracionBD().getMqttPortRemoto().toString() : "";
                    if ( clientes.getCasasSubastas() != null) {
                        // Gathers distinct iBeacon region UIDs across all auction houses in
                        // first-seen order; houses with [A, B] and [B, C] give [A, B, C].
                        List<String> regionesUtilizar = new ArrayList<String>();
                        for (LonjaPresencialJson casaSubasta : clientes.getCasasSubastas()) {
                            for (String region : casaSubasta.getUidIbeacon()) {
                                if (!regionesUtilizar.contains(region)) {
                                    regionesUtilizar.add(region);
                                }
                            }
                        }
                        ClienteAndroid.setRegiones(regionesUtilizar);
                    }
                    // A user with an in-person building gets the local MQTT host and port and
                    // possibly the iBeacon service; otherwise the remote ones are used.
                    if (clientes.getEdificioPresencial() != null ) {
                        ClienteAndroid.setEdificioId(clientes.getEdificioPresencial().getCodigo());
                        ClienteAndroid.setEdificioNombre(clientes.getEdificioPresencial().getDenominacion());
                        ClienteAndroid.setServidorMqtt(servidorMqtt);
                        ClienteAndroid.setPuertoMqtt(puertoMqtt);
                        ClienteAndroid.setLimite(ClienteAndroid.getConfiguracionBD().getIbeaconDistance());
                        ClienteAndroid.setIbeacon(clientes.getIbeaconActivado());

                        // The service counts as started only if Bluetooth is enabled at this
                        // moment, since it does not start with Bluetooth off.
                        if (CompatibilidadIbeacon.esConfiguracionValida() && clientes.getIbeaconActivado()) {
                            // iniciar servicio escucha ibeacon
                            context.iniciarServicioIBeacon();
                            // establecer que el servicio está arrancado (con Bluetooth apagado no se arranca)
                            ClienteAndroid.setServicioArrancado(BluetoothAdapter.getDefaultAdapter().isEnabled());
                        } else {
                            ClienteAndroid.setServicioArrancado(false);
                        }
                        this.mensajeConexion = context.getString(R.string.login_usuario_presencial);
                    }else{
                        // No es usuario presencial
                        this.mensajeConexion = context.getString(R.string.login_usuario_no_presencial);
                        ClienteAndroid.setServidorMqtt(servidorRemotoMqtt);
                        ClienteAndroid.setPuertoMqtt(puertoRemotoMqtt);
                        ClienteAndroid.setServicioArrancado(false);
                    }

                    ClienteAndroid.setIdUsuario(clientes.getCodigo());

                    // Cambiamos el idioma de la aplicación (en el caso de que sea necesario)
                    context.setLocale(clientes.getIdioma());

                    // tratamiento de subastas e info de los clientes
                    ConsultaSubasta consultaSubasta = new ConsultaSubasta();
                    consultaSubasta.setUsuario(this.usuario);
                    // The query's password field carries the authentication token held by
                    // ClienteAndroid, not the typed password.
                    consultaSubasta.setContrasena(ClienteAndroid.getTokenAutenticacion());
                    SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(consultaSubasta);
                    List<Subasta> subastas = new ArrayList<Subasta>();
                    //Seleccionar las subastas en las que está inscrito
                    for (Subasta subasta : subastasInfo.getSubastas()) {
                        if (subasta.getInscrito()) {
                            subastas.add(subasta);
                        }
                    }

                    // An MQTT failure here is caught and only clears the success flag; REST
                    // exceptions still reach the outer catch.
                    try {
                        // Must run before any subscription, because the generic local and remote
                        // clients used below come from this broker.
                        ClienteAndroid.getBrokerMqtt().conectar(this.usuario);
                        if (subastas.size() > 0) {
                            // Realizar las conexiones mqtt
                            for (Subasta subasta : subastas) {
                                // Si es local
                                SubastaThread subastaThread;
                                // An auction is local only when its lonja id equals the id of the
                                // first auction house in ClienteAndroid's list; with an empty list
                                // every auction goes to the remote client.
                                boolean localMQTT = ClienteAndroid.getCasasSubastas().size() > 0 && ClienteAndroid.getCasasSubastas().get(0).getId().equals(subasta.getLonjaId());
                                if (localMQTT) {
                                    subastaThread = new SubastaThread(ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal(), subasta.getId());
                                } else {
                                    subastaThread = new SubastaThread(ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto(), subasta.getId());
                                }

                                //Suscribir la conexión al tema de la subasta
                                subastaThread.getClienteMqtt().suscribeTema(String.valueOf(subasta.getId()));

                                // One OperacionTurno per turn, keyed by turn id, is registered
                                // before the thread enters the pool and before the turns are
                                // initialised.
                                for (TurnoSubasta turno : subasta.getTurnosSubasta()) {
                                    OperacionTurno op = new OperacionTurno(this.usuario, subasta, turno);
                                    subastaThread.anadirOperacionTurno(turno.getId(), op);
                                }
                                // Añadir el cliente al pool MQTT
                                MQTTSubastaPool.anadir(subasta.getId(), subastaThread);
                                // Inicializar turnos
                                subastaThread.inicializarTurnos(subasta.getTurnosSubasta());
                            }
                        }

                        /* *************
                         *   SESIONES
                         * ************/
                        ClienteAndroid.lonjasSesionesInscrito = new HashMap<>();
                        // The map is replaced before this loop, so counts reflect only this login;
                        // each session subscribes to "s" plus its id, for example session 7 to
                        // "s7", and its client is added to the session pool under the plain id
                        // "7".
                        for (Sesion sesion : subastasInfo.getSesiones()) {
                            boolean localMQTT = ClienteAndroid.getCasasSubastas().size() > 0 && ClienteAndroid.getCasasSubastas().get(0).getId().equals(sesion.getLonjaId());
                            String tema = "s" + sesion.getId();
                            if (localMQTT) {
                                ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal().suscribeTema(tema);
                                MQTTSesionPool.anadirCliente(String.valueOf(sesion.getId()), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal());
                            } else {
                                ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto().suscribeTema(tema);
                                MQTTSesionPool.anadirCliente(String.valueOf(sesion.getId()), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto());
                            }

                            if (sesion.getInscrito()) {
                                // Counts enrolled sessions per auction house; two enrolled
                                // sessions in the same house leave a count of 2.
                                if (ClienteAndroid.lonjasSesionesInscrito.containsKey(sesion.getLonjaCasaSubastas())) {
                                    ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), ClienteAndroid.lonjasSesionesInscrito.get(sesion.getLonjaCasaSubastas()) + 1);
                                } else {
                                    ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), 1);
                                }
                            } else {
                                // Marks the session as not enrolled in the pool entry just added
                                // under the same id, keyed by the numeric session id.
                                MQTTSesionPool.obtener(String.valueOf(sesion.getId())).getInscripciones().put(sesion.getId(), false);
                            }
                        }
                        this.conectadoConExito = true;
                    } catch (ConexionMqttException e) {
                        this.conectadoConExito = false;
                    }
                    // Published whether or not MQTT succeeded, so the activity sees the final
                    // value of the success flag and message.
                    publishProgress();
                }
            } else {
                publishProgress();
            }
            // Credentials are saved only after a full MQTT setup; the no-clients and code -1 paths
            // skip this.
            if (this.conectadoConExito)
                ClienteAndroid.setearCredenciales(this.usuario, this.contrasenha);

        }catch (ConexionRestException e){
            // Any other REST error code, or a null one, leaves all flags false, which the activity
            // receives as a generic failure.
            if (e.getCode() != null && e.getCode() == ConexionRestExceptionCodigos.CODE_CREDENCIALES_INCORRECTAS) {
                this.credencialesIncorrectas = true;
            }
            publishProgress();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // The progress values are empty and ignored; the activity gets a snapshot of the flags set
        // in doInBackground.
        context.actualizarProgresoLogin(this.loginManual , this.mensajeConexion, this.conectadoConExito, this.credencialesIncorrectas, this.sinClientes);
    }

    @Override
    protected void onPostExecute(Void resultado) {
        // On failure nothing happens here; the activity has already reacted through the progress
        // update.
        if(this.conectadoConExito) {
            context.terminarProcesoLogin();
        }
    }
}
