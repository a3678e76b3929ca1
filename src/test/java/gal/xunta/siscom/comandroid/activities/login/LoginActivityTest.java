/*
 * Drives the login screen end to end through the Usuario rule: launch, grant permissions, type
 * credentials, tick the GDPR box, then check which screen follows. A user with no registrations
 * ends on the sessions list. A user with registrations ends on the auction cards, with MQTT
 * subscriptions in place. Failures are checked through the toast text. The last test follows the
 * remembered username in the shared preferences across restarts, simulated by clearing
 * ClienteAndroid's data.
 */
package gal.xunta.siscom.comandroid.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.conexion.ConexionNoPresencialActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    /**
     * Resolves the string resource and waits until the latest toast shows exactly that text, so
     * the check does not depend on when the toast appears.
     */
    private void avisa(int mensaje) {
        String texto = RuntimeEnvironment.getApplication().getString(mensaje);
        usuario.esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Launches the app and passes the permissions screen to reach the empty login form.
     */
    private void alFormulario() {
        usuario.lanzar();
        usuario.pulsar(R.id.botonConcederPermisos);
        usuario.hasta(LoginActivity.class);
    }

    /**
     * Returns the username saved under PREF_USUARIO, or null when none is saved.
     */
    private String usuarioRecordado() {
        return ClienteAndroid.getPreferencias().getString(ClienteAndroid.PREF_USUARIO, null);
    }

    /**
     * The GDPR box is ticked before Enter. Without it the login stops with the GDPR warning, as
     * the failure test shows.
     */
    private void entrar(String nombre, String contrasena) {
        usuario.lanzar();
        usuario.pulsar(R.id.botonConcederPermisos);
        usuario.hasta(LoginActivity.class);
        usuario.escribir(R.id.loginNombreUsuario, nombre);
        usuario.escribir(R.id.loginPassword, contrasena);
        usuario.pulsar(R.id.check_gdpr);
        usuario.pulsar(R.id.loginBotonEntrar);
    }

    @Test
    public void unUsuarioSinInscripcionesEntraEnLasSesiones() {
        entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.textos().contains("Lonja de Vigo"));
        // Once the user is logged in, an MQTT broker must be set.
        assertTrue(ClienteAndroid.getBrokerMqtt() != null);
    }

    @Test
    public void unUsuarioConInscripcionesEntraEnSusSubastas() {
        entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        // Subscribed to its auctions' topics and to those of the sessions, on the connected broker.
        assertTrue(MQTTSubastaPool.obtener(101L) != null && MQTTSubastaPool.obtener(201L) != null);
        assertTrue(MQTTSesionPool.obtener("11") != null && MQTTSesionPool.obtener("21") != null);
    }

    @Test
    public void unLoginFallidoAvisaDelMotivoYSeQuedaEnElFormulario() {
        alFormulario();
        usuario.escribir(R.id.loginNombreUsuario, "comprador");
        usuario.escribir(R.id.loginPassword, "comprador1");
        usuario.pulsar(R.id.loginBotonEntrar);
        // The credentials are right, but the GDPR box is still unticked.
        avisa(R.string.login_acepte_gdpr);

        usuario.pulsar(R.id.check_gdpr);
        // Now only the password is wrong, and the Enter button must be enabled again afterwards.
        usuario.escribir(R.id.loginPassword, "otra");
        usuario.pulsar(R.id.loginBotonEntrar);
        avisa(R.string.mensaje_credenciales_error);
        assertTrue(usuario.vista(R.id.loginBotonEntrar).isEnabled());

        // This account is valid but has no clients, so it is refused.
        usuario.escribir(R.id.loginNombreUsuario, "sinclientes");
        usuario.escribir(R.id.loginPassword, "sinclientes1");
        usuario.pulsar(R.id.loginBotonEntrar);
        avisa(R.string.error_sin_clientes);
        // After 500 ms pass, the form must still be showing and no user must be set.
        usuario.pasar(500);
        assertTrue(usuario.actual() instanceof LoginActivity);
        assertNull(ClienteAndroid.getUsuario());
    }

    @Test
    public void conRecordarElSiguienteArranqueEntraSoloYSinRecordarSeOlvida() {
        alFormulario();
        usuario.escribir(R.id.loginNombreUsuario, "comprador");
        usuario.escribir(R.id.loginPassword, "comprador1");
        usuario.pulsar(R.id.check_gdpr);
        // Ticking check_recordar makes a successful login store the username in the preferences.
        usuario.pulsar(R.id.check_recordar);
        usuario.pulsar(R.id.loginBotonEntrar);
        usuario.hasta(SubastasTarjetasActivity.class);
        assertEquals("comprador", usuarioRecordado());

        // The next start (the session held in memory is gone) logs in with no typing.
        ClienteAndroid.limpiarDatos();
        usuario.lanzar();
        usuario.hasta(SubastasTarjetasActivity.class);

        // Leaving from a connection screen turns the automatic login off: the form comes back filled in.
        usuario.abrir(new Intent(usuario.actual(), ConexionNoPresencialActivity.class));
        usuario.pulsar(R.id.salirButton);
        usuario.hasta(LoginActivity.class);
        // The form comes back with the remembered name and the box still ticked.
        assertEquals("comprador", usuario.<EditText>vista(R.id.loginNombreUsuario).getText().toString());
        assertTrue(usuario.<CheckBox>vista(R.id.check_recordar).isChecked());
        // Unticking the box and entering again removes the saved name.
        usuario.pulsar(R.id.check_recordar);
        usuario.pulsar(R.id.loginBotonEntrar);
        usuario.hasta(SubastasTarjetasActivity.class);
        assertNull(usuarioRecordado());

        ClienteAndroid.limpiarDatos();
        usuario.lanzar();
        usuario.hasta(LoginActivity.class);
        // With nothing remembered, after 1000 ms the form is still open and the name field is
        // empty.
        usuario.pasar(1000);
        assertTrue(usuario.actual() instanceof LoginActivity);
        assertEquals("", usuario.<EditText>vista(R.id.loginNombreUsuario).getText().toString());
    }
}
