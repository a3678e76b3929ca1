/*
 * Checks the permissions screen that the manifest launcher opens. On the first run it stays until
 * its button is tapped, asks for three permissions, then opens the splash screen and finishes
 * itself. Later runs go straight to the splash screen.
 */
package gal.xunta.siscom.comandroid.activities.permisos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermisosActivityTest {

    @Test
    public void elLanzadorDelManifiestoAbreLosPermisos() {
        // Built directly rather than as a rule, in both tests.
        Usuario usuario = new Usuario();
        assertTrue(usuario.lanzar() instanceof PermisosActivity);
        Button boton = usuario.vista(R.id.botonConcederPermisos);
        assertTrue(boton.getText().length() > 0);
    }

    @Test
    public void laPrimeraVezPidePermisosYLasSiguientesVaDirectaAlSplash() {
        Usuario.apuntarAlServidor();
        Usuario usuario = new Usuario();
        PermisosActivity pantalla = (PermisosActivity) usuario.lanzar();
        // With 500 ms passed and no tap, the permissions screen is still the current activity.
        usuario.pasar(500);
        assertTrue(usuario.actual() == pantalla);
        String[] permisos = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.REORDER_TASKS};
        usuario.pulsar(R.id.botonConcederPermisos);
        // The request must carry exactly these three permissions, in this order.
        assertArrayEquals(permisos, shadowOf(pantalla).getLastRequestedPermission().requestedPermissions);
        usuario.hasta(SplashActivity.class);
        // The screen closes, so going back from the splash or later screens does not open it again.
        assertTrue(pantalla.isFinishing());

        // Later runs skip the screen even if the user has taken the permissions back since.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permisos);
        PermisosActivity siguiente = (PermisosActivity) usuario.lanzar();
        usuario.hasta(SplashActivity.class);
        assertTrue(siguiente.isFinishing());
    }
}
