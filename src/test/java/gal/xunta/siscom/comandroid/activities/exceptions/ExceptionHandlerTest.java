package gal.xunta.siscom.comandroid.activities.exceptions;

import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.conexion.ServidorSinConexionActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    @Rule
    public final Usuario usuario = new Usuario();

    @Test
    public void unFalloRestQueEscapaDeUnaTareaAbreElServidorSinConexion() throws Exception {
        ServidorSubastas servidor = ServidorSubastas.arrancar();
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.textos().contains("Lonja de Vigo"));

        // A notice on the session topic reloads the sessions with the server down: the task's REST call
        // fails and nothing catches it.
        servidor.setRespondiendo(false);
        servidor.getSubastador().cambiarSesion(11, 101, false, 0);
        usuario.hasta(ServidorSinConexionActivity.class);
    }
}
