/*
 * Tests the resending of MQTT requests, which EnvioPeticionesMQTT tracks in a map reached
 * statically and keyed by request id. A publish made while the link is down is retried, gives up
 * with an error toast after three tries, and goes through on a later retry once the client
 * reconnects. Two requests on one topic each get their own result, and cancelling the actions
 * linked to a screen keeps its pending check from running. After a lost connection the client
 * subscribes again, so a turn start on the server reaches the turn. Each test clears the map after
 * login so it holds only the requests made there.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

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

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class ReenvioPeticionesMQTTTest {

    @Rule
    public final Usuario usuario = new Usuario();

    private ClienteMQTTGenerico cliente;

    @After
    public void salir() throws Exception {
        // Subscribing to topic 101 again brings the link back for a test that disconnected it, so
        // the next test starts connected.
        if (cliente != null) {
            cliente.suscribeTema("101");
        }
    }

    @Test
    public void unaPeticionQueNoSaleSeReintentaCadaDosSegundosHastaTresVeces() throws Exception {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.pasar(1000);
        // Drops the requests made during login, so the lookups below see only this test's ids.
        EnvioPeticionesMQTT.getPeticionesMQTT().clear();
        SubastaThread subasta = MQTTSubastaPool.obtener(101L);
        OperacionTurno turno = subasta.getOperacionTurno(1001L);
        cliente = (ClienteMQTTGenerico) subasta.getClienteMqtt();

        // With the link down, the publish fails and goes to the retry queue.
        cliente.desconectar();
        turno.enviarCancelarPuja("caida");
        EstadoPeticionMQTT caida = EnvioPeticionesMQTT.getPeticionesMQTT().get("caida");
        // With a retry every two seconds, 3900 ms falls before the second retry and the request is
        // still in progress. The 2200 ms more reach 6100 ms, past the third retry at 6000 ms,
        // after which it stops unsent and the toast names 3 tries.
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
        // Still in progress right after the subscribe: delivery waits for the next retry, not for
        // the reconnection itself.
        assertTrue(vuelta.isEnProgreso());
        usuario.esperar(() -> !vuelta.isEnProgreso());
        assertTrue(vuelta.getEnviada());
    }

    @Test
    public void elResultadoEsDeLaUltimaPeticionDelTemaYCerrarLaPantallaCancelaSusComprobaciones() {
        usuario.entrar("comprador", "comprador1");
        SubastasTarjetasActivity tarjetas = usuario.hasta(SubastasTarjetasActivity.class);
        usuario.pasar(1000);
        EnvioPeticionesMQTT.getPeticionesMQTT().clear();
        OperacionTurno turno = MQTTSubastaPool.obtener(101L).getOperacionTurno(1001L);

        // Two requests on the same auction topic, one after the other: each gets its own result.
        turno.enviarCancelarPuja("a");
        turno.enviarCancelarPuja("b");
        EstadoPeticionMQTT b = EnvioPeticionesMQTT.getPeticionesMQTT().get("b");
        // Checked right after the call: with the link up, b is already settled as sent, although a
        // was sent on the same topic just before.
        assertFalse(b.isEnProgreso());
        assertTrue(b.getEnviada());

        // A check still pending for a request of the cards screen does not run once it is cancelled.
        EnvioPeticionesMQTT.agregarPeticion("c", "101");
        Handler handler = new Handler(Looper.getMainLooper());
        EnvioPeticionesMQTT.getPeticionesMQTT().get("c").setAccionVinculada(tarjetas, handler);
        boolean[] comprobada = {false};
        handler.postDelayed(() -> comprobada[0] = true, 500);
        EnvioPeticionesMQTT.cancelarAccionesVinculadas(tarjetas);
        usuario.pasar(1000);
        assertFalse(comprobada[0]);
    }

    @Test
    public void trasPerderLaConexionSeSuscribeDeNuevoATodosLosTemas() throws Exception {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.esperar(() -> MQTTSubastaPool.obtener(101L) != null && MQTTSubastaPool.obtener(102L) != null);
        OperacionTurno turno = MQTTSubastaPool.obtener(102L).getOperacionTurno(1011L);
        ClienteMQTTGenerico conexion = (ClienteMQTTGenerico) MQTTSubastaPool.obtener(102L).getClienteMqtt();

        // Disconnecting alone is not treated as a loss; calling connectionLost runs the client's
        // lost-connection path. The turn of auction 102 can then only reach EN_MARCHA if its
        // topics were subscribed to again.
        conexion.desconectar();
        conexion.connectionLost(new Exception("caída"));
        ServidorSubastas.arrancar().getSubastador().iniciarTurno(1011L);
        usuario.esperar(() -> turno.getEstado() == EstadoOperacionSubasta.EN_MARCHA);
    }
}
