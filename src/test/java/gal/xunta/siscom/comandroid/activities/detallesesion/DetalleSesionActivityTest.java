package gal.xunta.siscom.comandroid.activities.detallesesion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesubasta.DetalleSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivityTest;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetalleSesionActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    private void esperarSesiones() {
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown()
                && ((TableLayout) usuario.vista(R.id.subastasRemotasTabla)).getChildCount() > 1);
    }

    /** Taps the session of that time in the list and waits for its auctions. */
    private DetalleSesionActivity abrirSesion(String hora, String subasta) {
        esperarSesiones();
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
        assertFalse(usuario.vista(R.id.detalleSubastaBotonDesuscribirse).isShown());

        usuario.pulsar(R.id.detalleSubastaBotonInscribirse);
        usuario.hasta(SubastasTarjetasActivity.class);
        assertNotNull(MQTTSubastaPool.obtener(101L));
        assertNotNull(MQTTSubastaPool.obtener(102L));
        assertTrue(MQTTSesionPool.obtener("11").getInscripciones().get(11L));
        assertEquals(Collections.singletonMap("Lonja de Vigo", 1), ClienteAndroid.lonjasSesionesInscrito);
        usuario.elegirEnMenu(R.id.itemSesiones);
        esperarSesiones();
        assertEquals("en curso inscrito | 05:00\nSubasta de madrugada | Lonja de Vigo",
                SesionesActivityTest.fila(usuario.vista(R.id.subastasRemotasTabla), 1));
    }

    @Test
    public void anularVuelveALasSesionesSinElCandado() {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.elegirEnMenu(R.id.itemSesiones);
        abrirSesion("05:00", "05:00 Merluza de arrastre");
        assertFalse(usuario.vista(R.id.detalleSubastaBotonInscribirse).isShown());

        // Enrolled: an auction opens its state screen.
        usuario.pulsarTexto("Merluza de arrastre");
        usuario.hasta(EstadoSubastaActivity.class);
        usuario.volver();
        usuario.esperar(() -> usuario.vista(R.id.detalleSubastaBotonDesuscribirse).isShown());

        usuario.pulsar(R.id.detalleSubastaBotonDesuscribirse);
        esperarSesiones();
        usuario.esperar(() -> !SesionesActivityTest.fila(usuario.vista(R.id.subastasRemotasTabla), 1).contains("inscrito"));
        assertTrue(SesionesActivityTest.fila(usuario.vista(R.id.subastasRemotasTabla), 4).contains("inscrito"));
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
        usuario.volver();

        abrirSesion("17:00", "Marisco en sala");
        usuario.pulsarTexto("Marisco en sala");
        usuario.esperar(() -> usuario.actual().getString(R.string.subastaslonxa_no_autoriazado).equals(ShadowToast.getTextOfLatestToast()));
        usuario.volver();

        abrirSesion("04:00", "Sardina de cerco");
        usuario.pulsarTexto("Sardina de cerco");
        usuario.esperar(() -> usuario.actual().getString(R.string.estadosubasta_cerrada).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(usuario.actual() instanceof DetalleSesionActivity);
    }
}
