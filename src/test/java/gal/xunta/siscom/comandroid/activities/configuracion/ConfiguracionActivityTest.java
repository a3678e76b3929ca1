/*
 * Tests the settings screen, reached from the side menu after a login with remember ticked. Saving
 * the current language only confirms with a toast. Choosing another language asks first and then
 * restarts the app, which ends the process, so the test installs a SecurityManager that turns
 * System.exit into a SecurityException and catches it. It then replays the captured restart Intent
 * through a second Usuario to check the Galician texts. Cancelling keeps Spanish, and deleting the
 * stored credentials returns to an empty login with the preferences cleared.
 */
package gal.xunta.siscom.comandroid.activities.configuracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import java.security.Permission;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    @After
    public void cerrarSesion() {
        // Runs after every test, even a failing one, so no later test is left with exit blocked.
        System.setSecurityManager(null);
    }

    /** Logs in as nuevo with "remember" ticked (stored credentials, autologin) and opens the settings from the menu. */
    private void entrarYConfigurar(Usuario usuario) {
        usuario.lanzar();
        usuario.pulsar(R.id.botonConcederPermisos);
        usuario.hasta(LoginActivity.class);
        usuario.escribir(R.id.loginNombreUsuario, "nuevo");
        usuario.escribir(R.id.loginPassword, "nuevo1");
        usuario.pulsar(R.id.check_gdpr);
        usuario.pulsar(R.id.check_recordar);
        usuario.pulsar(R.id.loginBotonEntrar);
        usuario.hasta(SesionesActivity.class);
        usuario.elegirEnMenu(R.id.itemConfiguracion);
        usuario.hasta(ConfiguracionActivity.class);
    }

    /**
     * Fails unless the latest dialog is showing the given message, then presses its positive
     * button.
     */
    private void aceptar(int mensaje) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(usuario.actual().getString(mensaje), shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void elGallegoSeGuardaReiniciaLaAppYLaMuestraEnGallego() {
        entrarYConfigurar(usuario);
        assertEquals("nuevo", usuario.<TextView>vista(R.id.usuario).getText().toString());
        assertTrue(usuario.<RadioButton>vista(R.id.configuracionIdiomaCastellano).isChecked());

        // Saving the same language sends it without asking or restarting.
        usuario.pulsar(R.id.configuracionGuardar);
        usuario.esperar(() -> "Configuración guardada".equals(ShadowToast.getTextOfLatestToast()));
        // No dialog at all has been shown so far in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // The restart ends the process (System.exit): here it ends in a SecurityException instead.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, including the one setSecurityManager needs to
            // reset the manager below.
            @Override
            public void checkPermission(Permission permiso) {
            }

            @Override
            public void checkExit(int estado) {
                throw new SecurityException("exit " + estado);
            }
        });
        usuario.pulsar(R.id.configuracionIdiomaGalego);
        usuario.pulsar(R.id.configuracionGuardar);
        aceptar(R.string.cambiar_idioma_confirmacion);
        // A wait whose condition never holds keeps the app running until the restart reaches exit,
        // which surfaces here as the SecurityException.
        assertThrows(SecurityException.class, () -> usuario.esperar(() -> false));
        // Cleared at once, before the second Usuario starts the restarted app.
        System.setSecurityManager(null);

        // The new process starts at the splash; the stored credentials log in again, with the server's language.
        Intent reinicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The restart was queued as a started activity on the application, and it must target the
        // splash screen.
        assertEquals(SplashActivity.class.getName(), reinicio.getComponent().getClassName());
        Usuario reiniciada = new Usuario();
        reiniciada.abrir(reinicio);
        SesionesActivity sesiones = reiniciada.hasta(SesionesActivity.class);
        // The Galician setting reached ClienteAndroid, and both the title and the menu are drawn
        // with Galician strings.
        assertEquals("gl", ClienteAndroid.getIdioma());
        assertEquals("Sesións", sesiones.getTitle().toString());
        assertEquals("Saír", reiniciada.<NavigationView>vista(R.id.navigationView).getMenu()
                .findItem(R.id.itemSalir).getTitle().toString());
    }

    @Test
    public void cancelarElCambioDeIdiomaDejaElQueHabia() {
        entrarYConfigurar(usuario);
        usuario.pulsar(R.id.configuracionIdiomaGalego);
        usuario.pulsar(R.id.configuracionGuardar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancelled the change, so the sessions title is still in Spanish.
        usuario.elegirEnMenu(R.id.itemSesiones);
        assertEquals("Sesiones", usuario.hasta(SesionesActivity.class).getTitle().toString());
    }

    @Test
    public void eliminarCredencialesCierraLaSesionYOlvidaElUsuario() {
        entrarYConfigurar(usuario);
        // Present because remember was ticked at login.
        assertEquals("nuevo", ClienteAndroid.getPreferencias().getString(ClienteAndroid.PREF_USUARIO, null));
        usuario.pulsar(R.id.eliminarCredenciales);
        aceptar(R.string.configuracion_credenciales_eliminar_confirmacion);
        usuario.hasta(LoginActivity.class);
        assertNull(ClienteAndroid.getUsuario());
        assertFalse(ClienteAndroid.getPreferencias().contains(ClienteAndroid.PREF_USUARIO));
        assertFalse(ClienteAndroid.getPreferencias().contains(ClienteAndroid.PREF_CONTRASENA));
        // Both login fields come back empty, not filled from the removed credentials.
        assertEquals("", usuario.<EditText>vista(R.id.loginNombreUsuario).getText().toString());
        assertEquals("", usuario.<EditText>vista(R.id.loginPassword).getText().toString());
    }
}
