/*
 * Checks the side menu shared by the app's menu screens, and what the search action does when the
 * server goes silent. The first test walks the drawer through every listed item. It relies on the
 * menu refusing the item of the screen already shown, and ends by leaving the app, which must
 * clear the user and the broker kept in ClienteAndroid. The second logs in, stops the server's
 * answers, then taps search, and expects the progress dialog to close and the no-connection screen
 * to open.
 */
package gal.xunta.siscom.comandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.acercade.AcercaDeActivity;
import gal.xunta.siscom.comandroid.activities.conexion.ServidorSinConexionActivity;
import gal.xunta.siscom.comandroid.activities.configuracion.ConfiguracionActivity;
import gal.xunta.siscom.comandroid.activities.historico.HistoricoSubastasActivity;
import gal.xunta.siscom.comandroid.activities.servicios.ServiciosActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class ActividadConMenuTest {

    /**
     * JUnit rule through which each test logs in, acts on the app and reads the current activity
     * and its views.
     */
    @Rule
    public final Usuario usuario = new Usuario();

    /** Draws a frame of the screen, as the display would (Robolectric draws none): the drawer slides as it is drawn. */
    private static ActividadConMenu dibujado(ActividadConMenu actividad) {
        View decor = actividad.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this only works once the window
        // has been laid out with a real size.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return actividad;
    }

    @Test
    public void elMenuLateralAbreCadaPantallaYSaleDeLaApp() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        NavigationView menu = usuario.vista(R.id.navigationView);
        // Header 0 of the drawer shows the logged-in name.
        assertEquals("nuevo", ((TextView) menu.getHeaderView(0).findViewById(R.id.usuarioTextView)).getText().toString());

        // The home icon opens the drawer and closes it again.
        ActividadConMenu actividad = (ActividadConMenu) usuario.actual();
        usuario.pulsarInicio();
        // Opening counts once isDrawerOpen holds, while closing below waits for isDrawerVisible to
        // turn false, that is, until the drawer has slid fully off.
        usuario.esperar(() -> dibujado(actividad).drawerLayout.isDrawerOpen(Gravity.START));
        usuario.pulsarInicio();
        usuario.esperar(() -> !dibujado(actividad).drawerLayout.isDrawerVisible(Gravity.START));

        // Each row pairs a menu item with the screen it must open; the last row returns to the
        // sessions screen, so the walk ends where it began.
        Object[][] pasos = {{R.id.itemMisSubastas, SubastasTarjetasActivity.class},
                {R.id.itemActividad, HistoricoSubastasActivity.class}, {R.id.itemServicios, ServiciosActivity.class},
                {R.id.itemConfiguracion, ConfiguracionActivity.class}, {R.id.itemAcercaDe, AcercaDeActivity.class},
                {R.id.itemSesiones, SesionesActivity.class}};
        // Starts at the sessions item because that is the screen shown. In round one itemSesiones
        // returns false, itemMisSubastas returns true and the cards screen follows, then
        // itemMisSubastas becomes the current item.
        int actual = R.id.itemSesiones;
        for (Object[] paso : pasos) {
            // The current screen's item is off; each other item opens its screen.
            assertFalse(usuario.elegirEnMenu(actual));
            assertTrue(usuario.elegirEnMenu((Integer) paso[0]));
            usuario.hasta((Class<? extends Activity>) paso[1]);
            actual = (Integer) paso[0];
        }

        assertTrue(usuario.elegirEnMenu(R.id.itemSalir));
        assertTrue(usuario.actual().isFinishing());
        assertNull(ClienteAndroid.getUsuario());
        assertNull(ClienteAndroid.getBrokerMqtt());
    }

    @Test
    public void sinServidorLaBusquedaCierraSuDialogoYAbreElServidorSinConexion() {
        ServidorSubastas servidor = ServidorSubastas.arrancar();
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown());
        // Answers are cut only after the sessions table is shown, so login and the first load have
        // already succeeded.
        servidor.setRespondiendo(false);
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionBuscarSubastas);
        // Taken right after the tap, while the search dialog is still the latest one.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        usuario.hasta(ServidorSinConexionActivity.class);
        usuario.esperar(() -> !dialogo.isShowing());
        servidor.setRespondiendo(true);
    }
}
