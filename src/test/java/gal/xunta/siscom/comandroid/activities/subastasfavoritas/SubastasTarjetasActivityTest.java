/*
 * Tests the favourite auctions screen: a RecyclerView of turn cards whose order is kept in the
 * SubastaTarjetasActivityConfig singleton. That saved order also serves the tests as the map from
 * turn id to adapter position. Before each test the saved order is cleared and "comprador" logs in
 * until six cards are shown. After each test the static building filter is cleared, since static
 * state outlives the activity. The helpers scroll to a turn's card, click and advance time, read
 * the latest dialog and parse prices. The tests then drive the server's auctioneer, menu dialogs,
 * touch drags, notifications and the previous bid dialog, and check the cards, the saved order and
 * the server state.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class SubastasTarjetasActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();
    private final ServidorSubastas servidor = ServidorSubastas.arrancar();

    @Before
    public void entrar() throws Exception {
        // Clearing the saved order before logging in stops an order saved by an earlier test, such
        // as the drag test, from shaping this one.
        SubastaTarjetasActivityConfig.getInstance().setOrdenTarjetas(new ArrayList<>());
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        // One card a turn of the enrolled auctions 101, 102 and 201, each admitted by the auctioneer
        usuario.esperar(() -> orden().size() == 6 && texto(tarjeta(2002), R.id.estado).equals("No iniciado"));
    }

    @After
    public void salir() {
        // The filter is a static field; left set, it would hide cards in the next test.
        SubastasTarjetasActivity.lonjasSeleccionadasFiltrado = null;
    }

    private static List<Long> orden() {
        return SubastaTarjetasActivityConfig.getInstance().getOrdenTarjetas();
    }

    private RecyclerView lista() {
        return usuario.vista(R.id.my_recycler_view);
    }

    /** The card of a turn, scrolled into view (the saved order is the list's order). */
    private View tarjeta(long idTurno) {
        // The saved order matches the adapter's order, so the index of the turn id is its adapter
        // position.
        int posicion = orden().indexOf(idTurno);
        lista().scrollToPosition(posicion);
        // A short time advance lets the scroll lay out the card before its holder is looked up.
        usuario.pasar(20);
        RecyclerView.ViewHolder holder = lista().findViewHolderForAdapterPosition(posicion);
        // When no holder is laid out yet, the list itself is returned, so lookups by id search
        // every laid-out card instead of failing on null.
        return holder == null ? lista() : holder.itemView;
    }

    private static String texto(View tarjeta, int id) {
        View vista = tarjeta.findViewById(id);
        // A missing view or one that is not a TextView gives "", so esperar conditions stay false
        // instead of throwing.
        return vista instanceof TextView ? ((TextView) vista).getText().toString() : "";
    }

    private void pulsar(long idTurno, int id) {
        tarjeta(idTurno).findViewById(id).performClick();
        usuario.pasar(20);
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void boton(int cual) {
        dialogo().getButton(cual).performClick();
        usuario.pasar(20);
    }

    private float precio(long idTurno) {
        // The card shows a decimal comma. For example, "12,00" becomes "12.00" and parses to
        // 12.0f.
        return Float.parseFloat(texto(tarjeta(idTurno), R.id.precio).replace(",", "."));
    }

    @Test
    public void lasTarjetasSiguenAlSubastador() throws Exception {
        View tarjeta = tarjeta(1001);
        assertEquals("Merluza de arrastre", texto(tarjeta, R.id.nombreSubasta));
        assertEquals("Lonja de Vigo \u00b7 Xosé Pereira", texto(tarjeta, R.id.detalle));
        assertEquals("Merluza", texto(tarjeta, R.id.especie));
        assertEquals("Nuevo Pilar", texto(tarjeta, R.id.barco));
        assertEquals("60,00 kg", texto(tarjeta, R.id.peso));
        assertEquals("12,00", texto(tarjeta, R.id.precio));
        assertEquals("€/kg", texto(tarjeta, R.id.unidad));

        servidor.getSubastador().iniciarTurno(1001);
        // Once the turn starts, the price must drop from the 12,00 checked above to below 11.5,
        // and the bid button must be enabled.
        usuario.esperar(() -> texto(tarjeta(1001), R.id.estado).equals("En marcha") && precio(1001) < 11.5f);
        assertTrue(tarjeta(1001).findViewById(R.id.botonPujar).isEnabled());

        servidor.getSubastador().pujarOtroComprador(1001, 1100);
        usuario.esperar(() -> texto(tarjeta(1001), R.id.estado).equals("Ganada por otro comprador"));
        pulsar(1001, R.id.botonVerGanadores);
        assertEquals("Comprador Competidor", ((TextView) dialogo().findViewById(R.id.usuario)).getText().toString());

        servidor.getSubastador().cerrarSubasta(102);
        // Closing auction 102 takes the card count from six to four and shows a toast naming the
        // finished auction.
        usuario.esperar(() -> lista().getAdapter().getItemCount() == 4);
        assertEquals("La subasta Pescado variado ha terminado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losBotonesDeLaTarjeta() throws Exception {
        tarjeta(2001).findViewById(R.id.botonVerDetalles).performClick();
        // The details button starts an activity; Robolectric records its intent, which is checked
        // here instead of running the next screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EstadoSubastaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2001L, intent.getSerializableExtra("idTurno"));

        pulsar(2002, R.id.botonColapsar);
        // A full second lets the collapse animation finish, so the details height reads 0; the
        // second tap brings it back above 0.
        usuario.pasar(1000);
        assertEquals(0, tarjeta(2002).findViewById(R.id.detalles).getLayoutParams().height);
        pulsar(2002, R.id.botonColapsar);
        usuario.pasar(1000);
        assertTrue(tarjeta(2002).findViewById(R.id.detalles).getLayoutParams().height > 0);

        servidor.getSubastador().iniciarTurno(2001);
        // The bid is made only after the price has dropped below 14.5, so the turn is running when
        // the button is tapped.
        usuario.esperar(() -> precio(2001) < 14.5f);
        pulsar(2001, R.id.botonPujar);
        // After the bid, the confirm/withdraw button and the winner trophy show on the card.
        usuario.esperar(() -> tarjeta(2001).findViewById(R.id.botonConfirmarRetirar).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tarjeta(2001).findViewById(R.id.imagenCopaGanador).getVisibility());
        pulsar(2001, R.id.botonConfirmarRetirar);
        usuario.esperar(() -> dialogo() != null && dialogo().isShowing());
        // Withdrawing the bid discards the lots: the card goes with its toast
        boton(AlertDialog.BUTTON_NEGATIVE);
        // Withdrawing removes this one card: six becomes five.
        usuario.esperar(() -> lista().getAdapter().getItemCount() == 5);
        assertEquals("Se han descartado los lotes de Pulpo en la subasta Pulpo de nasa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deslizarRecargaLasSubastasInscritas() throws Exception {
        // The user enrols in session 22 elsewhere: the pull brings its auction's card
        new java.net.URL(servidor.getUrlBase() + "/servicioweb/comprador/inscricionsubastas?usuario=comprador&contrasena="
                + ClienteAndroid.getTokenAutenticacion().getToken() + "&sesionId=22").openStream().close();
        // Scrolling to the first card puts the list at its top before the pull gesture.
        tarjeta(1001);
        usuario.deslizar(R.id.deslizarParaActualizarLayout);
        // The pull adds turn 2011 from session 22, giving seven saved ids.
        usuario.esperar(() -> orden().size() == 7);
        assertEquals("Rape por barco", texto(tarjeta(2011), R.id.nombreSubasta));
    }

    @Test
    public void conLaSesionCaducadaDeslizarNoDejaElIndicadorGirando() {
        SwipeRefreshLayout deslizar = usuario.vista(R.id.deslizarParaActualizarLayout);
        // The session expires on the server: the pull is refused and the app goes back to the splash
        servidor.olvidarTokens();
        tarjeta(1001);
        usuario.deslizar(R.id.deslizarParaActualizarLayout);
        usuario.hasta(SplashActivity.class);
        // The pull was refused and the screen left, yet the indicator still has to stop spinning.
        usuario.esperar(() -> !deslizar.isRefreshing());
    }

    @Test
    public void sinConexionNoSeFijaPujaPrevia() {
        assertTrue(tarjeta(2001).findViewById(R.id.botonFijarPuja).isEnabled());
        // The connection check gets no echo of its ping in time
        MQTTSubastaPool.obtener(201L).getOperacionTurno(2001L).cambiarNoConexion();
        usuario.esperar(() -> texto(tarjeta(2001), R.id.estado).equals("Sin conexión"));
        // While the card shows "Sin conexión", fixing a previous bid must be disabled.
        assertFalse(tarjeta(2001).findViewById(R.id.botonFijarPuja).isEnabled());
    }

    @Test
    public void elFiltroDeLonjaYLosSoloActivosReducenLasTarjetas() throws Exception {
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionFiltroLonja);
        assertEquals(Arrays.asList("Todas", "Lonja da Coruña", "Lonja de Vigo"), elementos(dialogo()));
        // Item 1 is "Lonja da Coruña", leaving only its two turns.
        shadowOf(dialogo()).clickOnItem(1);
        boton(AlertDialog.BUTTON_POSITIVE);
        usuario.esperar(() -> lista().getAdapter().getItemCount() == 2);
        // After filtering, the saved order holds only the shown turns.
        assertEquals(Arrays.asList(2001L, 2002L), orden());
        assertEquals("Lonja da Coruña", texto(usuario.actual().getWindow().getDecorView(), R.id.filtroLonjaTextView));

        servidor.getSubastador().iniciarTurno(2001);
        usuario.esperar(() -> texto(tarjeta(2001), R.id.estado).equals("En marcha"));
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionOpcionesVisualizacion);
        dialogo().findViewById(R.id.mostrarSoloActivos).performClick();
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only up to the step that gives the adapter the shorter list: a turn message then changes a
        // card, and the next layout must find the adapter told of the new list
        while (lista().getAdapter().getItemCount() != 1) {
            // Running the main looper one task at a time stops exactly when the adapter first
            // holds one item, before later queued work runs.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Notifying a change and then forcing a measure and layout pass plays the card update that
        // a turn message would cause; it must not break on the shortened list.
        lista().getAdapter().notifyItemChanged(0);
        lista().measure(View.MeasureSpec.makeMeasureSpec(lista().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lista().getHeight(), View.MeasureSpec.EXACTLY));
        lista().layout(lista().getLeft(), lista().getTop(), lista().getRight(), lista().getBottom());
        assertEquals(Arrays.asList(2001L), orden());
        // The "only active" choice is stored in the preferences.
        assertTrue(ClienteAndroid.getPreferencias().getBoolean("MIS_SUBASTAS_MOSTRAR_SOLO_ACTIVAS", false));
    }

    @Test
    public void marcarCadaLonjaEsNoFiltrar() {
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionFiltroLonja);
        shadowOf(dialogo()).clickOnItem(1);
        boton(AlertDialog.BUTTON_POSITIVE);
        usuario.esperar(() -> lista().getAdapter().getItemCount() == 2);
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionFiltroLonja);
        // With Coruña still checked, checking Vigo too marks every building; that counts as no
        // filter, so all six cards return.
        shadowOf(dialogo()).clickOnItem(2);
        boton(AlertDialog.BUTTON_POSITIVE);
        usuario.esperar(() -> lista().getAdapter().getItemCount() == 6);
        assertNull(SubastasTarjetasActivity.lonjasSeleccionadasFiltrado);
        usuario.pasar(100);
        // A short wait lets the filter label be hidden once no filter is set.
        assertEquals(View.GONE, usuario.vista(R.id.filtroLonjaLayout).getVisibility());
    }

    private static List<String> elementos(AlertDialog dialogo) {
        List<String> elementos = new ArrayList<>();
        for (int i = 0; i < dialogo.getListView().getAdapter().getCount(); i++) {
            elementos.add(String.valueOf(dialogo.getListView().getAdapter().getItem(i)));
        }
        return elementos;
    }

    @Test
    @Config(qualifiers = "h1000dp") // tall enough that the dragged card does not scroll the list
    public void arrastrarUnaTarjetaGuardaElOrden() {
        View primera = tarjeta(1001);
        // Dragging 1.2 card heights down moves the first card below the second.
        arrastrar(primera, primera.getHeight() * 1.2f);
        // Only the first two ids swap in the saved order.
        assertEquals(Arrays.asList(1002L, 1001L, 1011L, 1012L, 2001L, 2002L), orden());
        // The cards come back in the saved order when the list is made again (accepting the display options)
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionOpcionesVisualizacion);
        boton(AlertDialog.BUTTON_POSITIVE);
        usuario.pasar(100);
        // The rebuilt list follows the saved order: turn 1002 first at 10,00, then turn 1001 at
        // 12,00.
        assertEquals("10,00", texto(lista().findViewHolderForAdapterPosition(0).itemView, R.id.precio));
        assertEquals("12,00", texto(lista().findViewHolderForAdapterPosition(1).itemView, R.id.precio));
    }

    /** A long press on the card, then the finger moves it by dy and lifts. */
    private void arrastrar(View tarjeta, float dy) {
        RecyclerView lista = lista();
        long inicio = SystemClock.uptimeMillis();
        // x is half the card's width and y the card's vertical centre in list coordinates, so the
        // press lands in the middle of the card.
        float x = tarjeta.getWidth() / 2f;
        float y = tarjeta.getTop() + tarjeta.getHeight() / 2f;
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for a second makes the press a long press, which starts the drag.
        usuario.pasar(1000);
        // Ten moves of dy/10 each. For example, dy = 240 moves 24 pixels a step, with 50 ms
        // between steps.
        for (int paso = 1; paso <= 10; paso++) {
            lista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * paso / 10, 0));
            usuario.pasar(50);
        }
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // The wait after lifting lets the drop settle and the new order be saved before the caller
        // reads it.
        usuario.pasar(500);
    }

    @Test
    public void laNotificacionLlevaASuTarjeta() throws Exception {
        servidor.getSubastador().iniciarTurno(1012);
        NotificationManager notificaciones = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting turn 1012 must post a notification whose content intent carries that turn's id.
        usuario.esperar(() -> shadowOf(notificaciones).size() > 0);
        Notification notificacion = shadowOf(notificaciones).getAllNotifications().get(0);
        Intent intent = shadowOf(notificacion.contentIntent).getSavedIntent();
        assertEquals(1012L, intent.getSerializableExtra("idTurno"));

        lista().scrollToPosition(0);
        usuario.pasar(100);
        int posicion = orden().indexOf(1012L);
        // After scrolling to the top, the card of turn 1012 has no holder, so it is off screen
        // before the intent arrives.
        assertNull(lista().findViewHolderForAdapterPosition(posicion));
        // singleTask in the manifest: the open list takes the intent in onNewIntent
        usuario.abrir(intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        usuario.pasar(100);
        // The intent scrolls the list so that this turn's card is the first visible item.
        assertEquals(posicion, ((LinearLayoutManager) lista().getLayoutManager()).findFirstVisibleItemPosition());
    }

    private void abrirPujaPrevia(long idTurno) {
        pulsar(idTurno, R.id.botonFijarPuja);
        // The wait needs the value field as well as the dialog, because getLatestDialog can return
        // a dialog that is not yet showing this content.
        usuario.esperar(() -> dialogo() != null && dialogo().isShowing() && dialogo().findViewById(R.id.dialogoPujaPujaValor) != null);
    }

    private EditText valorPujaPrevia() {
        return dialogo().findViewById(R.id.dialogoPujaPujaValor);
    }

    private void guardarPujaPrevia(String valor) {
        valorPujaPrevia().setText(valor);
        boton(AlertDialog.BUTTON_POSITIVE);
    }

    private static Long pujaPreviaGuardada(long idTurno) {
        // The saved previous bid is read straight from the service with the app's token; -1 means
        // none is set.
        return ClienteAndroid.getServicio().verPujaPrevia("comprador", ClienteAndroid.getTokenAutenticacion(), idTurno).getPrecio();
    }

    @Test
    public void laPujaPreviaSeFijaCambiaYElimina() {
        abrirPujaPrevia(2001);
        assertEquals("Pulpo", ((TextView) dialogo().findViewById(R.id.dialogoPujaNombreTurno)).getText().toString());
        assertEquals("", valorPujaPrevia().getText().toString());
        AlertDialog fijar = dialogo();
        guardarPujaPrevia("12,30");
        usuario.esperar(() -> !fijar.isShowing());
        // "12,30" is stored as 1230, the price in hundredths.
        assertEquals(Long.valueOf(1230), pujaPreviaGuardada(2001));
        TextView previa = tarjeta(2001).findViewById(R.id.detallePujaPrevia);
        assertEquals(" 12,30", previa.getText().toString());
        // The saved price is shown with a transformation method set, until the show button clears
        // it.
        assertNotNull(previa.getTransformationMethod());
        pulsar(2001, R.id.botonVerPujaPrevia);
        assertNull(((TextView) tarjeta(2001).findViewById(R.id.detallePujaPrevia)).getTransformationMethod());

        abrirPujaPrevia(2001);
        assertEquals("12,30", valorPujaPrevia().getText().toString());
        AlertDialog cambiar = dialogo();
        guardarPujaPrevia("12,50");
        usuario.esperar(() -> !cambiar.isShowing());
        assertEquals(Long.valueOf(1250), pujaPreviaGuardada(2001));
        assertEquals(" 12,50", texto(tarjeta(2001), R.id.detallePujaPrevia));

        abrirPujaPrevia(2001);
        AlertDialog eliminar = dialogo();
        // The neutral button opens the removal and the positive button of the latest dialog
        // confirms it; the server then reports -1 and the card's previous bid area is hidden.
        boton(AlertDialog.BUTTON_NEUTRAL);
        boton(AlertDialog.BUTTON_POSITIVE);
        usuario.esperar(() -> !eliminar.isShowing());
        assertEquals(Long.valueOf(-1), pujaPreviaGuardada(2001));
        assertEquals(View.GONE, tarjeta(2001).findViewById(R.id.contenedorPujaPrevia).getVisibility());
    }

    @Test
    public void laPujaPreviaNoSeGuardaVaciaCeroNiFueraDelMultiplo() throws Exception {
        abrirPujaPrevia(2001);
        AlertDialog fijar = dialogo();
        // Each pair is an input and the field error it must raise. "12,33" fails because it is not
        // a multiple of 0.05.
        String[][] casos = {{"", "Campo obligatorio"}, {"0", "La cantidad debe ser mayor que cero"},
                {"12,33", "La puja debe ser múltiplo de 0.05"}};
        for (String[] caso : casos) {
            guardarPujaPrevia(caso[0]);
            // Each invalid value leaves the dialog open, with the error set on the value field.
            usuario.esperar(() -> caso[1].equals(String.valueOf(valorPujaPrevia().getError())));
            assertTrue(fijar.isShowing());
        }
        // A valid price the server refuses (the turn has started) is told in a toast, and the dialog stays
        servidor.getSubastador().iniciarTurno(2001);
        usuario.esperar(() -> texto(tarjeta(2001), R.id.estado).equals("En marcha"));
        guardarPujaPrevia("12,30");
        usuario.esperar(() -> "No se ha podido guardar la puja previa".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fijar.isShowing());
        // The refused price is not saved: the server still reports -1.
        assertEquals(Long.valueOf(-1), pujaPreviaGuardada(2001));
    }
}
