/*
 * Calls the buyer service directly once the UI has opened a session's detail screen. It reads the
 * session from that activity's intent and fetches its auctions with the app's current token. It
 * then makes the server forget its tokens and enrols with a freshly issued one. The enrolment must
 * return false, leave no MQTT thread in the pool for the first auction, and send the app back
 * through the splash screen.
 */
package gal.xunta.siscom.comandroid.model.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TableLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class CompradorServiceTest {

    @Rule
    public final Usuario usuario = new Usuario();

    @Test
    public void unaSesionQueCaducaMientrasSeInscribeDevuelveFalseYVuelvePorElSplash() throws Exception {
        ServidorSubastas servidor = ServidorSubastas.arrancar();
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        // Waits for more than one child in the table, so the rows past the first have been filled
        // from the server.
        usuario.esperar(() -> ((TableLayout) usuario.vista(R.id.subastasRemotasTabla)).getChildCount() > 1);
        // Taps the row with this exact text, which opens the detail screen for that session.
        usuario.pulsarTexto("05:00\n");
        DetalleSesionActivity detalle = usuario.hasta(DetalleSesionActivity.class);
        Sesion sesion = (Sesion) detalle.getIntent().getSerializableExtra("sesion");
        ConsultaSubasta consulta = new ConsultaSubasta();
        consulta.setUsuario("nuevo");
        // The token goes in the password field, so this read runs under the app's own session
        // while that session is still valid.
        consulta.setContrasena(ClienteAndroid.getTokenAutenticacion());
        consulta.setSesionId(sesion.getId());
        CompradorService servicio = ClienteAndroid.getServicio();
        List<Subasta> subastas = servicio.obtenerSubastasDeSesion(consulta);

        // The app's session expires after the enrolment went through on another one, before the
        // auctions' turns are read: that read is answered codigo -10.
        servidor.olvidarTokens();
        // A fresh login after olvidarTokens gives a token the server accepts, so the enrolment
        // itself is taken while the token the app holds is not.
        CompradorService.AuthToken otra = new CompradorService.AuthToken(servicio.autenticacion("nuevo", "nuevo1").getToken());
        assertFalse(servicio.inscricionSesion("nuevo", otra, sesion, subastas));
        // A null from the pool for the first auction shows that the failed enrolment did not leave
        // that auction being followed.
        assertNull(MQTTSubastaPool.obtener(subastas.get(0).getId()));
        usuario.hasta(SplashActivity.class);
    }
}
