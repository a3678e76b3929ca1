/*
 * Checks whether every turn of an auction is closed and then alerts the user. doInBackground asks
 * the service for the auction's turns and clears cerrado when any turn's estado differs from 2; it
 * publishes progress only for a non-null list. onProgressUpdate runs on the UI thread. When the
 * stored user id matches the current user, it shows the message in a non-cancelable dialog and
 * leaves the screen after Accept if everything was closed. For any other user it shows nothing and
 * leaves at once when closed.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

public class AlertaAsignarTarea extends AsyncTask<Void, Void, Void> {

    private EstadoSubastaActivity actividad;
    private Long idUsuario;
    private Long idSubasta;
    private String mensaje;
    /**
     * Starts true and is only ever cleared. It therefore ends true exactly when no fetched turn
     * has an estado other than 2, which includes an empty list.
     */
    private Boolean cerrado = true;

    public AlertaAsignarTarea(EstadoSubastaActivity actividad, Long idUsuario, Long idSubasta, String mensaje) {
        this.actividad = actividad;
        this.idUsuario = idUsuario;
        this.idSubasta = idSubasta;
        this.mensaje = mensaje;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {

            Integer estadoCerrado = 2;


                List<TurnoSubasta> turnos = ClienteAndroid.getServicio().detalleSubasta(ClienteAndroid.getUsuario(), ClienteAndroid.getTokenAutenticacion(),
                        idSubasta);

                if (turnos == null) {
                    // A null list cancels the task without publishing, so no dialog or navigation
                    // happens.
                    cancel(true);
                } else {
                    // Every turn is checked. For example, estados 2, 2, 1 clear the flag on the
                    // third turn, and later turns cannot set it back.
                    for (TurnoSubasta turno : turnos) {
                        if (!turno.getEstado().equals(estadoCerrado)) {
                            cerrado = false;
                        }
                    }
                    publishProgress();
                }

        } catch (CompradorServiceException e) {
            // On a service error the user gets the error message together with an Intent for the
            // sessions screen. Progress is not published on this path, so no alert dialog appears.
            Intent intent = new Intent(actividad, SesionesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ClienteAndroid.publicarMensaje(actividad, e.getMensaje(), intent);
        }


        return null;
    }

    @Override
    protected void onProgressUpdate(Void... voids) {

        if (ClienteAndroid.getIdUsuario().equals(idUsuario)) {
            // Any dialog already held by the activity is dismissed and cleared first, so the new
            // one replaces it rather than stacking on top.
            if (actividad.getDialogoAlerta() != null) {
                actividad.getDialogoAlerta().dismiss();
                actividad.setDialogoAlerta(null, null);
            }

            LayoutInflater inflater = LayoutInflater.from(actividad);
            View dialogoVista = inflater.inflate(R.layout.dialog_alertas, null);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(actividad);
            alertDialog.setView(dialogoVista);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(ClienteAndroid.getContext().getResources().getString(R.string.comun_aceptar), new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                    // Navigation waits for the Accept press. When some turn is still open, Accept
                    // only closes the dialog.
                    if (cerrado) {
                        Toast.makeText(actividad, ClienteAndroid.getContext().getString(R.string.estadosubasta_cerrada), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(actividad, SubastasTarjetasActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // The current activity is finished before the card list is started, with
                        // no transition animation.
                        actividad.finish();
                        actividad.startActivity(intent);
                    }


                }
            });

            TextView mensajeView = dialogoVista.findViewById(R.id.dialogoAlertasMensaje);
            ProgressBar pb = dialogoVista.findViewById(R.id.dialogoAlertasEsperar);
            // The dialog layout carries a wait indicator. It is hidden here so that only the
            // message shows.
            ViewUtils.ocultar(pb);
            mensajeView.setText(mensaje.toString());

            // The dialog is stored with the auction id before it is shown, so other tasks can find
            // and dismiss it through the activity.
            actividad.setDialogoAlerta(alertDialog.create(), idSubasta);
            actividad.getDialogoAlerta().show();

        } else {

            // Users other than idUsuario see no dialog. They are sent to the card list at once,
            // and only when every turn is closed.
            if (cerrado) {
                Toast.makeText(actividad, ClienteAndroid.getContext().getString(R.string.estadosubasta_cerrada), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(actividad, SubastasTarjetasActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                actividad.finish();
                actividad.startActivity(intent);

            }
        }
    }
}
