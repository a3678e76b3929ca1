/*
 * Checks the services screen and its three tabs (purchases, quotations and sales) against the test
 * auction server. Each test logs in as a buyer with registrations, opens the screen from the menu
 * and waits for the loading view to give way. Helpers toggle the filter drawer from the action
 * bar, pick spinner entries and dates, and gather views and texts to compare. Closing the drawer
 * is what reloads, so most steps open it, change fields and close it again. Some tests fill the
 * activity's fields and bind adapters by hand, and one swaps the default time zone and restores it
 * in finally.
 */
package gal.xunta.siscom.comandroid.activities.servicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.servicios.adapter.ListaComprasAdapter;
import gal.xunta.siscom.comandroid.activities.servicios.adapter.ListaCotizacionesAdapter;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCompras;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCotizaciones;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSubastas;

/** Sales of the stand-in (datos.json) are counted back from today: the sums below come from there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ServiciosActivityTest {

    /**
     * The rule that logs in and moves across screens.
     */
    @Rule
    public final Usuario usuario = new Usuario();
    /**
     * Its handle lets a test stop the server responding and drop its tokens.
     */
    private final ServidorSubastas servidor = ServidorSubastas.arrancar();
    /**
     * Set by abrirServicios or by the test itself, and used for the title, menu clicks, the window
     * and the fields the adapter tests fill.
     */
    private ServiciosActivity servicios;

    private void abrirServicios() {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.elegirEnMenu(R.id.itemServicios);
        servicios = usuario.hasta(ServiciosActivity.class);
    }

    /** Waits until the loading view gives way to a fragment (list, no results or error), laid out. */
    private void cargada() {
        usuario.esperar(() -> usuario.vista(R.id.fragmentoLayout).isShown());
        // The 50 ms after the view is shown let the list lay out before any text is read.
        usuario.pasar(50);
    }

    private DrawerLayout cajon() {
        return usuario.vista(R.id.serviciosDrawerLayout);
    }

    /** Opens or closes the filter drawer with its action bar item; closing it may reload. */
    private void filtros() {
        // The state is read before the click so the wait can tell that the drawer really changed.
        boolean abierto = cajon().isDrawerOpen(GravityCompat.END);
        shadowOf(servicios).clickMenuItem(R.id.accionFiltrosYAgruparPor);
        usuario.esperar(() -> {
            // The drawer slides as the screen is drawn, frame after frame.
            View decor = servicios.getWindow().getDecorView();
            // Each check draws the whole decor view into a fresh bitmap of its own size.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            return cajon().isDrawerOpen(GravityCompat.END) != abierto;
        });
        // Waits for the fragment again, whether or not closing the drawer reloaded.
        cargada();
    }

    private void pestana(int item) {
        usuario.pulsar(item);
        cargada();
    }

    private void elegir(int idSpinner, String texto) {
        Spinner spinner = usuario.vista(idSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches items with equals against the text. If nothing matches, the selection stays
            // as it was, and if several texts are equal, the last one wins.
            if (spinner.getItemAtPosition(i).equals(texto)) {
                spinner.setSelection(i);
            }
        }
        usuario.pasar(20);
    }

    private static String dia(int diasAtras) {
        // Uses the default time zone and the dd/MM/yyyy pattern, so it matches the text of the
        // date fields.
        return LocalDate.now().minusDays(diasAtras).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private String texto(int id) {
        return usuario.<TextView>vista(id).getText().toString();
    }

    /** Taps a date field and picks that day in the date picker it opens. */
    private DatePickerDialog fecha(int idCampo, int diasAtras) {
        usuario.pulsar(idCampo);
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate fecha = LocalDate.now().minusDays(diasAtras);
        // updateDate takes a zero-based month, hence getMonthValue() - 1.
        dialogo.updateDate(fecha.getYear(), fecha.getMonthValue() - 1, fecha.getDayOfMonth());
        // The positive button applies the picked day to the field.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        usuario.pasar(20);
        return dialogo;
    }

    /** The shown views with that id, in screen order. */
    private List<View> vistas(int id) {
        List<View> vistas = new ArrayList<>();
        // Starts from the current activity's decor view.
        vistas(usuario.actual().getWindow().getDecorView(), id, vistas);
        return vistas;
    }

    private static void vistas(View vista, int id, List<View> vistas) {
        // isShown needs the view and every ancestor to be visible, so views in hidden pages or
        // folded sections are skipped. The walk is depth-first, parent before children.
        if (vista.isShown() && vista.getId() == id) {
            vistas.add(vista);
        }
        // Children are still visited when the parent matched or is hidden.
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                vistas(((ViewGroup) vista).getChildAt(i), id, vistas);
            }
        }
    }

    @Test
    public void abreEnComprasConLasFechasDeHoy() {
        abrirServicios();
        cargada();
        // The progress view must be gone once the list is shown.
        assertFalse(usuario.vista(R.id.progresoLayout).isShown());
        assertEquals("Compras", servicios.getTitle().toString());
        assertEquals(dia(0), texto(R.id.desdeFechaEditText));
        assertEquals(dia(0), texto(R.id.hastaFechaEditText));
        // The drawer is unlocked after a successful load, unlike after the error in the retry
        // test.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, cajon().getDrawerLockMode(GravityCompat.END));
        // Today's purchases of both clients of the user, grouped by date in one card.
        assertTrue(usuario.textos(), usuario.textos().contains("FECHA\n" + dia(0) + "\n" + dia(0) + "\n638,70 €\nLotes\n6"));
    }

    @Test
    public void comprasAgrupaPorVariosConCabecerasPlegablesYFiltraPorLonjaEspecieYCliente() {
        abrirServicios();
        cargada();
        filtros();
        // Unticking date while it is the only grouping is refused, so it stays ticked.
        usuario.pulsar(R.id.fechaCheckBox);
        assertTrue("una agrupación siempre marcada", usuario.<CheckBox>vista(R.id.fechaCheckBox).isChecked());
        // Adding market grouping splits today into Coruña, 239,70 €, and Vigo, 399,00 €, which add
        // up to the 638,70 € of the single card.
        usuario.pulsar(R.id.lonjaCheckBox);
        filtros();
        String textos = usuario.textos();
        assertTrue(textos, textos.contains("Varios\n" + dia(0) + "\n" + dia(0) + "\nLonja da Coruña\n239,70 €"));
        assertTrue(textos, textos.contains("Lonja de Vigo\n399,00 €"));

        // Tapping the first shown fold control hides the Vigo amount.
        vistas(R.id.desplegableLayout).get(0).performClick();
        assertFalse(usuario.textos().contains("399,00 €"));

        filtros();
        elegir(R.id.lonjasSearchableSpinner, "Lonja de Vigo");
        // Choosing a market narrows the client spinner to two entries.
        assertEquals("los clientes de esa lonja", 2, usuario.<Spinner>vista(R.id.clientesSearchableSpinner).getCount());
        elegir(R.id.clientesSearchableSpinner, "Pescados Miño SL");
        elegir(R.id.especiesSearchableSpinner, "Sardina");
        filtros();
        textos = usuario.textos();
        assertTrue(textos, textos.contains("Varios\n" + dia(0) + "\nLonja de Vigo\nSardina\nPescados Miño SL\n"));
        // Vigo with that client and species totals 111,00 €, and Coruña's 239,70 € drops out.
        assertTrue(textos, textos.contains("Lonja de Vigo\n111,00 €"));
        assertFalse(textos, textos.contains("239,70"));
    }

    @Test
    public void lasFechasNoSeCruzanYUnRangoDaUnaTarjetaPorDiaDeLaMasReciente() {
        abrirServicios();
        cargada();
        filtros();
        // With "from" set 3 days back, the "to" picker's minimum is local midnight of that day, in
        // epoch milliseconds.
        fecha(R.id.desdeFechaEditText, 3);
        assertEquals("hasta no puede quedar antes de desde", LocalDate.now().minusDays(3).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli(), fecha(R.id.hastaFechaEditText, 2).getDatePicker().getMinDate());
        // Moving "from" to 1 day back, past "to" at 2 days back, drags "to" along.
        fecha(R.id.desdeFechaEditText, 1);
        assertEquals("desde después de hasta lleva hasta consigo", dia(1), texto(R.id.hastaFechaEditText));
        filtros();
        assertTrue(usuario.textos(), usuario.textos().contains("FECHA\n" + dia(1) + "\n" + dia(1) + "\n546,55 €"));

        filtros();
        // A two-day range gives one card per day, and its header spans the range.
        fecha(R.id.desdeFechaEditText, 2);
        filtros();
        String textos = usuario.textos();
        assertTrue(textos, textos.contains(dia(2) + " - " + dia(1) + "\n" + dia(1) + "\n546,55 €"));
        // Order is checked by text position: the later day's 546,55 € must come before the earlier
        // day's 109,38 €.
        assertTrue(textos, textos.indexOf("546,55 €") < textos.indexOf(dia(2) + "\n109,38 €"));
    }

    @Test
    public void cotizacionesDibujaElPrecioMedioPorDiaDeLasLonjasElegidasYMuestraElPuntoTocado() throws Exception {
        abrirServicios();
        cargada();
        // Quotations tab, then a range from six days back to today.
        pestana(R.id.infoCotizacionesItem);
        assertEquals("Cotizaciones", servicios.getTitle().toString());
        filtros();
        fecha(R.id.desdeFechaEditText, 6);
        filtros();
        assertTrue(usuario.textos(), usuario.textos().contains("Merluza\nLonja da Coruña\nLonja de Vigo\n"));
        // The chart is the first child of the first shown chart container.
        LineChart grafica = (LineChart) ((ViewGroup) vistas(R.id.graficaLayout).get(0)).getChildAt(0);
        // One data set per chosen market, with 3 and 4 daily points.
        assertEquals(2, grafica.getData().getDataSets().size());
        assertEquals(3, grafica.getData().getDataSets().get(0).getEntryCount());
        assertEquals(4, grafica.getData().getDataSets().get(1).getEntryCount());

        vistas(R.id.selectorImageView).get(0).performClick();
        usuario.pasar(20);
        ListView lonjas = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Unticking both markets: the second untick is refused with a toast and stays ticked, so
        // at least one market remains.
        lonjas.getChildAt(0).performClick();
        lonjas.getChildAt(1).performClick();
        assertEquals("Seleccione al menos una lonja", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) lonjas.getChildAt(1)).isChecked());
        // Dismissing the popup redraws the card with Vigo alone, which gives one data set.
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();
        usuario.pasar(20);
        assertTrue(usuario.textos(), usuario.textos().contains("Merluza\nLonja de Vigo\nPulpo\n"));
        grafica = (LineChart) ((ViewGroup) vistas(R.id.graficaLayout).get(0)).getChildAt(0);
        assertEquals(1, grafica.getData().getDataSets().size());

        // The latest and highest price of Vigo sits at the top right corner.
        grafica.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, grafica.getWidth(), 0, 0));
        Field marcador = LineChart.class.getDeclaredField("marker");
        marcador.setAccessible(true);
        assertEquals("7,20", ((TextView) ((MarkerView) marcador.get(grafica)).findViewById(R.id.valorTextView)).getText());
    }

    @Test
    public void cotizacionesCuentaDiasDeCalendarioAlCambiarLaHora() {
        abrirServicios();
        // Saved so that finally can restore it for the other tests.
        TimeZone zona = TimeZone.getDefault();
        // Madrid's 29/03/2026 has 23 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            List<ItemCotizaciones> precios = new ArrayList<>();
            for (String fecha : new String[] {"2026-03-28", "2026-03-29", "2026-03-30", "2026-03-31"}) {
                ItemCotizaciones precio = new ItemCotizaciones();
                precio.setFecha(fecha);
                precio.setPrecioAvg(6.5);
                precios.add(precio);
            }
            // Fills the activity's field directly with four consecutive days of one market and
            // species, all at 6.5.
            servicios.itemsCotizaciones = Map.of("Merluza", Map.of("Lonja de Vigo", precios));
            RecyclerView.Adapter adaptador = new ListaCotizacionesAdapter(servicios, "26/03/2026");
            RecyclerView.ViewHolder fila = adaptador.createViewHolder(new FrameLayout(servicios), 0);
            // Only row 0 is bound, by hand, with no RecyclerView involved.
            adaptador.bindViewHolder(fila, 0);

            LineChart grafica = (LineChart) ((ViewGroup) fila.itemView.findViewById(R.id.graficaLayout)).getChildAt(0);
            ILineDataSet linea = grafica.getData().getDataSets().get(0);
            List<String> dias = new ArrayList<>();
            for (int i = 0; i < linea.getEntryCount(); i++) {
                dias.add(grafica.getXAxis().getValueFormatter().getFormattedValue(linea.getEntryForIndex(i).getX()));
            }
            // Each point's x must map back to its own calendar day, with none repeated or skipped
            // around the short day.
            assertEquals(List.of("28/03/2026", "29/03/2026", "30/03/2026", "31/03/2026"), dias);
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void unaCabeceraDeComprasEnlazadaAntesQueLaDeArribaSeComparaConElla() {
        abrirServicios();
        cargada();
        // Two species of one market, kept sorted by the TreeMap, each with one purchase whose
        // amount, maximum and minimum are all 1.
        Map<String, List<ItemCompras>> especies = new TreeMap<>();
        for (String especie : new String[] {"Merluza", "Sardina"}) {
            ItemCompras compra = new ItemCompras();
            compra.setImporte(BigDecimal.ONE);
            compra.setPrecioMax(BigDecimal.ONE);
            compra.setPrecioMin(BigDecimal.ONE);
            especies.put(especie, List.of(compra));
        }
        servicios.itemsCompras = Map.of("Lonja de Vigo", especies);
        // A list that comes back scrolled binds its lower rows first.
        RecyclerView.Adapter adaptador = new ListaComprasAdapter(servicios, 1, 3);
        RecyclerView.ViewHolder fila = adaptador.createViewHolder(new FrameLayout(servicios), 0);
        adaptador.bindViewHolder(fila, 1);

        Spanned cabecera = (Spanned) ((TextView) fila.itemView.findViewById(R.id.cabeceraTextView)).getText();
        assertEquals("Lonja de Vigo - Sardina", cabecera.toString());
        // The first colour span must end after "Lonja de Vigo - ", which is 16 characters, because
        // row 0 above has the same market.
        assertEquals("la lonja de la fila de arriba en gris", "Lonja de Vigo - ".length(),
                cabecera.getSpanEnd(cabecera.getSpans(0, 1, ForegroundColorSpan.class)[0]));
    }

    @Test
    public void ventasCalculaImportePesoYPreciosPorEspecieYLonjaYSuDetalleVuelveDondeEstaba() {
        abrirServicios();
        cargada();
        // Sales tab, then a range from four days back.
        pestana(R.id.infoVentasItem);
        assertEquals("Ventas", servicios.getTitle().toString());
        filtros();
        fecha(R.id.desdeFechaEditText, 4);
        filtros();
        String textos = usuario.textos();
        assertTrue(textos, textos.contains("Lonja da Coruña\nMerluza\n453,75 €\n65,00 kg\n"));
        // For example, 1.066,75 € over 155,00 kg gives an average of 6,88 €/kg, one of the prices
        // checked next.
        assertTrue(textos, textos.contains("Lonja de Vigo\nMerluza\n1.066,75 €\n155,00 kg\n"));
        assertTrue(textos, textos.contains("6,60") && textos.contains("6,88") && textos.contains("7,20"));

        // Tapping the Coruña header folds it.
        usuario.pulsarTexto("Lonja da Coruña");
        assertFalse(usuario.textos().contains("453,75"));
        // The info icon opens Vigo's detail with weight, price and amount for each sale, for
        // example 45,00 × 6,95 = 312,75 and 50,00 × 6,60 = 330,00.
        vistas(R.id.informacionImageView).get(0).performClick();
        usuario.pasar(20);
        textos = usuario.textos();
        assertTrue(textos, textos.contains("Lonja de Vigo\nMerluza\n"));
        assertTrue(textos, textos.contains("45,00\n6,95\n312,75") && textos.contains("50,00\n6,60\n330,00"));
        assertFalse(textos, textos.contains("1.066,75"));
        // Bound again, as a refresh of the list does, the detail keeps one cell per sale.
        usuario.<RecyclerView>vista(R.id.listaVentasRecyclerView).getAdapter().notifyDataSetChanged();
        usuario.pasar(20);
        assertEquals(textos, usuario.textos());

        // The back icon returns to the list, where Vigo's 1.066,75 € shows again.
        vistas(R.id.volverImageView).get(0).performClick();
        usuario.pasar(20);
        textos = usuario.textos();
        assertTrue(textos, textos.contains("1.066,75 €"));
        assertFalse("la cabecera plegada sigue plegada", textos.contains("453,75"));

        filtros();
        // Filtering by the cephalopods group leaves only Coruña's octopus card.
        elegir(R.id.gruposBiologicosSearchableSpinner, "Cefalópodos");
        filtros();
        textos = usuario.textos();
        assertTrue(textos, textos.contains("Cefalópodos\nLonja da Coruña\nPulpo\n614,70 €"));
        assertFalse(textos, textos.contains("Merluza"));
    }

    @Test
    public void alGirarLaPantallaLaNuevaVuelveACargarLasCompras() {
        abrirServicios();
        cargada();
        Bundle estado = new Bundle();
        // Saves the state as a rotation would, then builds a second activity from that bundle.
        new Instrumentation().callActivityOnSaveInstanceState(servicios, estado);
        ServiciosActivity girada = Robolectric.buildActivity(ServiciosActivity.class).setup(estado).get();
        usuario.esperar(() -> girada.findViewById(R.id.fragmentoLayout).isShown());
        // One item: today's single date card.
        assertEquals(1, ((RecyclerView) girada.findViewById(R.id.listaComprasRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void errorConReintentoLosFiltrosTrasLaPrimeraRespuestaSinResultadosYSesionCaducada() {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        // With the server not responding, the first load shows the retry button and locks the
        // drawer closed.
        servidor.setRespondiendo(false);
        usuario.elegirEnMenu(R.id.itemServicios);
        servicios = usuario.hasta(ServiciosActivity.class);
        cargada();
        assertTrue(usuario.vista(R.id.reintentarButton).isShown());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, cajon().getDrawerLockMode(GravityCompat.END));
        // Once the server responds again, retry loads today's 638,70 € and unlocks the drawer.
        servidor.setRespondiendo(true);
        usuario.pulsar(R.id.reintentarButton);
        cargada();
        assertTrue(usuario.textos(), usuario.textos().contains("638,70 €"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, cajon().getDrawerLockMode(GravityCompat.END));

        filtros();
        elegir(R.id.lonjasSearchableSpinner, "Lonja de Vigo");
        elegir(R.id.especiesSearchableSpinner, "Pulpo");
        filtros();
        // Vigo with Pulpo has no purchases, so a no-results card appears under the filter labels.
        assertTrue(usuario.textos(), usuario.textos().contains("Lonja de Vigo\nPulpo\nNo hay resultados"));

        // With the tokens dropped, switching to sales sends the user to the splash screen.
        servidor.olvidarTokens();
        usuario.pulsar(R.id.infoVentasItem);
        usuario.hasta(SplashActivity.class);
    }

    @Test
    public void elClienteDeComprasSigueElegidoAlVolverDeCotizaciones() {
        abrirServicios();
        cargada();
        filtros();
        elegir(R.id.lonjasSearchableSpinner, "Lonja de Vigo");
        elegir(R.id.clientesSearchableSpinner, "Pescados Miño SL");
        filtros();
        // Visiting quotations and coming back must keep the chosen client, and opening and closing
        // the drawer reloads with it.
        pestana(R.id.infoCotizacionesItem);
        pestana(R.id.infoComprasItem);
        filtros();
        filtros();
        assertTrue(usuario.textos(), usuario.textos().contains("Lonja de Vigo\nPescados Miño SL\n"));
    }

    @Test
    public void cadaPestanaCargaConSusFiltrosYSeRecuerda() {
        abrirServicios();
        cargada();
        filtros();
        elegir(R.id.lonjasSearchableSpinner, "Lonja de Vigo");
        filtros();
        assertTrue(usuario.textos(), usuario.textos().contains("399,00 €"));

        pestana(R.id.infoVentasItem);
        assertTrue("ventas no lleva la lonja de compras", usuario.textos().contains("Lonja da Coruña"));
        pestana(R.id.infoComprasItem);
        // Back on purchases, the Vigo filter still applies, giving 399,00 €.
        assertTrue(usuario.textos(), usuario.textos().contains(dia(0) + "\nLonja de Vigo\n" + dia(0) + "\n399,00 €"));

        pestana(R.id.infoCotizacionesItem);
        // Leaving for sessions and returning reopens the last tab, quotations, with both markets
        // as before.
        usuario.elegirEnMenu(R.id.itemSesiones);
        usuario.hasta(SesionesActivity.class);
        usuario.elegirEnMenu(R.id.itemServicios);
        servicios = usuario.hasta(ServiciosActivity.class);
        cargada();
        assertEquals("Cotizaciones", servicios.getTitle().toString());
        assertTrue(usuario.textos(), usuario.textos().contains("Merluza\nLonja da Coruña\nLonja de Vigo\n"));
    }
}
