/*
 * Works out how the app can reach its backend by pinging the local REST server first and the cloud
 * server second. comprobarConexion only reports the outcome as TIPO_LOCAL (1), TIPO_REMOTA (2) or
 * TIPO_SIN_CONEXION. comprobarConexionPasarela follows the same order but also records the chosen
 * server and the on-site flag in ClienteAndroid, logs why each fallback happened, and throws
 * ConexionRestException when both pings fail.
 */
package gal.xunta.siscom.comandroid.receivers.conexion;

import android.content.Context;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.ClientesJson;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.CompradorRestService;
import gal.xunta.siscom.comandroid.util.LogMQTT;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class ConexionUtil {

    public static int TIPO_LOCAL = 1;
    public static int TIPO_REMOTA = 2;
    /**
     * Has no initializer, so it holds the int default 0, which stays distinct from 1 and 2.
     */
    public static int TIPO_SIN_CONEXION;

    /**
     * Read once from the configuration map when the class is initialised; both checks use it as
     * the fallback server.
     */
    public static String urlServidorNube = (String) ClienteAndroid.getConfiguracion().get("configuracion.SERVIDOR_NUBE_REST");

    public static int getEstadoConexion() {
        return comprobarConexion();
    }

    /**
     * Derives the type from a login response: the presence of an on-site building means local,
     * anything else means remote.
     */
    public static int getEstadoConexion(ClientesJson clientesJson) {
        if (clientesJson.getEdificioPresencial() != null) {
            return ConexionUtil.TIPO_LOCAL;
        } else {
            return ConexionUtil.TIPO_REMOTA;
        }
    }

    public static boolean pingUrl(String url) throws IOException {
        return CompradorRestService.getServicio().pingUrl(url);
    }

    public static void comprobarConexionPasarela(Context context) throws ConexionRestException {
        try {
            String urlServidorRest = ClienteAndroid.getServidorLocalRest();

            // A null or empty local URL is treated as a failed ping, so control goes straight to
            // the cloud fallback.
            if ((urlServidorRest == null) || (urlServidorRest.equals(""))) {

                throw new ConexionRestException();
            }

            if (!pingUrl(urlServidorRest)) {
                throw new ConexionRestException();
            } else {

                ClienteAndroid.setServidorRest(urlServidorRest);
                ClienteAndroid.setPresencial(true);
            }

        } catch (Exception e) {

            // ClientProtocolException extends IOException, so for that exception both the
            // IOException line and its own line are logged. Exception types other than these four
            // fall back silently.
            if (e instanceof IOException) {
                LogMQTT.escribir(context,"Reautenticar - Intentar conexion no presencial - Motivo: IOException");
            }
            if (e instanceof ClientProtocolException) {
                LogMQTT.escribir(context,"Reautenticar - Intentar conexion no presencial - Motivo: ClientProtocolException");
            }
            if (e instanceof ConexionRestException) {
                LogMQTT.escribir(context,"Reautenticar - Intentar conexion no presencial - Motivo: ConexionRestException");
            }
            if (e instanceof IllegalStateException) {
                LogMQTT.escribir(context,"Reautenticar - Intentar conexion no presencial - Motivo: IllegalStateException");
            }

            try {

                if (!pingUrl(urlServidorNube)) {
                    // A false ping is turned into an exception that wraps the first failure, so
                    // both failure paths reach the outer handler below.
                    throw new ConexionRestException(e);
                } else {
                    ClienteAndroid.setServidorRest(urlServidorNube);
                    ClienteAndroid.setPresencial(false);
                }

            } catch (Exception e2) {

                // These lines log the type of the first failure e, not the cloud failure e2, while
                // the thrown exception wraps e2.
                if (e instanceof IOException) {
                    LogMQTT.escribir(context,"Reautenticar - Fallo de conexion - Motivo: IOException");
                }
                if (e instanceof ClientProtocolException) {
                    LogMQTT.escribir(context,"Reautenticar - Fallo de conexion - Motivo: ClientProtocolException");
                }
                if (e instanceof ConexionRestException) {
                    LogMQTT.escribir(context,"Reautenticar - Fallo de conexion - Motivo: ConexionRestException");
                }
                if (e instanceof IllegalStateException) {
                    LogMQTT.escribir(context,"Reautenticar - Intentar conexion no presencial - Motivo: IllegalStateException");
                }
                throw new ConexionRestException(e2);
            }
        }
    }

    /**
     * Uses the same order as comprobarConexionPasarela but with no logging and no side effects.
     * For example, a failed local ping with a working cloud ping gives 2, and both failing gives
     * 0.
     */
    private static int comprobarConexion() {
        try {
            String urlServidorRest = ClienteAndroid.getServidorLocalRest();

            if ((urlServidorRest == null) || (urlServidorRest.equals(""))) {

                throw new ConexionRestException();
            }
            if (!pingUrl(urlServidorRest)) {
                throw new ConexionRestException();
            } else {

                return ConexionUtil.TIPO_LOCAL;
            }
        } catch (Exception e) {

            try {
                if (!pingUrl(urlServidorNube)) {
                    throw new ConexionRestException(e);
                } else {
                    return ConexionUtil.TIPO_REMOTA;
                }
            } catch (Exception e2) {
                return ConexionUtil.TIPO_SIN_CONEXION;
            }
        }
    }
}
