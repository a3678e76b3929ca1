/*
 * Tests the no-connection screen and the reauthentication screens it leads to. Each test logs in
 * and then opens the screen with a plain Intent, as the app does when answers stop.
 * setRespondiendo is toggled to make one tap fail and the next one succeed. The checks cover the
 * retry button staying usable after a failure, the choice between the remote and in-person
 * reconnection screens, a fresh auth token after reconnecting, and leaving, which clears the user
 * kept in ClienteAndroid.
 */
package gal.xunta.siscom.comandroid.activities.conexion;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class ServidorSinConexionActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();
    /**
     * Started as the test instance is built, so every test can change its answering and its
     * gateway before logging in.
     */
    private final ServidorSubastas servidor = ServidorSubastas.arrancar();

    /** Logs in and opens the screen as the app does when the server stops answering. */
    private void sinServidorTrasEntrar(String nombre, String contrasena, Class<?> pantalla) {
        usuario.entrar(nombre, contrasena);
        // Waits with isInstance, which accepts any Class<?> given as pantalla, until login has
        // reached that screen.
        usuario.esperar(() -> pantalla.isInstance(usuario.actual()));
        usuario.abrir(new Intent(usuario.actual(), ServidorSinConexionActivity.class));
    }

    @Test
    public void reconectarSinRespuestaAvisaYConRespuestaReautenticaHastaLasSubastas() {
        sinServidorTrasEntrar("comprador", "comprador1", SubastasTarjetasActivity.class);
        // Kept to show at the end that reconnecting obtained a new token rather than reusing this
        // one.
        String token = ClienteAndroid.getTokenAutenticacion().getToken();
        servidor.setRespondiendo(false);
        usuario.pulsar(R.id.reconectarButton);
        String aviso = RuntimeEnvironment.getApplication().getString(R.string.excepcion_servicio_rest);
        usuario.esperar(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
        // After the failed try the button is enabled again, so the user can retry.
        assertTrue(usuario.vista(R.id.reconectarButton).isEnabled());

        servidor.setRespondiendo(true);
        usuario.pulsar(R.id.reconectarButton);
        usuario.hasta(ConexionNoPresencialActivity.class);
        usuario.pulsar(R.id.conexionNoPresencialButton);
        usuario.hasta(SubastasTarjetasActivity.class);
        assertNotEquals(token, ClienteAndroid.getTokenAutenticacion().getToken());
    }

    @Test
    public void conPasarelaReautenticaPorLaConexionPresencial() {
        // With a gateway URL set, reconnecting goes to the in-person connection screen instead of
        // the remote one.
        servidor.setUrlPasarela(servidor.getUrlBase());
        sinServidorTrasEntrar("nuevo", "nuevo1", SesionesActivity.class);
        usuario.pulsar(R.id.reconectarButton);
        usuario.hasta(ConexionPresencialActivity.class);
        usuario.pulsar(R.id.conexionPresencialButton);
        usuario.hasta(SesionesActivity.class);
    }

    /** A local user, on the remote-connection screen that a network change opens, fails one try with the server down. */
    private void unaConexionNoPresencialFallida() {
        usuario.entrar("presencial", "presencial1");
        usuario.hasta(SesionesActivity.class);
        usuario.abrir(new Intent(usuario.actual(), ConexionNoPresencialActivity.class));
        servidor.setRespondiendo(false);
        usuario.pulsar(R.id.conexionNoPresencialButton);
        // The button coming back enabled marks the end of the failed attempt. Answering is
        // restored only after it, so that attempt is sure to have met the silent server.
        usuario.esperar(() -> usuario.vista(R.id.conexionNoPresencialButton).isEnabled());
        servidor.setRespondiendo(true);
    }

    @Test
    public void trasUnaConexionFallidaLaSiguienteReautentica() {
        unaConexionNoPresencialFallida();
        usuario.pulsar(R.id.conexionNoPresencialButton);
        usuario.hasta(SesionesActivity.class);
        // A broker connection exists again after the second try.
        assertNotNull(ClienteAndroid.getBrokerMqtt());
    }

    @Test
    public void trasUnaConexionFallidaCerrarVuelveAlLogin() {
        unaConexionNoPresencialFallida();
        usuario.pulsar(R.id.salirButton);
        usuario.hasta(LoginActivity.class);
        // Closing after a failed try returns to login with no user kept.
        assertNull(ClienteAndroid.getUsuario());
    }

    @Test
    public void unaReautenticacionSinClientesAvisaYDejaReintentarOSalir() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.abrir(new Intent(usuario.actual(), ConexionNoPresencialActivity.class));
        // The account has lost its clients since it logged in: the stand-in's user without clients.
        ClienteAndroid.setearCredenciales("sinclientes", "sinclientes1");
        usuario.pulsar(R.id.conexionNoPresencialButton);
        String aviso = RuntimeEnvironment.getApplication().getString(R.string.error_sin_clientes);
        usuario.esperar(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(usuario.vista(R.id.conexionNoPresencialButton).isEnabled());
        usuario.pulsar(R.id.salirButton);
        usuario.hasta(LoginActivity.class);
        assertNull(ClienteAndroid.getUsuario());
    }

    @Test
    public void salirCierraLaAppYOlvidaLaSesion() {
        sinServidorTrasEntrar("nuevo", "nuevo1", SesionesActivity.class);
        usuario.pulsar(R.id.salirButton);
        // Leaving finishes the screen and clears both the user and the broker connection.
        assertTrue(usuario.actual().isFinishing());
        assertNull(ClienteAndroid.getUsuario());
        assertNull(ClienteAndroid.getBrokerMqtt());
    }
}
