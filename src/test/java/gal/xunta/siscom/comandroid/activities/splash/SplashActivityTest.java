/*
 * Tests that the splash screen shows the panel matching the server's /apps answer, and that
 * leaving it to the login screen works. Before each test the server is pointed to and reset. Each
 * case then changes one server setting (versions, new package name or whether it responds) and
 * relaunches the app. arrancarHastaElPanel waits for the expected panel and checks that it is the
 * only one of the four visible. The second test covers a retry left unanswered while the screen is
 * paused and resumed.
 */
package gal.xunta.siscom.comandroid.activities.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.view.View;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * These four panels are treated as mutually exclusive; arrancarHastaElPanel checks each of
     * them on every launch.
     */
    private static final int[] PANELES = {R.id.pnl_update_optional_version, R.id.pnl_update_minimal_version,
            R.id.pnl_install_new_app, R.id.panelConexion};

    private final Usuario usuario = new Usuario();
    private ServidorSubastas servidor;

    @Before
    public void servidor() throws Exception {
        servidor = Usuario.apuntarAlServidor();
        // Resetting before each test keeps settings changed by one test, such as a silent server,
        // out of the next.
        servidor.reiniciar();
    }

    /** Starts the app again and waits until the splash, after asking /apps, shows that panel alone. */
    private void arrancarHastaElPanel(int panel) {
        usuario.lanzar();
        usuario.hasta(SplashActivity.class);
        usuario.esperar(() -> usuario.vista(panel).getVisibility() == View.VISIBLE);
        // For each panel, visibility must equal "is the expected one", so a second panel left
        // visible fails the test.
        for (int otro : PANELES) {
            assertEquals(otro == panel, usuario.vista(otro).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void laRespuestaDeAppsEligeElPanelDelSplash() {
        usuario.lanzar();
        // Permissions are granted once on the first launch; the later relaunches in this test do
        // not tap the button again.
        usuario.pulsar(R.id.botonConcederPermisos);

        servidor.setVersiones(11800, 11900);
        // This version pair leads to the optional-update panel, whose "later" button lets the user
        // go on to the login screen.
        arrancarHastaElPanel(R.id.pnl_update_optional_version);
        usuario.pulsar(R.id.btnUpdateLater);
        usuario.hasta(LoginActivity.class);

        servidor.setVersiones(11900, 11900);
        arrancarHastaElPanel(R.id.pnl_update_minimal_version);

        // With the versions still at 11900 and 11900, a non-empty package name must win over the
        // version panel and show the install-new-app panel.
        servidor.setNuevoPackageName("gal.xunta.siscom.nuevacomandroid");
        arrancarHastaElPanel(R.id.pnl_install_new_app);

        servidor.setNuevoPackageName("");
        // The package name is cleared and the versions set back, so only the silent server decides
        // the panel.
        servidor.setVersiones(11800, 11800);
        servidor.setRespondiendo(false);
        arrancarHastaElPanel(R.id.panelConexion);
        // The server answers again before the retry, so the retry is expected to reach the login
        // screen.
        servidor.setRespondiendo(true);
        usuario.pulsar(R.id.botonReintentarConexion);
        usuario.hasta(LoginActivity.class);
    }

    @Test
    public void unReintentoQueSeDejaAlSalirSePuedeRepetirSiVuelveAFallar() {
        usuario.lanzar();
        usuario.pulsar(R.id.botonConcederPermisos);
        servidor.setRespondiendo(false);
        usuario.hasta(SplashActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.panelConexion).getVisibility() == View.VISIBLE);
        // Taps retry and leaves the screen before any answer, then comes back (paused and resumed).
        usuario.vista(R.id.botonReintentarConexion).performClick();
        usuario.abrir(new Intent(usuario.actual(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The loading panel disappearing marks that the pending retry has ended after the screen
        // came back.
        usuario.esperar(() -> usuario.vista(R.id.pnl_loading).getVisibility() == View.GONE);
        // The retry button must be enabled again, so the user can retry once more.
        assertTrue(usuario.vista(R.id.botonReintentarConexion).isEnabled());
    }
}
