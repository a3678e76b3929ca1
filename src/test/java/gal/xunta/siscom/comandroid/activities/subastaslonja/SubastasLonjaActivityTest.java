/*
 * Tests the building's auctions screen, opened by abrir() on top of the sessions screen after
 * logging in. abrir() first checks that the activity resolves from the app's package. A remote
 * user ("nuevo") sees every building's sessions in the non-presential table. A presential user,
 * with Bluetooth on and the gateway URL pointed at the test server, sees their own building's
 * sessions in a separate table. The last test empties both lists through the auctioneer, then
 * checks that a pull after an auction returns removes the empty notice.
 */
package gal.xunta.siscom.comandroid.activities.subastaslonja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TableLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.detallesubasta.DetalleSubastaActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class SubastasLonjaActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();
    private final ServidorSubastas servidor = ServidorSubastas.arrancar();

    private SubastasLonjaActivity abrir() {
        Intent intent = new Intent(usuario.actual(), SubastasLonjaActivity.class);
        // A null resolution would mean the activity cannot be started from this package, so the
        // test fails before opening it.
        assertNotNull(usuario.actual().getPackageManager().resolveActivity(intent, 0));
        usuario.abrir(intent);
        return usuario.hasta(SubastasLonjaActivity.class);
    }

    @Test
    public void remotoListaLasSesionesDeTodasLasLonjasYAbreSuDetalle() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        abrir();
        TableLayout otras = usuario.vista(R.id.subastasLonxaTablaNoPresenciales);
        usuario.esperar(otras::isShown);
        // Six children in the table for the other buildings, while the own-building table stays
        // hidden for a remote user.
        assertEquals(6, otras.getChildCount());
        assertFalse(usuario.vista(R.id.subastasLonxaTabla).isShown());
        // The text on screen must show the table title followed directly by the first session and
        // its building.
        assertTrue(usuario.textos().contains(usuario.actual().getString(R.string.subastaslonxa_titulo_no_presenciales)
                + "\n05:00 Subasta de madrugada\nLonja de Vigo\n"));

        usuario.pulsarTexto("05:30 Subasta de madrugada");
        usuario.hasta(DetalleSesionActivity.class);
        usuario.esperar(() -> usuario.textos().contains("05:30 Pulpo de nasa"));
    }

    @Test
    public void presencialSeparaLasSesionesDeSuLonjaDeLasDeLasOtras() {
        // Bluetooth on and the gateway URL set to the server are both set before logging in as
        // "presencial", the setup under which the own-building table is filled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        servidor.setUrlPasarela(servidor.getUrlBase());
        usuario.entrar("presencial", "presencial1");
        usuario.hasta(SesionesActivity.class);
        abrir();
        TableLayout propias = usuario.vista(R.id.subastasLonxaTabla);
        TableLayout otras = usuario.vista(R.id.subastasLonxaTablaNoPresenciales);
        usuario.esperar(() -> propias.isShown() && otras.isShown());
        assertEquals(usuario.actual().getString(R.string.subastaslonxa_titulo) + " " + ClienteAndroid.getEdificioNombre(),
                this.<TextView>vista(R.id.subastasLonxaNomeLonxa).getText().toString());
        // Four children in the own-building table and three in the other, matching the three Vigo
        // and two Coruña sessions checked below.
        assertEquals(4, propias.getChildCount());
        assertEquals(3, otras.getChildCount());
        assertTrue(usuario.textos().contains("05:00 Subasta de madrugada\n17:00 Subasta de tarde\n04:00 Subasta de bajura\n"));
        assertTrue(usuario.textos().contains("05:30 Subasta de madrugada\nLonja da Coruña\n16:30 Subasta de tarde\nLonja da Coruña\n"));

        // In its own building a presential auction opens its detail.
        usuario.pulsarTexto("17:00 Subasta de tarde");
        usuario.hasta(DetalleSesionActivity.class);
        usuario.esperar(() -> usuario.textos().contains("Marisco en sala"));
        usuario.pulsarTexto("Marisco en sala");
        usuario.hasta(DetalleSubastaActivity.class);
    }

    @Test
    public void alDeslizarConSesionesNuevasSeVaElAvisoDeVacio() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown());
        // Every auction moves to a session that does not exist: no session is left to list.
        for (long[] sesionYSubasta : new long[][] {{11, 101}, {11, 102}, {12, 103}, {13, 104}, {21, 201}, {22, 202}}) {
            servidor.getSubastador().cambiarSesion(sesionYSubasta[0], sesionYSubasta[1], false, 99);
        }
        usuario.esperar(() -> usuario.vista(R.id.subastasRemnotasMensajeVacio).isShown());
        usuario.pasar(1000); // the reloads queued by the other notices end before the next screen
        abrir();
        // The building screen opened on the emptied data shows its own empty notice for the other
        // buildings.
        usuario.esperar(() -> usuario.vista(R.id.subastasOtrasLonjasVacio).isShown());

        // An auction comes back to session 11: a pull lists it, and the empty message goes.
        servidor.getSubastador().cambiarSesion(99, 101, false, 11);
        usuario.deslizar(R.id.pullToRefreshLayout);
        TableLayout otras = usuario.vista(R.id.subastasLonxaTablaNoPresenciales);
        // Two children and a shown table mean session 11 is listed again.
        usuario.esperar(() -> otras.isShown() && otras.getChildCount() == 2);
        assertFalse(usuario.vista(R.id.subastasOtrasLonjasVacio).isShown());
    }

    /**
     * Lets callers state the view type, as in this.<TextView>vista(...), with no cast.
     */
    private <T extends android.view.View> T vista(int id) {
        return usuario.vista(id);
    }
}
