package gal.xunta.siscom.comandroid.activities.permisos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermisosActivityTest {

    @Test
    public void elLanzadorDelManifiestoAbreLosPermisos() {
        Usuario usuario = new Usuario();
        assertTrue(usuario.lanzar() instanceof PermisosActivity);
        Button boton = usuario.vista(R.id.botonConcederPermisos);
        assertTrue(boton.getText().length() > 0);
    }
}
