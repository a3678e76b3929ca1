/*
 * Feeds raw MQTT message strings to the operation of a single auction turn and checks its state,
 * price, timer and observer calls. Each test logs in, waits until the pool holds the turn, and
 * builds a fresh OperacionTurno from that turn's auction. The first test keeps the turn not
 * started after a turn-info message, takes the price from a stop message while the status screen
 * is attached, and reports one winner after the connection is marked lost. The second starts the
 * turn and checks that a modify message after another buyer's bid leaves a timer running.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.ObservadorTurno;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A turn of auction 101 (1001) as the pool builds it from its stored state, before any turn
 * message, fed the stand-in's messages as comprador (1501) against another buyer (1999).
 */
@RunWith(RobolectricTestRunner.class)
public class OperacionTurnoTest {

    @Rule
    public final Usuario usuario = new Usuario();

    /** Logs in and builds turn 1001 anew, as crearNuevosTurnos does. */
    private OperacionTurno turnoNuevo() {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        // Both lookups can be null until the pool has built the auction's thread and its turns, so
        // the wait checks them in that order.
        usuario.esperar(() -> MQTTSubastaPool.obtener(101L) != null && MQTTSubastaPool.obtener(101L).getOperacionTurno(1001L) != null);
        OperacionTurno turno = MQTTSubastaPool.obtener(101L).getOperacionTurno(1001L);
        // A new object built on the pool's auction, so no state from messages the pool's own turn
        // may already have taken carries into the test.
        return new OperacionTurno("comprador", turno.getSubasta(), 1001L);
    }

    @Test
    public void sinMensajesPreviosTomaLotesParadaYUnSoloGanador() {
        OperacionTurno turno = turnoNuevo();

        turno.interpretaMensaje("INFOTURNO_1001_1_1500_3_10");
        assertEquals(EstadoOperacionSubasta.NO_INICIADO, turno.getEstado());

        // Stopped by the auctioneer, with the screen open on it.
        Intent intent = new Intent(usuario.actual(), EstadoSubastaActivity.class);
        intent.putExtra("subasta", turno.getSubasta());
        intent.putExtra("idTurno", 1001L);
        usuario.abrir(intent);
        turno.setEstado(EstadoOperacionSubasta.PARADO_SUBASTADOR);
        turno.setEstadoSubastaActivity(usuario.hasta(EstadoSubastaActivity.class));
        turno.interpretaMensaje("PARAR_1001_1_1500_0");
        // The stop message carries 1500 and the price reads back as 15.0, so the price field is in
        // hundredths: 1500 / 100 = 15.
        assertEquals(15.0f, turno.getPrecioActual(), 0);
        // Detaches the screen so the winner message below is handled with no activity attached.
        turno.setEstadoSubastaActivity(null);

        // The connection marked lost: the winner arrives once.
        AtomicInteger ganadores = new AtomicInteger();
        // A dynamic proxy implements every method of ObservadorTurno; it counts only
        // onEstadoCambiado calls whose first argument is GANADOR and returns null for all other
        // calls.
        turno.registrarObservadorTurno((ObservadorTurno) Proxy.newProxyInstance(ObservadorTurno.class.getClassLoader(),
                new Class<?>[] {ObservadorTurno.class}, (proxy, metodo, argumentos) -> {
                    if (metodo.getName().equals("onEstadoCambiado") && argumentos[0] == EstadoOperacionSubasta.GANADOR) {
                        ganadores.incrementAndGet();
                    }
                    return null;
                }));
        turno.setEstado(EstadoOperacionSubasta.NO_CONECTADO);
        turno.interpretaMensaje("GANADOR_1001_1_1999_0_0_Comprador Competidor_1400_0");
        // Exactly one: a second GANADOR notice for the same message would fail here.
        assertEquals(1, ganadores.get());
    }

    @Test
    public void unModificarTrasPararElRelojOtraPujaLoArrancaDeNuevo() {
        OperacionTurno turno = turnoNuevo();
        turno.interpretaMensaje("INICIAR_1001_2_Merluza_Burela_Arrastre_LU-1-23_M1_1500_3_kg_caja_1001_0_2000_10_300_0_0_0_10");
        assertEquals(EstadoOperacionSubasta.EN_MARCHA, turno.getEstado());

        // Another buyer's bid above the local price stops the clock; the state stays running.
        turno.interpretaMensaje("PUJAR_1001_2_1999_2100_0_-1_-1_-1_1_0");
        turno.interpretaMensaje("MODIFICAR_1001_2_2100_20_300_2");
        assertNotNull(turno.getTimer());
        // Cancelled so the clock does not keep running once the test ends.
        turno.getTimer().cancel();
    }
}
