/*
 * Tests the auction search started from the sessions screen's menu. dialogo() logs in, opens the
 * search dialog and waits until its building spinner has an adapter. buscar() then fills the
 * building position, species and zone fields, accepts, checks that the dialog closed and returns
 * the results activity. The first test follows the search values into the intent extras, the
 * results table and a session's detail. The second test checks the notice shown when nothing
 * matches.
 */
package gal.xunta.siscom.comandroid.activities.subastasbuscadas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.v2.entities.Edificio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubastasBuscadasActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();

    /** From the sessions screen's menu: the search dialog, with its spinner of buildings filled. */
    private AlertDialog dialogo() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown());
        shadowOf(usuario.actual()).clickMenuItem(R.id.accionBuscarSubastas);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner lonjas = dialogo.findViewById(R.id.dialogobuscarsubastas_lonxa_valor);
        // The spinner's adapter arrives later than the dialog; waiting for it gives buscar's
        // setSelection items to pick from.
        usuario.esperar(() -> lonjas.getAdapter() != null);
        return dialogo;
    }

    private SubastasBuscadasActivity buscar(AlertDialog dialogo, int lonja, String especie, String arte) {
        // lonja is a spinner position, not a building code: position 0 is the "all" entry, and
        // position 2 carries code "2" in the first test.
        this.<Spinner>enDialogo(dialogo, R.id.dialogobuscarsubastas_lonxa_valor).setSelection(lonja);
        this.<TextView>enDialogo(dialogo, R.id.dialogobuscarsubastas_especie_valor).setText(especie);
        // The zone field receives the arte argument; it reaches the results activity as the
        // "arteCaptura" extra.
        this.<TextView>enDialogo(dialogo, R.id.dialogobuscarsubastas_zona_valor).setText(arte);
        enDialogo(dialogo, R.id.dialogobuscarsubastas_aceptar).performClick();
        // A short time advance lets the click be handled before the dialog is checked as
        // dismissed.
        usuario.pasar(20);
        assertFalse(dialogo.isShowing());
        return usuario.hasta(SubastasBuscadasActivity.class);
    }

    /**
     * The type argument, given at the call, lets callers get a Spinner or TextView without a cast.
     */
    private <T extends android.view.View> T enDialogo(AlertDialog dialogo, int id) {
        return dialogo.findViewById(id);
    }

    @Test
    public void buscaPorLonjaYEspecieYAbreLaSesion() {
        AlertDialog dialogo = dialogo();
        Spinner lonjas = enDialogo(dialogo, R.id.dialogobuscarsubastas_lonxa_valor);
        // Three items: the "all" entry plus two buildings.
        assertEquals(3, lonjas.getAdapter().getCount());
        assertEquals(usuario.actual().getString(R.string.dialogobuscarsubastas_todas), lonjas.getAdapter().getItem(0).toString());
        assertEquals("2", ((Edificio) lonjas.getAdapter().getItem(2)).getCodigo());

        SubastasBuscadasActivity buscadas = buscar(dialogo, 2, "pulpo", "nasa");
        assertEquals("2", buscadas.getIntent().getStringExtra("codigoEdificio"));
        assertEquals("pulpo", buscadas.getIntent().getStringExtra("especie"));
        assertEquals("nasa", buscadas.getIntent().getStringExtra("arteCaptura"));
        usuario.esperar(() -> usuario.vista(R.id.subastasBuscadasTabla).isShown());
        TableLayout tabla = usuario.vista(R.id.subastasBuscadasTabla);
        assertEquals(2, tabla.getChildCount());
        // Passing textos() as the message prints every text on screen if the expected session is
        // missing.
        assertTrue(usuario.textos(), usuario.textos().contains("05:30 Subasta de madrugada\nLonja da Coruña"));

        usuario.pulsarTexto("Subasta de madrugada");
        usuario.hasta(DetalleSesionActivity.class);
        usuario.esperar(() -> usuario.textos().contains("05:30 Pulpo de nasa"));
    }

    @Test
    public void sinCoincidenciasMuestraElAviso() {
        // Position 0 searches every building with an empty species; "palangre" matches no auction.
        buscar(dialogo(), 0, "", "palangre");
        usuario.esperar(() -> usuario.vista(R.id.historicoSubastasVacio).isShown());
        assertFalse(usuario.vista(R.id.subastasBuscadasTabla).isShown());
    }
}
