/*
 * Tests the auction detail screen reached from a session: its header texts, the table of turns and
 * the lots dialog of a turn. Each test logs in first in the @Before method. abrirSubasta then taps
 * the session by its time and the auction by its name, and turno flattens a turn row into one
 * string that can be compared. The second test also opens a finished auction by Intent, using an
 * auction object fetched directly from ClienteAndroid's service.
 */
package gal.xunta.siscom.comandroid.activities.detallesubasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetalleSubastaActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    /**
     * Runs before each test, so every test starts on the sessions screen with its table shown.
     */
    @Before
    public void servidor() throws Exception {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown());
    }

    /** From the sessions: the session of that time, then the auction by its name; waits for its turns. */
    private TableLayout abrirSubasta(String hora, String subasta) {
        usuario.pulsarTexto(hora + "\n");
        usuario.hasta(DetalleSesionActivity.class);
        usuario.esperar(() -> usuario.textos().contains(subasta));
        usuario.pulsarTexto(subasta);
        usuario.hasta(DetalleSubastaActivity.class);
        TableLayout turnos = usuario.vista(R.id.detalleSubastaTabla);
        // Row 0 is the header, so more than 1 child means at least one turn has loaded.
        usuario.esperar(() -> turnos.getChildCount() > 1);
        return turnos;
    }

    /** Turn row i (0 is the header): species, quantity and whether "ver lotes" is on. */
    private static String turno(TableLayout turnos, int i) {
        TableRow fila = (TableRow) turnos.getChildAt(i);
        // A row with 60,00 kg in 3 boxes and lots enabled reads "Merluza\n(Gran Sol) | 60,00 kg /
        // 3 cajas | lotes"; when its lots button is disabled the last part is absent.
        return ((TextView) fila.getChildAt(0)).getText() + " | " + ((TextView) fila.findViewById(R.id.cantidad)).getText()
                + (fila.findViewById(R.id.botonVerLotes).isEnabled() ? " | lotes" : "");
    }

    @Test
    public void muestraLaSubastaSusTurnosYLosLotesDeUnTurno() {
        TableLayout turnos = abrirSubasta("05:00", "Merluza de arrastre");
        assertTrue(usuario.textos(), usuario.textos().contains("Lonja de Vigo\nSubastador\nXosé Pereira\n"
                + usuario.actual().getString(R.string.comun_casa, "Lonja de Vigo") + "\nTipo de subasta\nNo presencial\n"));
        // Header plus two turns.
        assertEquals(3, turnos.getChildCount());
        assertEquals("Merluza\n(Gran Sol) | 60,00 kg / 3 cajas | lotes", turno(turnos, 1));
        assertEquals("Merluza\n(Gran Sol) | 50,00 kg / 2 cajas | lotes", turno(turnos, 2));

        // Lots of the second turn.
        turnos.getChildAt(2).findViewById(R.id.botonVerLotes).performClick();
        TableLayout lotes = ShadowDialog.getLatestDialog().findViewById(R.id.lotes);
        // Header plus one lot.
        assertEquals(2, lotes.getChildCount());
        TableRow lote = (TableRow) lotes.getChildAt(1);
        assertEquals("Merluza\n(Gran Sol - P-22) | 19 uds / 25,00 kg\n" + usuario.actual().getString(R.string.dialogo_lotes_tamano) + " 2",
                ((TextView) lote.findViewById(R.id.especie)).getText() + " | " + ((TextView) lote.findViewById(R.id.cantidad)).getText());

        // The bar's arrow goes back, as the back key does.
        ShadowDialog.getLatestDialog().dismiss();
        usuario.pulsarInicio();
        assertTrue(usuario.actual().isFinishing());
    }

    @Test
    public void porBarcoMuestraElBarcoYUnTurnoSinCantidadTieneLosLotesApagados() throws Exception {
        TableLayout turnos = abrirSubasta("16:30", "Rape por barco");
        // An auction by boat shows the boat heading where the species usually goes.
        assertEquals(usuario.actual().getString(R.string.detallesubasta_tabla_barco),
                this.<TextView>vista(R.id.detalleSubastaTablaEspecie).getText().toString());
        assertEquals("Rape\n(Punta Insua) | 41,00 kg / 2 cajas | lotes", turno(turnos, 1));

        // The finished auction 104, as the app reads it, opened with its Intent: its turns have nothing left.
        ConsultaSubasta consulta = new ConsultaSubasta();
        consulta.setUsuario("nuevo");
        consulta.setContrasena(ClienteAndroid.getTokenAutenticacion());
        // The first auction of session 13 is the finished one.
        consulta.setSesionId(13L);
        Subasta terminada = ClienteAndroid.getServicio().obtenerSubastasDeSesion(consulta).get(0);
        // Opened straight from the current activity, without going through the session detail.
        usuario.abrir(new Intent(usuario.actual(), DetalleSubastaActivity.class).putExtra("subasta", terminada));
        TableLayout sinCantidad = usuario.vista(R.id.detalleSubastaTabla);
        usuario.esperar(() -> sinCantidad.getChildCount() > 1);
        // Zero quantity and no "| lotes" suffix, so the lots button is disabled for this turn.
        assertEquals("Sardina\n(Costa da Morte) | 0,00 kg / 0 cajas", turno(sinCantidad, 1));
    }

    /**
     * Typed shortcut to usuario.vista for this class's own assertions.
     */
    private <T extends android.view.View> T vista(int id) {
        return usuario.vista(id);
    }
}
