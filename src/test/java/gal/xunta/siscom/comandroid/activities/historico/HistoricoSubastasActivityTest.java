/*
 * Robolectric tests that drive the bid history screen through the Usuario rule: the comprador logs
 * in, opens the activity menu item and lands on HistoricoSubastasActivity, then each test pages,
 * filters, or opens the summary and detail dialogs and reads what the screen shows. The helpers
 * read the TableLayout row by row: child 0 is the header, a row with one child is a date row, and
 * any other row is a bid whose second child is its time. Results appear after the screen opens, so
 * the helpers wait on a condition, usually the time of the first bid row, before asserting
 * anything.
 */
package gal.xunta.siscom.comandroid.activities.historico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The comprador's 8 bids of the data, newest first: days back 1, 1, 2, 3, 3 | 5, 6, 8. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoSubastasActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    @Before
    public void entrar() throws Exception {
        usuario.entrar("comprador", "comprador1");
        usuario.hasta(SubastasTarjetasActivity.class);
        usuario.elegirEnMenu(R.id.itemActividad);
        usuario.hasta(HistoricoSubastasActivity.class);
        // Every test starts from the first page fully loaded; 04:25 is the newest bid, so it is
        // the first bid row.
        esperarFilas("04:25");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listaLasCincoPujasMasRecientesConUnaFilaPorFecha() {
        // Eight rows: three date rows and five bids, grouped as two on day 1, one on day 2 and two
        // on day 3, which is the part before the bar in the class comment.
        assertEquals(List.of(dia(1), "04:25", "04:10", dia(2), "04:05", dia(3), "05:40", "05:12"), filas());
        assertEquals("04:25 Sardina de cerco Casa: Lonja de Vigo Jurel 2,10 €\n(previa)", fila("04:25"));
        assertEquals("05:12 Merluza de arrastre Casa: Lonja de Vigo Merluza 11,00 €", fila("05:12"));
        int confirmada = usuario.actual().getColor(R.color.puja_confirmada);
        int retirada = usuario.actual().getColor(R.color.puja_retirada);
        assertEquals(confirmada, celda("04:25", 1).getCurrentTextColor());
        assertEquals(retirada, celda("04:05", 5).getCurrentTextColor());
        assertEquals(retirada, celda("05:40", 2).getCurrentTextColor());
        // At a phone's width the species keeps its word whole, on one line (text measured as drawn).
        assertEquals(1, celda("05:12", 4).getLineCount());
        // The page is full and more bids remain, so Siguiente shows, Anterior stays hidden and so
        // does the empty notice.
        assertTrue(usuario.vista(R.id.historicoSubastasSiguiente).isShown());
        assertFalse(usuario.vista(R.id.historicoSubastasAnterior).isShown());
        assertFalse(usuario.vista(R.id.historicoSubastasVacio).isShown());
    }

    @Test
    public void siguienteYAnteriorCambianDePaginaEnLaMismaPantalla() {
        // Keeping the instance lets the test prove that paging reloads in place rather than
        // opening a new screen.
        Activity historico = usuario.actual();
        usuario.pulsar(R.id.historicoSubastasSiguiente);
        esperarFilas("05:50");
        assertSame(historico, usuario.actual());
        // The last three bids (5, 6 and 8 days back) each get their own date row, and as the last
        // page it hides Siguiente.
        assertEquals(List.of(dia(5), "05:50", dia(6), "06:45", dia(8), "05:20"), filas());
        assertTrue(usuario.vista(R.id.historicoSubastasAnterior).isShown());
        assertFalse(usuario.vista(R.id.historicoSubastasSiguiente).isShown());

        usuario.pulsar(R.id.historicoSubastasAnterior);
        esperarFilas("04:25");
        // 8 is three date rows plus five bids, the same first page as before.
        assertEquals(8, filas().size());
        assertFalse(usuario.vista(R.id.historicoSubastasAnterior).isShown());
    }

    @Test
    public void elFiltroRecargaDesdeLaPrimeraPaginaConEstadoEspecieYFechas() {
        usuario.pulsar(R.id.historicoSubastasSiguiente);
        esperarFilas("05:50");
        // Filtering from page two checks the reload starts at page one. Here state index 1 with
        // dates from 6 to 2 days back keeps 05:12, 05:50 and 06:45, and leaves out 04:05 and
        // 05:40, the rows shown in the retirada color above.
        filtrar(1, "", 6, 2);
        esperarFilas("05:12");
        assertEquals(List.of(dia(3), "05:12", dia(5), "05:50", dia(6), "06:45"), filas());
        assertFalse(usuario.vista(R.id.historicoSubastasAnterior).isShown());
        assertFalse(usuario.vista(R.id.historicoSubastasSiguiente).isShown());

        // The state goes back to index 0 and the dates stay empty, so only the species narrows the
        // list.
        filtrar(0, "pulpo", null, null);
        esperarFilas("05:40");
        assertEquals(List.of(dia(3), "05:40", dia(5), "05:50"), filas());

        // With no match the empty notice replaces the table, which becomes hidden.
        filtrar(0, "bacalao", null, null);
        usuario.esperar(() -> usuario.vista(R.id.historicoSubastasVacio).isShown());
        assertFalse(usuario.vista(R.id.historicoSubastasTabla).isShown());
    }

    @Test
    public void elResumenCuentaTodasLasPujasDelFiltroSinPaginar() {
        // 8 is every bid of the data even though the page lists five, so the summary covers the
        // whole filter and not the page.
        assertEquals("8 5 1 5 12 223,00", resumen());

        filtrar(4, "", null, null);
        esperarFilas("05:40");
        assertEquals("2 0 0 2 0 0,00", resumen());
    }

    @Test
    public void pulsarUnaFilaMuestraElDetalleDelTurno() {
        usuario.pulsarTexto("05:12");
        Dialog detalle = ShadowDialog.getLatestDialog();
        TextView especie = detalle.findViewById(R.id.detalleTurnoEspecie);
        usuario.esperar(() -> especie.getText().toString().equals("Merluza"));
        // The expected string follows the order of the ids passed to textos, joined by single
        // spaces.
        assertEquals(dia(3) + " 05:12 Arrastre T1 VI-5-1234 12,00 €/kg 11,00 €/kg 60,00 kg / 3 cajas Sí No",
                textos(detalle, R.id.detalleTurnoFecha, R.id.detalleTurnoHora, R.id.detalleTurnoArteCaptura,
                        R.id.detalleTurnoCodigo, R.id.detalleTurnoMatricula, R.id.detalleTurnoPrecioSalida,
                        R.id.detalleTurnoPrecioPujado, R.id.detalleTurnoCantidadAsignada,
                        R.id.detalleTurnoConfirmada, R.id.detalleTurnoPrevia));
    }

    @Test
    public void trasBorrarUnaFechaLaSiguienteElegidaSeEscribe() {
        // Clears the start date through the picker's negative button, then picks one again to
        // check the new choice is still written into the field.
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionFiltrarPujas);
        Dialog filtro = ShadowDialog.getLatestDialog();
        filtro.findViewById(R.id.filtroHistoricoFechaInicial).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        usuario.pasar(20);
        elegirFecha(filtro, R.id.filtroHistoricoFechaInicial, 6);
        // The field uses d/M/yyyy with no zero padding, unlike the dd/MM/yyyy of the date rows
        // built by dia.
        assertEquals(LocalDate.now().minusDays(6).format(DateTimeFormatter.ofPattern("d/M/yyyy")),
                ((TextView) filtro.findViewById(R.id.filtroHistoricoFechaInicial)).getText().toString());
    }

    // ---- helpers ----

    private static String dia(int diasAtras) {
        // Zero-padded day and month, matching the text of the table's date rows.
        return LocalDate.now().minusDays(diasAtras).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** The first text of each row under the header: a date row's date or a bid row's time. */
    private List<String> filas() {
        TableLayout tabla = usuario.vista(R.id.historicoSubastasTabla);
        List<String> filas = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < tabla.getChildCount(); i++) {
            TableRow fila = (TableRow) tabla.getChildAt(i);
            filas.add(((TextView) fila.getChildAt(fila.getChildCount() == 1 ? 0 : 1)).getText().toString());
        }
        return filas;
    }

    private void esperarFilas(String primeraHora) {
        // Index 1 is checked because index 0 is always the date row of the newest day; requiring
        // more than one row avoids reading before any bid exists.
        usuario.esperar(() -> usuario.vista(R.id.historicoSubastasTabla).isShown() && filas().size() > 1
                && filas().get(1).equals(primeraHora));
    }

    private TextView celda(String hora, int columna) {
        TableLayout tabla = usuario.vista(R.id.historicoSubastasTabla);
        // Returns the first bid row whose time matches, so two bids with the same time would
        // resolve to the upper one.
        for (int i = 1; i < tabla.getChildCount(); i++) {
            TableRow fila = (TableRow) tabla.getChildAt(i);
            if (fila.getChildCount() > 1 && ((TextView) fila.getChildAt(1)).getText().toString().equals(hora)) {
                return (TextView) fila.getChildAt(columna);
            }
        }
        // The message lists the rows that were found, to show what the table held when the lookup
        // failed.
        throw new AssertionError("Sin fila " + hora + ": " + filas());
    }

    private String fila(String hora) {
        List<String> textos = new ArrayList<>();
        // Columns 1 to 5 make up the visible bid, and a cell's own line break, such as before
        // "(previa)", is kept inside the joined text.
        for (int columna = 1; columna <= 5; columna++) {
            textos.add(celda(hora, columna).getText().toString());
        }
        return String.join(" ", textos);
    }

    private static String textos(Dialog dialogo, int... ids) {
        List<String> textos = new ArrayList<>();
        for (int id : ids) {
            // Every id passed in must belong to a TextView in that dialog, or the cast fails.
            textos.add(((TextView) dialogo.findViewById(id)).getText().toString());
        }
        return String.join(" ", textos);
    }

    /** Fills the filter dialog from the menu; dates are picked days back from today, null leaves them empty. */
    private void filtrar(int estado, String especie, Integer diasInicio, Integer diasFin) {
        // A new filter dialog is opened from the menu on each call, and every field is set again
        // except the dates, which are set only when given.
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionFiltrarPujas);
        Dialog filtro = ShadowDialog.getLatestDialog();
        ((Spinner) filtro.findViewById(R.id.filtroHistoricoEstadoValor)).setSelection(estado);
        ((TextView) filtro.findViewById(R.id.filtroHistoricoEspecieValor)).setText(especie);
        elegirFecha(filtro, R.id.filtroHistoricoFechaInicial, diasInicio);
        elegirFecha(filtro, R.id.filtroHistoricoFechaFinal, diasFin);
        filtro.findViewById(R.id.filtroHistoricoAceptar).performClick();
        usuario.pasar(20);
    }

    private void elegirFecha(Dialog filtro, int campo, Integer diasAtras) {
        if (diasAtras != null) {
            filtro.findViewById(campo).performClick();
            DatePickerDialog selector = (DatePickerDialog) ShadowDialog.getLatestDialog();
            LocalDate fecha = LocalDate.now().minusDays(diasAtras);
            // DatePickerDialog counts months from 0 while LocalDate counts them from 1, hence the
            // minus one.
            selector.updateDate(fecha.getYear(), fecha.getMonthValue() - 1, fecha.getDayOfMonth());
            // Only the positive button writes the picked date into the filter field.
            selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            usuario.pasar(20);
        }
    }

    /** The summary dialog from the menu: realizadas, confirmadas, retiradas, especies, lotes and peso. */
    private String resumen() {
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionVerResumen);
        Dialog resumen = ShadowDialog.getLatestDialog();
        TextView peso = resumen.findViewById(R.id.resumenPujasPesoValor);
        // The peso field is used as the sign that the summary has finished loading before its
        // values are read.
        usuario.esperar(() -> peso.getText().length() > 0);
        String textos = textos(resumen, R.id.resumenPujasRealizadasValor, R.id.resumenPujasConfirmadasValor,
                R.id.resumenPujasRetiradasValor, R.id.resumenPujasEspeciesValor, R.id.resumenPujasLotesValor,
                R.id.resumenPujasPesoValor);
        // Closing the summary keeps it from staying open over the list when a test goes on to
        // filter, as the second half of the summary test does.
        resumen.dismiss();
        return textos;
    }
}
