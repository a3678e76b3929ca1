/*
 * Sends connectivity-change broadcasts while logged in and checks that each one opens the screen
 * for the server's current state: a local connection when the gateway answers, no server once it
 * stops responding, and a local connection again after it responds.
 */
package gal.xunta.siscom.comandroid.receivers.conexion;

import android.content.Intent;
import android.net.ConnectivityManager;

import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.conexion.ConexionPresencialActivity;
import gal.xunta.siscom.comandroid.activities.conexion.ServidorSinConexionActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class CambiosConexionReceiverTest {

    @Rule
    public final Usuario usuario = new Usuario();

    private static void cambiaLaRed() {
        // Only the broadcast is sent; no real network state changes, so each screen follows from
        // what the server answers at that moment.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void cadaCambioDeRedAbreLaPantallaDelNuevoEstado() throws Exception {
        ServidorSubastas servidor = ServidorSubastas.arrancar();
        // The gateway answers too: a remote user who now reaches it is on a local connection.
        servidor.setUrlPasarela(servidor.getUrlBase());
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);

        cambiaLaRed();
        usuario.hasta(ConexionPresencialActivity.class);

        // With the server silent, the same broadcast now has to end on the no-server screen.
        servidor.setRespondiendo(false);
        cambiaLaRed();
        usuario.hasta(ServidorSinConexionActivity.class);

        // Back from no connection, the receiver taps "reconectar" itself.
        servidor.setRespondiendo(true);
        cambiaLaRed();
        usuario.hasta(ConexionPresencialActivity.class);
    }
}
