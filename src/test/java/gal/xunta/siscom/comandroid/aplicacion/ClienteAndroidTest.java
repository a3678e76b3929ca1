/*
 * Checks under Robolectric what the app does when its session expires: once logged in and showing
 * the sessions list, the server forgets its tokens and pushes a session change, and the app must
 * go back through the splash screen, show the expired-session toast, clear the user, token and
 * MQTT broker, and end on the login screen.
 */
package gal.xunta.siscom.comandroid.aplicacion;

import static org.junit.Assert.assertNull;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class ClienteAndroidTest {

    @Rule
    public final Usuario usuario = new Usuario();

    @Test
    public void unaSesionCaducadaAvisaYVuelvePorElSplashSinLosDatosDeLaSesion() throws Exception {
        ServidorSubastas servidor = ServidorSubastas.arrancar();
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.textos().contains("Lonja de Vigo"));

        // The next call, the reload a notice on the session topic asks for, is answered codigo -10.
        servidor.olvidarTokens();
        // Pushes the change that makes the app reload, and the reload now carries a token the
        // server no longer accepts.
        servidor.getSubastador().cambiarSesion(11, 101, false, 0);
        usuario.hasta(SplashActivity.class);
        String aviso = RuntimeEnvironment.getApplication().getString(R.string.sesion_caducada);
        // ShadowToast keeps only the latest toast, so the wait compares its text and does not
        // count toasts.
        usuario.esperar(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
        // These getters are static, so they read the application-wide state that the expiry must
        // have cleared before login is shown.
        assertNull(ClienteAndroid.getUsuario());
        assertNull(ClienteAndroid.getTokenAutenticacion());
        assertNull(ClienteAndroid.getBrokerMqtt());
        usuario.hasta(LoginActivity.class);
    }
}
