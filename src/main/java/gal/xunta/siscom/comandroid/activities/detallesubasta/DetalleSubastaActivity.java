/*
 * Shows the details of one auction passed in the launching intent. onCreate reads the `Subasta`
 * extra and binds the views, and onStart fills them every time the activity becomes visible. When
 * the auction is already in the MQTT pool, onStart closes the screen. Otherwise it fills the text
 * fields and, unless the lot mode is "3", starts a background task that fetches the auction's
 * turns. The task hands the turns back on the UI thread, where the table rows are rebuilt and each
 * row's button opens the lots dialog for that turn.
 */
package gal.xunta.siscom.comandroid.activities.detallesubasta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.detallesubasta.util.EspecieLoteToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.TipoSubastaToString;
import gal.xunta.siscom.comandroid.activities.lotes.DialogoListaLotes;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

public class DetalleSubastaActivity extends ActividadConMenu {
    /**
     * Holds the activity itself so the background task can build an intent and cast it to
     * `Activity` when reporting a service error.
     */
    private Context context = this;
    private Subasta subasta = null;

    // Más detalles de la subasta
    private TextView detalleSubastaLonja = null;
    private TextView detalleSubastaSubastador = null;
    private TextView detalleSubastaTipo = null;

    // Especie-lote
    private TextView detalleSubastaEspecieLote = null;

    // Tabla de los turnos
    private TextView detalleSubastaTablaEspecie = null;
    private TableLayout detalleSubastaTabla = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mostrar el botón de back en el action bar
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setLogo(R.drawable.arrow_back);
        // Obtener la información de la subasta
        subasta = (Subasta) getIntent().getSerializableExtra("subasta");
        if (subasta != null) {
            setTitle(subasta.getDescripcionSubasta());
        }

        setContentView(R.layout.activity_detallesubasta);
        // Asignación de referencias a los elementos de la vista
        detalleSubastaLonja = findViewById(R.id.detalleSubastaLonja);
        detalleSubastaSubastador = findViewById(R.id.detalleSubastaSubastador);
        detalleSubastaTipo = findViewById(R.id.detalleSubastaTipo);
        detalleSubastaEspecieLote = findViewById(R.id.detalleSubastaEspecieLote);
        detalleSubastaTablaEspecie = findViewById(R.id.detalleSubastaTablaEspecie);
        detalleSubastaTabla = findViewById(R.id.detalleSubastaTabla);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bloquear la posición del navigation drawer
        // Bloquear el slide del menú lateral (1 = cerrado y bloqueado)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Cerrar la activity si la subasta ya está en el pool MQTT
        if (MQTTSubastaPool.obtener(
                subasta.getId()) != null) {
            finish();
        } else {
            // Mostrar en pantalla los datos de la subasta
            if (!subasta.getEspecieLote().equals("3")) {
                // Lanzar un asynctask para obtener los turnos de la subasta
                new ObtenerTurnosAsyncTask().execute(subasta.getId());
            } else {
                ViewUtils.ocultar(detalleSubastaTabla);
            }

            detalleSubastaLonja.setText(subasta.getDenominacionEdificio());
            // The auctioneer name goes on the first line, and the auction house goes on a second
            // line through the `comun_casa` format string.
            detalleSubastaSubastador.setText(subasta.getSubastador() + "\n" + getResources().getString(R.string.comun_casa, subasta.getLonjaCasaSubastas()));
            detalleSubastaTipo.setText(TipoSubastaToString.toString(subasta.getTipoSubasta()));
            detalleSubastaEspecieLote.setText(EspecieLoteToString.toString(subasta.getEspecieLote()));
            // In lot mode "2" (labelled as by boat) the table header is switched to the boat text,
            // matching the boat name that rows show in that mode.
            if (subasta.getEspecieLote().equals("2")) {
                detalleSubastaTablaEspecie.setText(R.string.detallesubasta_tabla_barco);
            }
        }
    }

    /**
     * Listener del ítem seleccionado del action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button has an action, but true is returned for every item, so every
        // selection counts as handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Tarea en segundo plano que obtiene los turnos de la subasta
     */
    private class ObtenerTurnosAsyncTask extends AsyncTask<Long, List<TurnoSubasta>, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            try {
                List<TurnoSubasta> turnos = ClienteAndroid.getServicio()
                        .detalleSubasta(usuario, ClienteAndroid.getTokenAutenticacion(), params[0]);
                // A null list cancels the task, so nothing is published and any rows already in
                // the table stay as they are.
                if (turnos == null) {
                    cancel(true);
                } else {
                    publishProgress(turnos);
                }
            } catch (CompradorServiceException e) {
                // On a service error, the message is passed to `ClienteAndroid.publicarMensaje`
                // together with an intent for the sessions screen that opens without animation.
                Intent i = new Intent(context, SesionesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ClienteAndroid.publicarMensaje((Activity) context, e.getMensaje(), i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(List<TurnoSubasta>... values) {
            if (values[0] != null) {
                // Child 0 is kept and every later row is removed so that rows are not duplicated
                // when onStart runs again. For example, 5 children gives `removeViews(1, 4)`,
                // which leaves only index 0.
                if (detalleSubastaTabla.getChildCount() > 1) {
                    detalleSubastaTabla.removeViews(1, detalleSubastaTabla.getChildCount() - 1);
                }
                for (TurnoSubasta turno : values[0]) {
                    anadirTurnoATabla(turno);
                }
            }
        }
    }

    /**
     * Inflates one table row for a turn, fills its species and quantity cells in the
     * finished-auction colour, and wires its button to the lots dialog.
     */
    private void anadirTurnoATabla(final TurnoSubasta turno) {
        int color = getResources().getColor(R.color.subasta_terminada);
        TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.columna_detallesubasta, null);
        TextView nombreEspecieTextView = (TextView) tableRow.getChildAt(0);
        TextView cantidadTextView = tableRow.findViewById(R.id.cantidad);
        Button verLotesButton = tableRow.findViewById(R.id.botonVerLotes);


        String textoEspecie = turno.getEspecie();
        // `getMostrarProveedor` is checked for null before unboxing. When it is true, the provider
        // is appended in brackets on a new line: the boat in mode "2", otherwise the origin, as in
        // "Especie\n(Barco)".
        if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor()) {
            textoEspecie += "\n(";
            if (subasta.getEspecieLote().equals("2")) {
                textoEspecie += turno.getBarco();
            } else {
                textoEspecie += turno.getProcedencia();
            }
            textoEspecie += ")";
        }
        nombreEspecieTextView.setText(textoEspecie);

        nombreEspecieTextView.setTextColor(color);
        // Builds text of the form "<formatted quantity> <unit> / <lot count> <container>".
        cantidadTextView.setText(ValorNumerico.formatear(turno.getCantidadAsFloat()) + " " + turno.getUnidad() + " / " + turno.getLotes() + " " + turno.getEnvase());
        cantidadTextView.setTextColor(color);
        verLotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarDialogoLotes(turno);
            }
        });
        // The lots button is enabled only when the quantity is not exactly 0.0.
        if (turno.getCantidadAsFloat() == 0.0f) {
            verLotesButton.setEnabled(false);
        } else {
            verLotesButton.setEnabled(true);
        }
        // Rows are appended after the kept first child, in the order the service returned them.
        detalleSubastaTabla.addView(tableRow);
    }

    private void mostrarDialogoLotes(TurnoSubasta turno) {
        new DialogoListaLotes(this, turno, subasta).mostrar();
    }
}
