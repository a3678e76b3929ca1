/*
 * Routes uncaught exceptions by their direct cause. REST connection failures open the
 * no-connection screen, and expired sessions clear client data and reopen login. Anything else is
 * printed, saved through LogExcepciones when storage permission allows, and passed to the handler
 * given at construction. Connection failures whose cause chain shows a closed socket or a
 * shut-down manager end silently, without reaching that handler.
 */
package gal.xunta.siscom.comandroid.activities.exceptions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import gal.xunta.siscom.comandroid.activities.conexion.ServidorSinConexionActivity;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.exceptions.SesionCaducadaException;
import gal.xunta.siscom.comandroid.util.LogExcepciones;

import java.net.SocketException;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    /**
     * Only exceptions that neither cause branch consumes reach this handler, since both branches
     * return before calling it.
     */
    private Thread.UncaughtExceptionHandler exceptionHandlerPorDefecto;

    public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler ueh) {
        this.context = context;
        this.exceptionHandlerPorDefecto = ueh;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        // Only the immediate cause is tested, so a ConexionRestException thrown directly, or
        // nested two levels deep, takes the default path.
        if (exception.getCause() instanceof ConexionRestException) {

            // Los cierres de conexion se ignoran
            if (isCause(SocketException.class, "Socket closed", exception)
                    || isCause(IllegalStateException.class, "Manager is shut down.", exception)) {
                return;
            }
            Intent intent = new Intent(context, ServidorSinConexionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        if (exception.getCause() instanceof SesionCaducadaException) {
            // Client data is cleared before the login screen starts, and both extras are passed as
            // true for LoginActivity to read.
            ClienteAndroid.limpiarDatos();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("sesionCaducada", true);
            intent.putExtra("cargarConexion", true);
            context.startActivity(intent);
            return;
        }
        exception.printStackTrace();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            LogExcepciones.guardar();
        }
        exceptionHandlerPorDefecto.uncaughtException(thread, exception);
    }

    private static boolean isCause(Class<? extends Throwable> expected, String expectedMessage,
                                   Throwable exc) {
        // Walks the chain from exc itself. A link matches when it is an instance of expected and,
        // if expectedMessage is non-null, its message equals it exactly. isInstance(null) is
        // false, so the recursion returns false once getCause yields null.
        boolean res = expected.isInstance(exc) && (expectedMessage == null || expectedMessage.equals(exc.getMessage()));
        if (res) {
            Log.i(ExceptionHandler.class.getSimpleName(), exc.getClass().getSimpleName() + ": "
                    + (expectedMessage == null ? "-" : expectedMessage));
        }
        return res ? res : exc == null ? false : isCause(expected, expectedMessage, exc.getCause());
    }
}
