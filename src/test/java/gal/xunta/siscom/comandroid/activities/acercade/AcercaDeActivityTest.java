/*
 * Opens the about screen from the side menu after logging in, and checks its title and the block
 * with the app's name and version.
 */
package gal.xunta.siscom.comandroid.activities.acercade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcercaDeActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    @Test
    public void acercaDeMuestraElNombreYLaVersion() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.elegirEnMenu(R.id.itemAcercaDe);
        AcercaDeActivity acercaDe = usuario.hasta(AcercaDeActivity.class);
        assertEquals("Acerca de", acercaDe.getTitle().toString());
        // textos() is also the failure message, so a mismatch prints everything on the screen.
        assertTrue(usuario.textos(), usuario.textos().contains("Subastas Comprador\nVersión 1.18.0\n"));
    }
}
