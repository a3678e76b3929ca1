/*
 * Robolectric tests of the remote sessions screen, driven through the Usuario rule with a
 * ServidorSubastas started for each test instance. sesiones() logs in as "nuevo", reaches
 * SesionesActivity and returns the sessions table once it is shown. fila() flattens one table row
 * into a single string: the state read from the colour bar, an optional enrolment mark, the
 * "time\nname" text and the building. This lets each assertion compare one string. The second test
 * changes auctions through the server's auctioneer while the screen is open, then waits for the
 * table to follow.
 */
package gal.xunta.siscom.comandroid.activities.sesiones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSubastas;

@RunWith(RobolectricTestRunner.class)
public class SesionesActivityTest {

    @Rule
    public final Usuario usuario = new Usuario();
    /**
     * The tests reach the auctioneer through this server to close auctions or move them between
     * sessions while the list is on screen.
     */
    private final ServidorSubastas servidor = ServidorSubastas.arrancar();

    private TableLayout sesiones() {
        usuario.entrar("nuevo", "nuevo1");
        usuario.hasta(SesionesActivity.class);
        // Waiting until the table is shown before returning lets callers read its rows straight
        // away.
        usuario.esperar(() -> usuario.vista(R.id.subastasRemotasTabla).isShown());
        return usuario.vista(R.id.subastasRemotasTabla);
    }

    /** Row i of the table (0 is the header): colour bar, lock, "time\nname", lonja. */
    public static String fila(TableLayout tabla, int i) {
        TableRow fila = (TableRow) tabla.getChildAt(i);
        LinearLayout adicional = (LinearLayout) fila.getChildAt(1);
        // The first child's background must be a ColorDrawable, or the cast throws.
        int color = ((ColorDrawable) fila.getChildAt(0).getBackground()).getColor();
        // A colour matching none of the three state colours gives "?", so an assertion fails with
        // a readable value instead of an exception.
        String estado = color == tabla.getResources().getColor(R.color.subasta_encurso) ? "en curso"
                : color == tabla.getResources().getColor(R.color.subasta_noiniciada) ? "no iniciada"
                : color == tabla.getResources().getColor(R.color.subasta_terminada) ? "terminada" : "?";
        // The lock is the first child of the LinearLayout and only adds " inscrito" when visible.
        // For example, row 1 here gives "en curso | 05:00\nSubasta de madrugada | Lonja de Vigo"
        // with no mark.
        return estado + (adicional.getChildAt(0).getVisibility() == View.VISIBLE ? " inscrito" : "") + " | "
                + ((TextView) adicional.getChildAt(1)).getText() + " | " + ((TextView) fila.getChildAt(2)).getText();
    }

    @Test
    public void listaUnaFilaPorSesionYAbreSuDetalle() {
        TableLayout tabla = sesiones();
        // Six children are the header row plus five session rows; only rows 1 to 4 are checked by
        // text.
        assertEquals(6, tabla.getChildCount());
        assertEquals("en curso | 05:00\nSubasta de madrugada | Lonja de Vigo", fila(tabla, 1));
        assertEquals("no iniciada | 17:00\nSubasta de tarde | Lonja de Vigo", fila(tabla, 2));
        assertEquals("terminada | 04:00\nSubasta de bajura | Lonja de Vigo", fila(tabla, 3));
        assertEquals("en curso | 05:30\nSubasta de madrugada | Lonja da Coruña", fila(tabla, 4));
        // While there are rows, the empty-list message must stay hidden.
        assertFalse(usuario.vista(R.id.subastasRemnotasMensajeVacio).isShown());

        usuario.pulsarTexto("Subasta de bajura");
        DetalleSesionActivity detalle = usuario.hasta(DetalleSesionActivity.class);
        assertEquals("Subasta de bajura", detalle.getTitle());
        usuario.esperar(() -> usuario.textos().contains("04:00 Sardina de cerco"));
    }

    @Test
    public void seRecargaAlDeslizarYConCadaAvisoDeSesion() {
        TableLayout tabla = sesiones();
        // The auctioneer closes the only auction of session 12: a pull shows it finished.
        servidor.getSubastador().cerrarSubasta(103);
        // Half a second after the close, row 2 still reads "no iniciada", so closing alone does
        // not reload the list; only the pull below brings "terminada".
        usuario.pasar(500);
        assertEquals("no iniciada | 17:00\nSubasta de tarde | Lonja de Vigo", fila(tabla, 2));
        usuario.deslizar(R.id.pullToRefreshLayout);
        usuario.esperar(() -> fila(tabla, 2).startsWith("terminada"));

        // A notice on "s13" moves its auction to session 12: the list reloads without session 13.
        servidor.getSubastador().cambiarSesion(13, 104, false, 12);
        // Five children means the header plus four rows once session 13 has no auction left.
        usuario.esperar(() -> tabla.getChildCount() == 5);
        assertFalse(usuario.textos().contains("Subasta de bajura"));

        // With no session left the table gives way to the empty message.
        for (long[] sesionYSubasta : new long[][] {{11, 101}, {11, 102}, {12, 103}, {12, 104}, {21, 201}, {22, 202}}) {
            servidor.getSubastador().cambiarSesion(sesionYSubasta[0], sesionYSubasta[1], false, 99);
        }
        usuario.esperar(() -> usuario.vista(R.id.subastasRemnotasMensajeVacio).isShown());
        // Once the empty message shows, the table itself must be hidden.
        assertFalse(tabla.isShown());
        usuario.pasar(1000); // the reloads queued by the other notices end before the logout

    }
}
