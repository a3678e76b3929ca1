/*
 * Shows a modal alert for an auction that has closed and, once the user accepts, opens the
 * sessions screen. doInBackground does no work of its own. It only passes the message to
 * publishProgress, so that onProgressUpdate builds the dialog on the UI thread, where dialog and
 * view code must run. The dialog is kept in the activity through setDialogoAlerta, the same slot
 * that the other alert tasks in this package read and clear.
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

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

/**
 * Mostra unha alerta de subasta pechada e, ao aceptar, volve ás sesións.
 */
public class AlertaSubastaCerradaTarea extends AsyncTask<Void, String, Void> {

    private String mensaje;
    private EstadoSubastaActivity actividad;
    private Long subastaId;

    public AlertaSubastaCerradaTarea(EstadoSubastaActivity actividad, Long subastaId, String mensaje) {
        this.actividad = actividad;
        this.subastaId = subastaId;
        this.mensaje = mensaje;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress(mensaje);
        return null;
    }

    @Override
    protected void onProgressUpdate(String... mensaje) {
        // Any alert the activity still holds is dismissed and the slot cleared first, so the new
        // dialog is not stacked over an older one.
        if (actividad.getDialogoAlerta() != null) {
            actividad.getDialogoAlerta().dismiss();
            actividad.setDialogoAlerta(null, null);
        }

        final View view = LayoutInflater.from(actividad).inflate(R.layout.dialog_alertas, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
        builder.setView(view);
        // With cancelling turned off, the back key and taps outside leave the dialog open, so
        // Accept is the only way to close it.
        builder.setCancelable(false);
        builder.setPositiveButton(ClienteAndroid.getContext().getResources().getString(R.string.comun_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // crearNotificacion posts with the auction id as the notification id, so an
                // auction id of 42 removes notification 42 here; subastaId must not be null.
                SubastaNotificaciones.borrar(subastaId.intValue());
                Intent sesionesIntent = new Intent(actividad, SesionesActivity.class);
                sesionesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                actividad.startActivityForResult(sesionesIntent, 0);
            }
        });

        TextView textView = view.findViewById(R.id.dialogoAlertasMensaje);
        ProgressBar progressBar = view.findViewById(R.id.dialogoAlertasEsperar);
        ViewUtils.ocultar(progressBar);
        // Inside this method mensaje is the varargs array from publishProgress, so mensaje[0] is
        // the constructor's message, which must be non-null for toString.
        textView.setText(mensaje[0].toString());
        // The dialog is stored before it is shown, so a later task can find it in the activity and
        // dismiss it.
        actividad.setDialogoAlerta(builder.create(), subastaId);
        actividad.getDialogoAlerta().show();
    }

}
