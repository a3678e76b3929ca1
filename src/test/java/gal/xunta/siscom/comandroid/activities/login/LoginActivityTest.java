package gal.xunta.siscom.comandroid.activities.login;

import static org.junit.Assert.assertTrue;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Usuario usuario = new Usuario();

    @Before
    public void servidor() throws Exception {
        Usuario.apuntarAlServidor().reiniciar();
    }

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
        assertTrue(ClienteAndroid.getBrokerMqtt() != null);
    }

    @Test
    public void unUsuarioConInscripcionesEntraEnSusSubastas() {
        entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
    }
}
