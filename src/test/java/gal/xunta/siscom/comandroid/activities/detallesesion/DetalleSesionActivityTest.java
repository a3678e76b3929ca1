/*
 * Tests the session detail screen, reached by tapping a session in the sessions table. Enrolling
 * must subscribe the session's auctions in MQTTSubastaPool, mark the session in MQTTSesionPool and
 * count its lonja in ClienteAndroid.lonjasSesionesInscrito; cancelling must undo these. Tapping an
 * auction opens its detail, or its live state when enrolled, or shows a toast when it is closed or
 * not allowed. Two tests swap ClienteAndroid's CompradorService for a subclass that throws, to
 * check the error toast, the refresh indicator and the buttons coming back.
 */
package gal.xunta.siscom.comandroid.activities.detallesesion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TableLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesubasta.DetalleSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivityTest;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.CompradorService;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;

import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetalleSesionActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    /**
     * The first session is row 1, as the fila(…, 1) checks read it, so a child count above 1 means
     * at least one session row has arrived.
     */
    private void esperarSesiones() {
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown()
                && ((TableLayout) usuario.vista(R.id.subastasRemotasTabla)).getChildCount() > 1);
    }

    /** Taps the session of that time in the list and waits for its auctions. */
    private DetalleSesionActivity abrirSesion(String hora, String subasta) {
        esperarSesiones();
        // The trailing newline targets the session cell, whose text is the time with the session
        // name on the next line (e.g. "05:00\nSubasta de madrugada"), and not an auction text such
        // as "05:00 Merluza de arrastre".
        usuario.pulsarTexto(hora + "\n");
        DetalleSesionActivity detalle = usuario.hasta(DetalleSesionActivity.class);
        usuario.esperar(() -> usuario.textos().contains(subasta));
        return detalle;
    }

    @Test
    public void inscribirseSuscribeLasSubastasYAbreLasTarjetas() {
        usuario.entrar("nuevo", "nuevo1");
        abrirSesion("05:00", "05:00 Merluza de arrastre");
        assertTrue(usuario.textos().contains("06:30 Pescado variado"));
        // Not yet enrolled, so only Inscribirse is offered.
        assertFalse(usuario.vista(R.id.detalleSubastaBotonDesuscribirse).isShown());

        usuario.pulsar(R.id.detalleSubastaBotonInscribirse);
        usuario.hasta(SubastasTarjetasActivity.class);
        // Auctions 101 and 102 of session 11 now have threads in the pool, and the session is
        // marked as enrolled.
        assertNotNull(MQTTSubastaPool.obtener(101L));
        assertNotNull(MQTTSubastaPool.obtener(102L));
        assertTrue(MQTTSesionPool.obtener("11").getInscripciones().get(11L));
        // One enrolled session in that lonja.
        assertEquals(Collections.singletonMap("Lonja de Vigo", 1), ClienteAndroid.lonjasSesionesInscrito);
        usuario.elegirEnMenu(R.id.itemSesiones);
        esperarSesiones();
        // Row 1 of the sessions table now reads as running and enrolled.
        assertEquals("en curso inscrito | 05:00\nSubasta de madrugada | Lonja de Vigo",
                SesionesActivityTest.fila(usuario.vista(R.id.subastasRemotasTabla), 1));
    }

    @Test
    public void anularVuelveALasSesionesSinElCandado() {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.elegirEnMenu(R.id.itemSesiones);
        // comprador is already enrolled in this session, so Inscribirse is hidden.
        abrirSesion("05:00", "05:00 Merluza de arrastre");
        assertFalse(usuario.vista(R.id.detalleSubastaBotonInscribirse).isShown());

        // Enrolled: an auction opens its state screen.
        usuario.pulsarTexto("Merluza de arrastre");
        usuario.hasta(EstadoSubastaActivity.class);
        usuario.volver();
        // Back on the detail, the cancel button must be shown again before it can be tapped.
        usuario.esperar(() -> usuario.vista(R.id.detalleSubastaBotonDesuscribirse).isShown());

        usuario.pulsar(R.id.detalleSubastaBotonDesuscribirse);
        esperarSesiones();
        // Row 1 may still show the old mark for a moment, hence the wait. Row 4, another enrolled
        // session, keeps its mark.
        usuario.esperar(() -> !SesionesActivityTest.fila(usuario.vista(R.id.subastasRemotasTabla), 1).contains("inscrito"));
        assertTrue(SesionesActivityTest.fila(usuario.vista(R.id.subastasRemotasTabla), 4).contains("inscrito"));
        // Cancelling removed the thread for auction 101, and only the other lonja's session is
        // left in the count.
        assertNull(MQTTSubastaPool.obtener(101L));
        assertEquals(Collections.singletonMap("Lonja da Coruña", 1), ClienteAndroid.lonjasSesionesInscrito);
    }

    @Test
    public void unaSubastaAbreSuDetalleOAvisaSiEstaCerradaONoSePermite() {
        usuario.entrar("nuevo", "nuevo1");
        abrirSesion("05:00", "Merluza de arrastre");
        usuario.pulsarTexto("Merluza de arrastre");
        usuario.hasta(DetalleSubastaActivity.class);
        usuario.volver();
        // Two backs: first from the auction detail, then from the session detail to the sessions.
        usuario.volver();

        abrirSesion("17:00", "Marisco en sala");
        usuario.pulsarTexto("Marisco en sala");
        // A not-allowed auction answers with a toast.
        usuario.esperar(() -> usuario.actual().getString(R.string.subastaslonxa_no_autoriazado).equals(ShadowToast.getTextOfLatestToast()));
        usuario.volver();

        abrirSesion("04:00", "Sardina de cerco");
        usuario.pulsarTexto("Sardina de cerco");
        usuario.esperar(() -> usuario.actual().getString(R.string.estadosubasta_cerrada).equals(ShadowToast.getTextOfLatestToast()));
        // A closed auction leaves the user on the session detail.
        assertTrue(usuario.actual() instanceof DetalleSesionActivity);
    }

    @Test
    public void unErrorDelServicioAlCargarLaSesionSeAvisaYParaElIndicador() {
        usuario.entrar("nuevo", "nuevo1");
        esperarSesiones();
        // The server answers the session's auctions with an error code and its description.
        ClienteAndroid.setServicio(new CompradorService() {
            @Override
            public List<Subasta> obtenerSubastasDeSesion(ConsultaSubasta consulta) throws CompradorServiceException {
                throw new CompradorServiceException("La sesión no existe");
            }
        });
        usuario.pulsarTexto("05:00\n");
        usuario.hasta(DetalleSesionActivity.class);
        usuario.esperar(() -> "La sesión no existe".equals(ShadowToast.getTextOfLatestToast()));
        // The pull-to-refresh indicator must stop even though loading failed.
        usuario.esperar(() -> !usuario.<SwipeRefreshLayout>vista(R.id.pullToRefreshLayout).isRefreshing());
    }

    @Test
    public void unFalloDelBrokerAlInscribirseOAnularSeAvisaYElBotonVuelve() {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.elegirEnMenu(R.id.itemSesiones);
        // The broker drops the app's connection while the server takes the request.
        ClienteAndroid.setServicio(new CompradorService() {
            @Override
            public boolean inscricionSesion(String u, AuthToken t, Sesion s, List<Subasta> l) throws ConexionMqttException {
                throw new ConexionMqttException();
            }

            @Override
            public boolean eliminarInscripcion(String u, AuthToken t, Long s, List<Subasta> l) throws ConexionMqttException {
                throw new ConexionMqttException();
            }
        });
        String aviso = usuario.actual().getString(R.string.splash_sin_conexion);
        // Each row pairs a button with the label it must show again once the failure has been
        // handled.
        int[][] botones = {{R.id.detalleSubastaBotonInscribirse, R.string.detallesubasta_boton_inscribirse},
                {R.id.detalleSubastaBotonDesuscribirse, R.string.detallesubasta_boton_anular}};
        // The test taps Inscribirse on 17:00, a session comprador is not enrolled in, and Anular
        // on 05:00, which it is enrolled in.
        String[][] sesiones = {{"17:00", "Marisco en sala"}, {"05:00", "Merluza de arrastre"}};
        for (int i = 0; i < 2; i++) {
            abrirSesion(sesiones[i][0], sesiones[i][1]);
            // Cleared so the wait below cannot match a toast from an earlier round.
            ShadowToast.reset();
            usuario.pulsar(botones[i][0]);
            Button boton = usuario.vista(botones[i][0]);
            String texto = usuario.actual().getString(botones[i][1]);
            usuario.esperar(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
            // The button must be enabled again with its own label; in round 0 that is Inscribirse
            // with R.string.detallesubasta_boton_inscribirse.
            usuario.esperar(() -> boton.isEnabled() && boton.getText().toString().equals(texto));
            usuario.volver();
        }
    }
}
