/*
 * Drives the live auction screen end to end as comprador. Each test logs in, waits until the
 * auction's SubastaThread in MQTTSubastaPool holds an admitted OperacionTurno, and opens
 * EstadoSubastaActivity with the Intent a card tap sends, so entrar must run before abrirTurno.
 * The Subastador of the started server then pushes turn events (a start, another buyer's bid,
 * closing, expulsion). The checks read the panel's TextViews, the latest AlertDialog kept by
 * ShadowDialog, and the notifications in the system bar. The last test feeds raw messages straight
 * into the thread to check how it orders and filters them.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarInfoTurnoTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.InfoTurnoCVO;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.ClienteMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;

import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorSubastas;
import servidor.Subastador;

/**
 * The live auction screen against the stand-in's broker and auctioneer, as comprador (1501): turns
 * 1001 (lots) and 1002 (weight) of auction 101, lot-selection turns 1011 and 1012 (kilos) of 102.
 */
@RunWith(RobolectricTestRunner.class)
public class EstadoSubastaActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();
    /**
     * Taken from the server started when the test instance is built; the tests call it to start
     * turns, bid as another buyer, close auctions and expel.
     */
    private final Subastador subastador = ServidorSubastas.arrancar().getSubastador();

    /** Logs in and waits for the cards screen, with the auction's turns in the pool and admitted. */
    private OperacionTurno entrar(long idSubasta, long idTurno) {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        // Right after login the auction may have no thread yet and operacion returns null, so the
        // null check must come first. The turn also has to be admitted before the screen is
        // opened.
        usuario.esperar(() -> operacion(idSubasta, idTurno) != null && operacion(idSubasta, idTurno).isTurnoAdmitido());
        return operacion(idSubasta, idTurno);
    }

    /**
     * Null when the pool has no thread for the auction, which the waits use as not ready yet.
     */
    private static OperacionTurno operacion(long idSubasta, long idTurno) {
        SubastaThread hilo = MQTTSubastaPool.obtener(idSubasta);
        return hilo == null ? null : hilo.getOperacionTurno(idTurno);
    }

    /** Opens the screen on a turn as a card's tap does, and waits for the panel after the connection check. */
    private OperacionTurno abrirTurno(long idSubasta, long idTurno) {
        // Throws NullPointerException if entrar has not yet brought this auction into the pool, so
        // entrar must run first.
        OperacionTurno operacion = operacion(idSubasta, idTurno);
        Intent intent = new Intent(usuario.actual(), EstadoSubastaActivity.class);
        intent.putExtra("subasta", operacion.getSubasta());
        intent.putExtra("idTurno", idTurno);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        usuario.abrir(intent);
        usuario.hasta(EstadoSubastaActivity.class);
        // The panel is ready only once the connection check is over and the state text is filled
        // in; waiting on just one of them could read the screen mid-check.
        usuario.esperar(() -> !operacion.comprobandoConexion() && !texto(R.id.estadoSubastataEstadoValor).isEmpty());
        return operacion;
    }

    private OperacionTurno entrarEnTurno(long idSubasta, long idTurno) {
        entrar(idSubasta, idTurno);
        return abrirTurno(idSubasta, idTurno);
    }

    /** Starts the turn on the stand-in and taps Pujar once the clock runs. */
    private void iniciarYPujar(long idTurno) throws InterruptedException {
        subastador.iniciarTurno(idTurno);
        // Pujar is disabled before the turn starts, as the first test shows, so tapping without
        // this wait would hit a disabled button.
        usuario.esperar(() -> usuario.vista(R.id.estadoSubastaBotonPujar).isEnabled());
        usuario.pulsar(R.id.estadoSubastaBotonPujar);
    }

    private String texto(int id) {
        return usuario.<TextView>vista(id).getText().toString();
    }

    private float precio() {
        // Turns the price text into a float. For example, "1.234,56" loses its thousands dot to
        // become "1234,56", then the comma becomes a point, giving 1234.56; "11,40" gives 11.4.
        return Float.parseFloat(texto(R.id.estadoSubastaPrecio).replace(".", "").replace(',', '.'));
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits until the alert on top (dialog_alertas) shows a message that starts so. */
    private void alerta(String inicio) {
        // Confirmation dialogs lack R.id.dialogoAlertasMensaje, so they are passed over until an
        // alert with the expected start is on top.
        usuario.esperar(() -> dialogo() != null && dialogo().isShowing() && dialogo().findViewById(R.id.dialogoAlertasMensaje) != null
                && ((TextView) dialogo().findViewById(R.id.dialogoAlertasMensaje)).getText().toString().startsWith(inicio));
    }

    /**
     * Searches every dialog shown so far rather than only the latest, so it still finds an alert
     * that a later one has covered.
     */
    private boolean alertaMostrada(String mensaje) {
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            TextView texto = dialogo.findViewById(R.id.dialogoAlertasMensaje);
            if (texto != null && texto.getText().toString().startsWith(mensaje)) {
                return true;
            }
        }
        return false;
    }

    /** The message of the warning on top (an AlertDialog's own message). */
    private static String aviso() {
        // Gives "" when the top dialog has no standard message view, as with a custom confirmation
        // layout.
        TextView mensaje = dialogo().findViewById(android.R.id.message);
        return mensaje == null ? "" : mensaje.getText().toString();
    }

    /** Waits for the confirmation dialog whose layout holds that view. */
    private AlertDialog confirmacion(int vista) {
        // Identified by a view only its layout contains, such as the quantity field or the lots
        // list, since both kinds are AlertDialogs.
        usuario.esperar(() -> dialogo() != null && dialogo().isShowing() && dialogo().findViewById(vista) != null);
        return dialogo();
    }

    private void pulsarBoton(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        // Lets 20 ms pass so the click's effects are in place before the caller asserts.
        usuario.pasar(20);
    }

    @Test
    public void alEntrarComprobaLaConexionYSeIncorporaAlTurno() {
        OperacionTurno operacion = entrarEnTurno(101, 1001);

        // Admitted and connected: the connected panel shows, the no-connection one is gone, and no
        // alert is up.
        assertTrue(operacion.isTurnoAdmitido());
        assertEquals(View.VISIBLE, usuario.vista(R.id.ocultarSinConexion).getVisibility());
        assertEquals(View.GONE, usuario.vista(R.id.mostrarSinConexion).getVisibility());
        assertFalse(dialogo() != null && dialogo().isShowing());
        assertEquals(operacion.getSubasta().getDenominacionEdificio(), texto(R.id.estadoSubastaLonjaValor));
        assertTrue(texto(R.id.estadoSubastaSubastaValor).startsWith("Merluza de arrastre ("));
        assertTrue(texto(R.id.estadoSubastaSubastadorValor).startsWith("Xosé Pereira"));
        assertEquals("No presencial", texto(R.id.estadoSubastaTipoSubastaValor));
        assertEquals("Merluza", texto(R.id.estadoSubastaProximoLoteValor));
        assertEquals("Gran Sol", texto(R.id.estadoSubastaProcedenciaValor));
        // The first lot of turn 1001 as the panel formats it: units, then kilos with a decimal
        // comma.
        assertEquals("36 uds / 60,00 kg", texto(R.id.estadoSubastaCantidadValor));
        assertEquals("12,00", texto(R.id.estadoSubastaPrecioSalidaValor));
        assertEquals("No iniciado", texto(R.id.estadoSubastataEstadoValor));
        // Pujar stays off until the turn starts.
        assertFalse(usuario.vista(R.id.estadoSubastaBotonPujar).isEnabled());
    }

    @Test
    public void unEcoTardioOPerdidoMuestraLaMalaConexion() throws Exception {
        entrar(101, 1001);
        // An echo slower than the configured limit: the connection is bad although it arrives
        ClienteAndroid.getConfiguracionBD().setMqttPingCompradorAndroid(1);
        // Reopened after lowering the limit, so the connection check runs again under the new
        // limit.
        OperacionTurno operacion = abrirTurno(101, 1001);
        assertEquals(EstadoOperacionSubasta.NO_CONECTADO, operacion.getEstado());
        assertEquals(View.VISIBLE, usuario.vista(R.id.mostrarSinConexion).getVisibility());
        assertEquals(View.GONE, usuario.vista(R.id.ocultarSinConexion).getVisibility());
        alerta("La conexión es mala o se ha perdido");

        // No echo at all (the auction's client publishes nothing): the wait ends on the timer
        ClienteAndroid.getConfiguracionBD().setMqttPingCompradorAndroid(1000);
        // Every call on the replacement client returns null without sending anything.
        MQTTSubastaPool.obtener(101L).setClienteMqtt((ClienteMQTT) Proxy.newProxyInstance(ClienteMQTT.class.getClassLoader(),
                new Class<?>[] {ClienteMQTT.class}, (proxy, metodo, argumentos) -> null));
        // Turn 1002 is opened so that a fresh check runs against the silent client.
        OperacionTurno otra = abrirTurno(101, 1002);
        assertEquals(EstadoOperacionSubasta.NO_CONECTADO, otra.getEstado());
        assertEquals(View.VISIBLE, usuario.vista(R.id.mostrarSinConexion).getVisibility());
    }

    @Test
    public void alIniciarElTurnoElRelojBajaElPrecioYSePuedePujar() throws Exception {
        entrarEnTurno(101, 1001);
        subastador.iniciarTurno(1001);

        usuario.esperar(() -> texto(R.id.estadoSubastataEstadoValor).equals("En marcha"));
        // Waits for at least five steps below 12,00.
        usuario.esperar(() -> precio() <= 11.5f);
        assertTrue(usuario.vista(R.id.estadoSubastaBotonPujar).isEnabled());
        // 12,00 falls by the turn's step (0,10) every 300 ms, as the auctioneer's clock does
        float precio = precio();
        // The price must be a multiple of 0,10: 11,40 gives 1140, and 1140 % 10 = 0, while 11,45
        // would leave 5.
        assertEquals(0, Math.round(precio * 100) % 10);
        // getPrecioActual is in hundredths, e.g. 1140 / 100f = 11.4; the 0.5 margin absorbs clock
        // ticks between the two reads.
        assertEquals(subastador.getPrecioActual(1001) / 100f, precio, 0.5f);
    }

    @Test
    public void unaInstantaneaSinSubastaNiPrecioPintaElTurnoSinPuja() {
        entrarEnTurno(101, 1001);

        // A running-state snapshot of turn 1001 with no auction and no price data, passed straight
        // through the update task on the open screen.
        InfoTurnoCVO instantanea = new InfoTurnoCVO(1001L, "Merluza", null, "Gran Sol", null, null, null, null, null, null, 0L,
                null, null, null, null, null, null, null, EstadoOperacionSubasta.EN_MARCHA, null, null, null, null,
                EspecieLoteEnum.get("1"), false);
        new ActualizarInfoTurnoTarea((EstadoSubastaActivity) usuario.actual(), instantanea, true, null).execute();

        usuario.esperar(() -> texto(R.id.estadoSubastataEstadoValor).equals("En marcha"));
        // The origin falls back to "-".
        assertEquals("-", texto(R.id.estadoSubastaProcedenciaValor));
        // Without a price, Pujar stays off although the state reads En marcha.
        assertFalse(usuario.vista(R.id.estadoSubastaBotonPujar).isEnabled());
    }

    @Test
    public void pujarYConfirmarUnaCantidadDeLotesLosAsigna() throws Exception {
        entrarEnTurno(101, 1001);
        iniciarYPujar(1001);

        // Turn 1001 is sold in boxes, so the dialog asks for a quantity in cajas, and the state
        // already reads Ganador while the dialog is open.
        AlertDialog dialogo = confirmacion(R.id.dialogoConfirmarPujaCantidadValor);
        assertEquals("Pescados Miño SL", ((Spinner) dialogo.findViewById(R.id.dialogoConfirmarPujaClienteValor)).getSelectedItem().toString());
        assertEquals("cajas", ((TextView) dialogo.findViewById(R.id.dialogoConfirmarPujaMedida)).getText().toString());
        assertEquals("Ganador", texto(R.id.estadoSubastataEstadoValor));
        ((EditText) dialogo.findViewById(R.id.dialogoConfirmarPujaCantidadValor)).setText("2");
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);

        alerta("Lotes asignados: ");
        // The confirmation alert came first and was covered by the assignment alert, so it is
        // found among all the dialogs shown.
        assertTrue(alertaMostrada("Ha confirmado su puja"));
        assertEquals("Asignado", texto(R.id.estadoSubastataEstadoValor));
        // The turn went from 36 uds / 60,00 kg to 13 uds / 20,00 kg, so the two boxes took 23
        // units and 40,00 kg.
        assertEquals("13 uds / 20,00 kg", texto(R.id.estadoSubastaCantidadValor));
    }

    @Test
    public void laConfirmacionPorPesoPideUnaCantidadDisponible() throws Exception {
        entrarEnTurno(101, 1002);
        iniciarYPujar(1002);

        AlertDialog dialogo = confirmacion(R.id.dialogoConfirmarPujaCantidadValor);
        EditText cantidad = dialogo.findViewById(R.id.dialogoConfirmarPujaCantidadValor);
        assertEquals("kg", ((TextView) dialogo.findViewById(R.id.dialogoConfirmarPujaMedida)).getText().toString());
        // An empty field is rejected as required.
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Campo obligatorio", cantidad.getError().toString());
        cantidad.setText("60");
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        // 60 kg is more than the turn has left.
        assertEquals("La cantidad supera la disponible", cantidad.getError().toString());
        // A lone comma is not a number and counts as empty.
        cantidad.setText(",");
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Campo obligatorio", cantidad.getError().toString());
        // After each rejection the dialog stays open and the state still reads Ganador, so nothing
        // was sent.
        assertTrue(dialogo.isShowing());
        assertEquals("Ganador", texto(R.id.estadoSubastataEstadoValor));

        // 9,15 kg are 915 hundredths, not the 914 of a truncated float
        cantidad.setText("9,15");
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        alerta("Lotes asignados: ");
        // 50,00 − 9,15 = 40,85 kg left in the turn.
        assertTrue(texto(R.id.estadoSubastaCantidadValor).contains("40,85 kg"));
    }

    @Test
    public void sinClientesDuenosDeLotesConfirmarPideElegirUno() throws Exception {
        // The buyer's only client of this lonja owns no lot of its turns
        ServidorSubastas.arrancar().setEntidadCliente(1501, 31, 99);
        entrarEnTurno(101, 1001);
        iniciarYPujar(1001);

        AlertDialog dialogo = confirmacion(R.id.dialogoConfirmarPujaCantidadValor);
        // The only client of this lonja owns no lot, so confirming is refused with this warning
        // and the dialog stays open.
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Seleccione un cliente", aviso());
        assertTrue(dialogo.isShowing());
        // Cancelling instead discards the lots.
        pulsarBoton(dialogo, AlertDialog.BUTTON_NEGATIVE);
        alerta("Los lotes han sido descartados");

        // The same rule holds in the lot-selection dialog of auction 102, turn 1011.
        abrirTurno(102, 1011);
        iniciarYPujar(1011);
        dialogo = confirmacion(R.id.lotes_lista);
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Seleccione un cliente", aviso());
    }

    /**
     * Selects each entry equal to tamano in turn, so the last match wins; with no match the
     * spinner keeps its current choice.
     */
    private void filtrarTamano(AlertDialog dialogo, String tamano) {
        Spinner tamanos = dialogo.findViewById(R.id.filtroTamano);
        for (int i = 0; i < tamanos.getCount(); i++) {
            if (tamanos.getItemAtPosition(i).equals(tamano)) {
                tamanos.setSelection(i);
            }
        }
    }

    @Test
    public void pujarYElegirLotesFiltradosPorTamanoLosAsigna() throws Exception {
        entrarEnTurno(102, 1011);
        iniciarYPujar(1011);

        AlertDialog dialogo = confirmacion(R.id.lotes_lista);
        RecyclerView lotes = dialogo.findViewById(R.id.lotes_lista);
        // Turn 1011 offers four lots before any filter.
        usuario.esperar(() -> lotes.getAdapter().getItemCount() == 4);
        // Neither a species filter nor a kilos column for this turn.
        assertEquals(View.GONE, dialogo.findViewById(R.id.contenedorFiltroEspecie).getVisibility());
        assertEquals(View.GONE, dialogo.findViewById(R.id.headerKilos).getVisibility());
        // No lot chosen: nothing is sent
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Seleccione al menos un lote", aviso());
        assertTrue(dialogo.isShowing());

        filtrarTamano(dialogo, "3");
        // Size 3 leaves a single lot, a Caballa, which is both the adapter's only item and the
        // only row drawn.
        usuario.esperar(() -> lotes.getAdapter().getItemCount() == 1 && lotes.getChildCount() == 1
                && ((TextView) lotes.getChildAt(0).findViewById(R.id.descripcion)).getText().toString().startsWith("Caballa"));
        lotes.getChildAt(0).findViewById(R.id.selectorLote).performClick();
        // Gives the click 100 ms before the filter is changed.
        usuario.pasar(100);
        // The Caballa of size 3 stays chosen under another filter
        filtrarTamano(dialogo, "1");
        // Size 1 holds two lots, and the first one drawn is a Jurel.
        usuario.esperar(() -> lotes.getAdapter().getItemCount() == 2 && lotes.getChildCount() > 0
                && ((TextView) lotes.getChildAt(0).findViewById(R.id.descripcion)).getText().toString().startsWith("Jurel"));
        lotes.getChildAt(0).findViewById(R.id.selectorLote).performClick();
        usuario.pasar(100);
        // Both chosen lots, the Caballa and the Jurel, are sent together.
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);

        alerta("Lotes asignados: ");
        assertEquals("Asignado", texto(R.id.estadoSubastataEstadoValor));
        // 30,00 kg remain in the turn after the two lots.
        assertTrue(texto(R.id.estadoSubastaCantidadValor).contains("30,00 kg"));
    }

    @Test
    public void losKilosDeUnLoteElegidoSeConfirmanSiCabenEnElLote() throws Exception {
        entrarEnTurno(102, 1012);
        iniciarYPujar(1012);

        AlertDialog dialogo = confirmacion(R.id.lotes_lista);
        RecyclerView lotes = dialogo.findViewById(R.id.lotes_lista);
        // Turn 1012 has two lots, and a row must be drawn before it can be tapped.
        usuario.esperar(() -> lotes.getAdapter().getItemCount() == 2 && lotes.getChildCount() > 0);
        lotes.getChildAt(0).findViewById(R.id.selectorLote).performClick();
        usuario.pasar(100);
        EditText kilos = lotes.getChildAt(0).findViewById(R.id.kilos);
        // Once the lot is chosen, its kilos field can be edited.
        assertTrue(kilos.isEnabled());
        // No kilos, or more than the lot holds: nothing is sent, the field tells why
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Campo obligatorio", kilos.getError().toString());
        kilos.setText("31");
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        // 31 kg is refused with the over-quantity message.
        assertEquals("La cantidad excede la del turno", kilos.getError().toString());
        // Waits 500 ms so that anything sent would have had time to change the state; it still
        // reads Ganador, so nothing went out.
        usuario.pasar(500);
        assertTrue(dialogo.isShowing());
        assertEquals("Ganador", texto(R.id.estadoSubastataEstadoValor));

        // Kilos with a decimal comma, sent as 1015 hundredths
        kilos.setText("10,15");
        pulsarBoton(dialogo, AlertDialog.BUTTON_POSITIVE);
        alerta("Lotes asignados: ");
        // Taking 10,15 kg leaves 44,85 kg, so the turn held 55,00 kg before.
        assertTrue(texto(R.id.estadoSubastaCantidadValor).contains("44,85 kg"));
    }

    @Test
    public void retirarLaPujaLaDescarta() throws Exception {
        entrarEnTurno(101, 1001);
        iniciarYPujar(1001);

        // Cancelling the quantity dialog withdraws the bid.
        pulsarBoton(confirmacion(R.id.dialogoConfirmarPujaCantidadValor), AlertDialog.BUTTON_NEGATIVE);

        alerta("Los lotes han sido descartados");
        // The withdrawal alert was shown before the discard alert covered it.
        assertTrue(alertaMostrada("Su puja ha sido retirada"));
        assertEquals("Descartado", texto(R.id.estadoSubastataEstadoValor));
    }

    @Test
    public void otroCompradorGanaLaPuja() throws Exception {
        entrarEnTurno(101, 1001);
        subastador.iniciarTurno(1001);
        usuario.esperar(() -> usuario.vista(R.id.estadoSubastaBotonPujar).isEnabled());

        // 1150 is in hundredths and is shown as "11,50".
        subastador.pujarOtroComprador(1001, 1150);

        alerta("Comprador Competidor ha ganado la puja");
        assertEquals("11,50", texto(R.id.estadoSubastaPrecio));
        // Once someone else has won, Pujar turns off.
        assertFalse(usuario.vista(R.id.estadoSubastaBotonPujar).isEnabled());
    }

    @Test
    public void alCerrarLaSubastaVuelveALasSesiones() {
        entrarEnTurno(101, 1001);

        subastador.cerrarSubasta(101);

        alerta("La subasta ha terminado");
        // Accepting the end-of-auction alert leads to the sessions screen.
        pulsarBoton(dialogo(), AlertDialog.BUTTON_POSITIVE);
        usuario.hasta(SesionesActivity.class);
    }

    @Test
    public void alSerExpulsadoVuelveALasTarjetas() {
        entrarEnTurno(101, 1001);

        subastador.expulsar(101, 1501);

        alerta("Ha sido expulsado de la subasta Merluza de arrastre de Lonja de Vigo");
        pulsarBoton(dialogo(), AlertDialog.BUTTON_POSITIVE);
        usuario.hasta(SubastasTarjetasActivity.class);
    }

    /**
     * Puts the finger down at x = desde and lifts it at x = hasta 100 ms later, both at y = 100.
     * For example, 300 to 50 moves left and 50 to 300 moves right.
     */
    private void deslizar(float desde, float hasta) {
        View pantalla = usuario.vista(R.id.estadoSubastaPantalla);
        long ahora = SystemClock.uptimeMillis();
        pantalla.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, desde, 100, 0));
        pantalla.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora + 100, MotionEvent.ACTION_UP, hasta, 100, 0));
        usuario.pasar(20);
    }

    @Test
    public void deslizarAbreElTurnoSiguienteOElAnterior() {
        entrarEnTurno(101, 1001);

        deslizar(300, 50);
        // Both the Intent's idTurno and the turn code on screen must change before the switch
        // counts as done.
        usuario.esperar(() -> Long.valueOf(1002).equals(usuario.actual().getIntent().getSerializableExtra("idTurno"))
                && texto(R.id.estadoSubastaCodigo).equals("T2"));
        deslizar(50, 300);
        usuario.esperar(() -> Long.valueOf(1001).equals(usuario.actual().getIntent().getSerializableExtra("idTurno"))
                && texto(R.id.estadoSubastaCodigo).equals("T1"));
    }

    @Test
    public void elMenuAbreLasPujasPreviasYSusLotes() {
        entrarEnTurno(101, 1001);

        // The menu item is clicked through the activity's shadow.
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionVerPujasPrevias);
        usuario.hasta(PujasPreviasActivity.class);
        usuario.esperar(() -> usuario.<ViewGroup>vista(R.id.estadoSubastaTurnos).getChildCount() == 3);
        assertTrue(usuario.textos().contains("39 uds / 50,00 kg"));
        usuario.pulsar(R.id.botonVerLotes);

        // The static textos gathers the lot dialog's texts into one string, which also serves as
        // the failure message.
        String lotes = Usuario.textos(dialogo());
        assertTrue(lotes, lotes.contains("Merluza\n(Gran Sol - P-11)") && lotes.contains("P-12") && lotes.contains("P-13"));
    }

    /**
     * Looks the notification up under the auction id cast to int, so each later notice for the
     * same auction replaces the earlier one under that id.
     */
    private static Notification notificacion(long idSubasta) {
        NotificationManager gestor = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(gestor).getNotification((int) idSubasta);
    }

    private static String titulo(Notification notificacion) {
        // Gives "" when nothing has been posted yet, so the waits can compare titles before the
        // first notice arrives.
        return notificacion == null ? "" : notificacion.extras.getString(Notification.EXTRA_TITLE);
    }

    private static void comprobarToque(Notification notificacion, long idTurno) {
        // Tapping the notice opens the cards screen for the turn, not the live screen.
        Intent toque = shadowOf(notificacion.contentIntent).getSavedIntent();
        assertEquals(SubastasTarjetasActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals(idTurno, toque.getSerializableExtra("idTurno"));
    }

    @Test
    public void fueraDeLaPantallaLosAvisosVanALaBarraDelSistema() throws Exception {
        OperacionTurno operacion = entrar(101, 1001);
        // A pre-bid wins the turn with no screen open
        PujaPrevia previa = new PujaPrevia();
        // 1150 hundredths is 11,50, below the 12,00 start, so the falling clock reaches it.
        previa.setPrecio(1150L);
        ClienteAndroid.getServicio().anhadirPujaPrevia(ClienteAndroid.getUsuario(), ClienteAndroid.getTokenAutenticacion(), 1001L, previa);

        subastador.iniciarTurno(1001);
        usuario.esperar(() -> titulo(notificacion(101)).equals("Comienza la subasta \"Merluza de arrastre\""));
        comprobarToque(notificacion(101), 1001);

        // The same notification id now carries the win.
        usuario.esperar(() -> titulo(notificacion(101)).equals("Ha ganado la puja en \"Merluza de arrastre\""));
        comprobarToque(notificacion(101), 1001);

        // The confirmation is sent straight through the operation, since no dialog is open.
        operacion.enviarConfirmarPuja(UUID.randomUUID().toString(), 31L, "Pescados Miño SL", 100L);
        usuario.esperar(() -> titulo(notificacion(101)).equals("Lotes asignados \"Merluza de arrastre\""));
        comprobarToque(notificacion(101), 1001);

        subastador.expulsar(101, 1501);
        usuario.esperar(() -> titulo(notificacion(101)).equals("Expulsado de la subasta \"Merluza de arrastre\""));
    }

    /**
     * Turn detail shared by the raw messages below; PREPARAR takes it with the trailing "_1001"
     * removed.
     */
    private static final String DETALLE = "Merluza_Gran Sol_Arrastre_VI-5-1234_T1_6000_3_kg_cajas_1001";

    @Test
    public void losMensajesViejosOQueElEstadoNoAceptaSeDescartan() {
        OperacionTurno operacion = entrar(101, 1001);
        SubastaThread hilo = MQTTSubastaPool.obtener(101L);

        // INICIAR with sequence 5 starts the turn and sets the sequence that later messages are
        // compared with.
        hilo.interpretarMensaje("INICIAR_1001_5_" + DETALLE + "_0_1200_10_60000_0_0_0_36");
        assertEquals(EstadoOperacionSubasta.EN_MARCHA, operacion.getEstado());
        // A stale sequence of the current turn (an id above 127) is dropped
        hilo.interpretarMensaje("PARAR_1001_4_1100_0");
        assertEquals(EstadoOperacionSubasta.EN_MARCHA, operacion.getEstado());
        // PREPARAR must move the sequence on
        hilo.interpretarMensaje("PREPARAR_1001_5_" + DETALLE.replace("_1001", "") + "_1200_10_300_36");
        // Sequence 5 equals the current one, so the turn keeps running.
        assertEquals(EstadoOperacionSubasta.EN_MARCHA, operacion.getEstado());
        // CONFIRMAR is taken only after a winner
        hilo.interpretarMensaje("CONFIRMAR_1001_5_31_Otro cliente_100_0");
        assertEquals(EstadoOperacionSubasta.EN_MARCHA, operacion.getEstado());
        // An equal sequence passes
        hilo.interpretarMensaje("PARAR_1001_5_1100_0");
        assertEquals(EstadoOperacionSubasta.PARADO_SUBASTADOR, operacion.getEstado());
        // 1100 hundredths give the price 11,00.
        assertEquals(11f, operacion.getPrecioActual(), 0f);
        // A stopped turn takes no assignment
        hilo.interpretarMensaje("ASIGNAR_1001_6_1999_4000_2_2000_1_Otro cliente_23_13");
        assertEquals(EstadoOperacionSubasta.PARADO_SUBASTADOR, operacion.getEstado());
        hilo.interpretarMensaje("PREPARAR_1001_6_" + DETALLE.replace("_1001", "") + "_1200_10_300_36");
        // With sequence 6, PREPARAR is taken and the turn goes back to not started.
        assertEquals(EstadoOperacionSubasta.NO_INICIADO, operacion.getEstado());
    }
}
