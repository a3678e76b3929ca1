package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReenvioPeticionesMQTTTest {

    @Rule
    public final Usuario usuario = new Usuario();

    private ClienteMQTTGenerico cliente;

    @After
    public void salir() throws Exception {
        if (cliente != null) {
            cliente.suscribeTema("101");
        }
    }

    @Test
    public void unaPeticionQueNoSaleSeReintentaCadaDosSegundosHastaTresVeces() throws Exception {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.pasar(1000);
        EnvioPeticionesMQTT.getPeticionesMQTT().clear();
        SubastaThread subasta = MQTTSubastaPool.obtener(101L);
        OperacionTurno turno = subasta.getOperacionTurno(1001L);
        cliente = (ClienteMQTTGenerico) subasta.getClienteMqtt();

        // With the link down, the publish fails and goes to the retry queue.
        cliente.desconectar();
        turno.enviarCancelarPuja("caida");
        EstadoPeticionMQTT caida = EnvioPeticionesMQTT.getPeticionesMQTT().get("caida");
        usuario.pasar(3900);
        assertTrue(caida.isEnProgreso());
        usuario.pasar(2200);
        assertFalse(caida.isEnProgreso());
        assertFalse(caida.getEnviada());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_reenvio_mqtt, 3), ShadowToast.getTextOfLatestToast());
        EnvioPeticionesMQTT.getPeticionesMQTT().remove("caida");

        // Once the link is back, the next retry delivers it.
        turno.enviarCancelarPuja("vuelta");
        EstadoPeticionMQTT vuelta = EnvioPeticionesMQTT.getPeticionesMQTT().get("vuelta");
        cliente.suscribeTema("101");
        assertTrue(vuelta.isEnProgreso());
        usuario.esperar(() -> !vuelta.isEnProgreso());
        assertTrue(vuelta.getEnviada());
    }
}
