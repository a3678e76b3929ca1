/*
 * Application subclass that keeps the session state of the whole process in static fields.
 * onCreate stores the application context, chains a crash handler, loads default configuration,
 * prepares the REST request queue and starts watching connectivity. After login, inicializarDatos
 * fills the session from the server reply; cerrar, terminarApp and the limpiar methods tear it
 * down by stopping the iBeacon service, disconnecting MQTT and nulling the fields. Credentials and
 * the autologin flag persist in a private SharedPreferences file, so the helpers using context or
 * preferences need onCreate to have run first.
 */
package gal.xunta.siscom.comandroid.aplicacion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.exceptions.ExceptionHandler;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.SubastaNotificaciones;
import gal.xunta.siscom.comandroid.activities.ibeaconDisp.IBeaconServiceInt;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.activities.servicios.http.RestClient;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;
import gal.xunta.siscom.comandroid.model.services.CompradorService;
import gal.xunta.siscom.comandroid.model.services.entities.ClientesJson;
import gal.xunta.siscom.comandroid.model.services.entities.LonjaPresencialJson;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.BrokerMqtt;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.ReenvioPeticionesMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.rest.CompradorRestService;
import gal.xunta.siscom.comandroid.receivers.conexion.CambiosConexionReceiver;
import gal.xunta.siscom.comandroid.receivers.conexion.ConexionUtil;
import gal.xunta.siscom.comandroid.util.CompatibilidadIbeacon;
import gal.xunta.siscom.comandroid.v2.entities.Cliente;
import gal.xunta.siscom.comandroid.v2.entities.Configuracion;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ClienteAndroid extends Application {

    /**
     * Name of the preferences file; changing it loses the credentials and flags already stored.
     */
    private static final String NOMBRE_ARCHIVO_PREFERENCIAS = "gal.xunta.siscom.prefs";
    public static final String PREF_USUARIO = "USUARIO";
    public static final String PREF_CONTRASENA = "CONTRASENA";
    public static final String PREF_AUTOLOGIN = "AUTOLOGIN";
    public static final String PREF_ES_FIRST_RUN = "ES_FIRST_RUN";
    public static final String PREF_MIS_SUBASTAS_MOSTRAR_SOLO_ACTIVAS = "MIS_SUBASTAS_MOSTRAR_SOLO_ACTIVAS";

    private static CompradorService servicio;
    private static String usuario;
    private static String contrasena;
    private static CompradorService.AuthToken tokenAutenticacion;
    private static Long idUsuario;
    private static Properties configuracion;
    private static Integer estadoConexion;
    private static Context context;

    private static Activity actividadActual;
    private static String edificioId;
    private static String edificioNombre;
    private static Boolean presencial;    
    private static Configuracion configuracionBD;
    private static List<Cliente> clientes;
    private static List<LonjaPresencialJson> casasSubastas;
    private static String servidorRest;
    private static String servidorLocalRest;
    private static String servidorMqtt;
    private static String puertoMqtt;
    private static Integer limite;
    private static  Boolean servicioArrancado;
    private static String idioma;
    private static Boolean ibeacon;
    private static List<String> regiones;

    private static BrokerMqtt brokerMqtt;

    public static boolean finalizarActividadesPrevias = false;

    public static Map<String, Integer> lonjasSesionesInscrito;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since getContext, getPreferencias and the handler below read this static.
        context = getApplicationContext();
        // The previous default handler is handed to ExceptionHandler along with the context.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
        // Defaults held as strings; setConfiguracion can replace the whole Properties object.
        configuracion = new Properties();
        configuracion.put("configuracion.SERVIDOR_NUBE_REST","https://subastas-api.example/pub-subastas");
        configuracion.put("configuracion.PING_TIMEOUT","4000");
        configuracion.put("configuracion.ENCRYPT", "aes");

        // The request queue is built from the application context, so it lives as long as the
        // process.
        RestClient.initRequestQueue(context);

        inicializarMonitorizacionDeConexion();
    }

    /**
     * Metodo para obtener el servicio, sino existe lo crea
     */
    public static CompradorService getServicio() {
        // Lazy creation: after limpiarDatos sets it to null, the next call builds a fresh service.
        if(servicio == null)
        {
            servicio = new CompradorService();
        }
        return servicio;
    }

    /**
     * Expects a non-null login reply; fills token, connection state, clients, auction houses,
     * configuration, language and MQTT broker from it.
     */
    public static void inicializarDatos(ClientesJson usuarioVO) {

        RestClient.setBaseUrl();

        // Starts the MQTT resend service that both limpiar methods cancel.
        ReenvioPeticionesMQTT.iniciarServicio();
        setTokenAutenticacion(new CompradorService.AuthToken(usuarioVO.getToken()));
        setEstadoConexion(ConexionUtil.getEstadoConexion(usuarioVO));
        setClientes(usuarioVO.getClientes());
        setCasasSubastas(usuarioVO.getCasasSubastas());
        setConfiguracionBD(usuarioVO.getConfiguracion());
        // Replaces any service created earlier by getServicio with a new one.
        setServicio(new CompradorService());
        setIdioma(usuarioVO.getIdioma());
        // The broker is built from the same configuration stored in configuracionBD; besides the
        // limpiar methods clearing it, this is the only place it is set.
        setBrokerMqtt(new BrokerMqtt(usuarioVO.getConfiguracion()));
    }

    /**
     * Keeps the credentials in memory only; guardarCredenciales is what writes them to
     * preferences.
     */
    public static void setearCredenciales(String usuario, String contrasena) {
        ClienteAndroid.setUsuario(usuario);
        ClienteAndroid.setContrasena(contrasena);
    }

    public static String getUsuario() {
        return usuario;
    }

    public static void setUsuario(String usuario) {
        ClienteAndroid.usuario = usuario;
    }

    public static String getContrasena() {
        return contrasena;
    }

    public static void setContrasena(String contrasena) {
        ClienteAndroid.contrasena = contrasena;
    }

    public static Boolean getPresencial() {
        return presencial;
    }

    public static void setPresencial(Boolean presencial) {
        ClienteAndroid.presencial = presencial;
    }

    public static Properties getConfiguracion() {
        return configuracion;
    }

    public static void setConfiguracion(Properties configuracion) {
        ClienteAndroid.configuracion = configuracion;
    }

    public static String getServidorRest() {
        return servidorRest;
    }

    public static void setServidorRest(String servidorRest) {
        ClienteAndroid.servidorRest = servidorRest;
    }

    public static String getServidorLocalRest() {
        return servidorLocalRest;
    }

    public static void setServidorLocalRest(String servidorLocalRest) {
        ClienteAndroid.servidorLocalRest = servidorLocalRest;
    }

    public static String getServidorMqtt() {
        return servidorMqtt;
    }

    public static void setServidorMqtt(String servidorMqtt) {
        ClienteAndroid.servidorMqtt = servidorMqtt;
    }

    public static String getPuertoMqtt() {
        return puertoMqtt;
    }

    public static void setPuertoMqtt(String puertoMqtt) {
        ClienteAndroid.puertoMqtt = puertoMqtt;
    }

    public static List<Cliente> getClientes() {
        return clientes;
    }

    public static void setClientes(List<Cliente> clientes) {
        ClienteAndroid.clientes = clientes;
    }

    public static List<LonjaPresencialJson> getCasasSubastas() {
        return casasSubastas;
    }

    public static void setCasasSubastas(List<LonjaPresencialJson> casasSubastas) {ClienteAndroid.casasSubastas = casasSubastas;
    }

    public static Configuracion getConfiguracionBD() {
        return configuracionBD;
    }

    public static void setConfiguracionBD(Configuracion configuracionBD) {
        ClienteAndroid.configuracionBD = configuracionBD;
    }

    public static Long getIdUsuario() {
        return idUsuario;
    }

    public static void setIdUsuario(Long idUsuario) {
        ClienteAndroid.idUsuario = idUsuario;
    }

    public static String getEdificioId() {
        return edificioId;
    }

    public static void setEdificioId(String edificioId) {
        ClienteAndroid.edificioId = edificioId;
    }

    public static String getEdificioNombre() {
        return edificioNombre;
    }

    public static void setEdificioNombre(String edificioNombre) {
        ClienteAndroid.edificioNombre = edificioNombre;
    }

    /**
     * Metodo para obtener el contexto de la aplicación
     */
    public static Context getContext() {
        return context;
    }

    public static Integer getLimite() {
        return limite;
    }

    public static void setLimite(Integer limite) {
        ClienteAndroid.limite = limite;
    }

    public static Boolean getServicioArrancado() {
        return servicioArrancado;
    }

    public static void setServicioArrancado(Boolean servicioArrancado) {
        ClienteAndroid.servicioArrancado = servicioArrancado;
    }

    public static void setServicio(CompradorService servicio) {
        ClienteAndroid.servicio = servicio;
    }

    public static Integer getEstadoConexion() {
        return estadoConexion;
    }

    public static void setEstadoConexion(Integer estadoConexion) {
        ClienteAndroid.estadoConexion = estadoConexion;
    }

    public static Activity getActividadActual() {
        return actividadActual;
    }

    public static void setActividadActual(Activity actividadActual) {
        ClienteAndroid.actividadActual = actividadActual;
    }

    public static String getIdioma() {
        return ClienteAndroid.idioma;
    }

    public static void setIdioma(String idioma) {
        ClienteAndroid.idioma = idioma;
    }

    public static Boolean getIbeacon() {
        return ibeacon;
    }

    public static void setIbeacon(Boolean ibeacon) {
        ClienteAndroid.ibeacon = ibeacon;
    }

    public static void setRegiones(List<String> regiones) {
        ClienteAndroid.regiones = regiones;
    }


    public static List<String> getRegiones() {
        return regiones;
    }

    /**
     * Keeps the stored credentials but turns autologin off, whereas cerrarSesion removes
     * credentials and the autologin flag.
     */
    public static void cerrarAplicacion(Activity actividad, String errorString) {
        guardarRealizarAutologin(false);
        cerrar(actividad, errorString, false);
    }

    public static void cerrarSesion(Activity actividad, String errorString) {
        eliminarCredenciales();
        cerrar(actividad, errorString, false);
    }

    public static void reiniciarApp(Activity actividad) {
        // Passing true sends the user to the splash screen and ends the process instead of showing
        // login.
        cerrar(actividad, null, true);
    }

    public static void salir(Activity actividad) {
        terminarApp(actividad);
    }

    private static void cerrar(Activity actividad, String errorString, boolean resetear) {

        // The null check comes before unboxing, because getServicioArrancado returns null after
        // limpiarDatos.
        if (CompatibilidadIbeacon.esConfiguracionValida() && getServicioArrancado() != null && getServicioArrancado()) {
            finalizarServicioIBeacon();
        }

        // Runs after the iBeacon stop because it nulls servicioArrancado, which
        // finalizarServicioIBeacon checks; in reverse order the stop intent would never be sent.
        limpiarDatos();
        Intent intent;

        if (resetear) {
            intent = new Intent(actividad, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(actividad, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // cargarConexion and, below, mensaje are extras read by the screen being started.
            intent.putExtra("cargarConexion", true);
        }

        if (errorString != null) {
            intent.putExtra("mensaje", errorString);
        }

        // The next screen is started before this activity and its task are finished.
        actividad.startActivity(intent);

        if (resetear) {
            // Ending the process also wipes every static field, including those limpiarDatos
            // leaves set.
            System.exit(1);
        } else {
            // finishAffinity closes this activity and those below it in the task, leaving only the
            // login screen just started.
            actividad.finishAffinity();
        }
    }

    /**
     * Unlike cerrar, starts no new screen and closes the REST connection; the iBeacon stop here
     * skips the compatibility check, though finalizarServicioIBeacon still checks the started
     * flag.
     */
    private static void terminarApp(Activity actividad) {
        if (CompradorRestService.getServicio() != null) {
            CompradorRestService.cerrarConexion();
        }
        finalizarServicioIBeacon();
        limpiarDatos();
        actividad.finishAffinity();
    }

    public static void guardarCredenciales(String usuario, String contrasena) {
        SharedPreferences.Editor editorPreferencias = ClienteAndroid.getEditorPreferencias();
        editorPreferencias.putString(PREF_USUARIO, usuario);
        editorPreferencias.putString(PREF_CONTRASENA, contrasena);
        // apply writes to disk asynchronously.
        editorPreferencias.apply();
    }

    public static void eliminarCredenciales() {
        SharedPreferences.Editor editorPreferencias = ClienteAndroid.getEditorPreferencias();
        editorPreferencias.remove(PREF_USUARIO);
        editorPreferencias.remove(PREF_CONTRASENA);
        editorPreferencias.remove(PREF_AUTOLOGIN);
        // commit writes synchronously, so the removal is stored before cerrarSesion goes on to
        // cerrar.
        editorPreferencias.commit();
    }

    public static void guardarRealizarAutologin(boolean autologin) {
        SharedPreferences.Editor editorPreferencias = ClienteAndroid.getEditorPreferencias();
        editorPreferencias.putBoolean(PREF_AUTOLOGIN, autologin);
        editorPreferencias.apply();
    }

    /**
     * Leaves context, configuracion, servidorLocalRest, lonjasSesionesInscrito and
     * finalizarActividadesPrevias untouched; everything else goes back to null.
     */
    public static void limpiarDatos() {
        ReenvioPeticionesMQTT.cancelarServicio();
        // A re-authentication that failed has already left no broker.
        if (getBrokerMqtt() != null) {
            getBrokerMqtt().desconectar();
        }

        MQTTSubastaPool.limpiar();
        MQTTSesionPool.limpiar();

        setServicio(null);
        setUsuario(null);
        setContrasena(null);
        setTokenAutenticacion(null);
        setClientes(null);
        setCasasSubastas(null);
        setConfiguracionBD(null);
        setIdUsuario(null);
        setEstadoConexion(null);
        setActividadActual(null);
        setEdificioId(null);
        setEdificioNombre(null);
        setPresencial(null);
        setServicioArrancado(null);
        setServidorRest(null);
        setServidorMqtt(null);
        setPuertoMqtt(null);
        setLimite(null);
        setIdioma(null);
        setIbeacon(null);
        setRegiones(null);
        setBrokerMqtt(null);

        // Also removes the notifications posted during the session.
        SubastaNotificaciones.borrarTodas();
    }

    /**
     * Same teardown as limpiarDatos, except that usuario, contrasena, estadoConexion and
     * actividadActual are kept and servicioArrancado becomes false instead of null.
     */
    public static void limpiarDatosReautenticar() {
        ReenvioPeticionesMQTT.cancelarServicio();
        // A re-authentication that failed has already left no broker.
        if (getBrokerMqtt() != null) {
            getBrokerMqtt().desconectar();
        }

        MQTTSubastaPool.limpiar();
        MQTTSesionPool.limpiar();

        setServicio(null);
        setTokenAutenticacion(null);
        setClientes(null);
        setCasasSubastas(null);
        setConfiguracionBD(null);
        setIdUsuario(null);
        setEdificioId(null);
        setEdificioNombre(null);
        setPresencial(null);

        // Debe estar a false;
        setServicioArrancado(false);
        setServidorRest(null);
        setServidorMqtt(null);
        setPuertoMqtt(null);
        setLimite(null);
        setIdioma(null);
        setIbeacon(null);
        setRegiones(null);
        setBrokerMqtt(null);

        SubastaNotificaciones.borrarTodas();
    }

    public static void publicarMensaje(final Context context, final String mensaje, Intent intent) {
        // A Toast has to be shown on the main thread, so posting through a main-looper Handler
        // lets this be called from any thread.
        Handler gui = new Handler(Looper.getMainLooper());
        gui.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
            }
        });

        if (intent != null) {
            // Started right away on the calling thread, without waiting for the toast; from a
            // non-activity context the intent needs FLAG_ACTIVITY_NEW_TASK, as onSesionCaducada
            // sets.
            context.startActivity(intent);
        }
    }

    public static void finalizarServicioIBeacon() {
        Intent i = new Intent(ClienteAndroid.getContext(), IBeaconServiceInt.class);
        // The logoutAction extra is sent to IBeaconServiceInt through startService.
        i.putExtra("logoutAction", Boolean.TRUE);

        // The intent is sent only when the service was marked as started; null counts as not
        // started.
        if (getServicioArrancado() != null && getServicioArrancado()) {
            ClienteAndroid.getContext().startService(i);
        }
    }

    public static void setTokenAutenticacion(CompradorService.AuthToken tokenAutenticacion) {
        ClienteAndroid.tokenAutenticacion = tokenAutenticacion;
    }

    public static CompradorService.AuthToken getTokenAutenticacion() {
        return tokenAutenticacion;
    }

    public static void onSesionCaducada() {
        // Uses the application context, hence NEW_TASK; the splash screen gets the sesion_caducada
        // extra.
        Intent intent = new Intent(ClienteAndroid.context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sesion_caducada", true);

        publicarMensaje(context, context.getString(R.string.sesion_caducada), intent);
    }

    public static SharedPreferences getPreferencias() {
        // MODE_PRIVATE keeps the file readable only by this app; needs context from onCreate.
        return context.getSharedPreferences(NOMBRE_ARCHIVO_PREFERENCIAS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditorPreferencias() {
        return getPreferencias().edit();
    }

    private void inicializarMonitorizacionDeConexion() {
        CambiosConexionReceiver cambiosConexionReceiver = new CambiosConexionReceiver();
        // Registered on the application, so the receiver follows connectivity changes for the
        // whole process.
        registerReceiver(cambiosConexionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static BrokerMqtt getBrokerMqtt() {
        return brokerMqtt;
    }

    /**
     * Private, so outside code can read the broker but only this class sets or clears it.
     */
    private static void setBrokerMqtt(BrokerMqtt brokerMqtt) {
        ClienteAndroid.brokerMqtt = brokerMqtt;
    }
}
