/*
 * Deletes a user's pre-bid for an auction turn from the pre-bid dialog, with the network call off
 * the UI thread. onPreExecute disables the dialog's buttons. doInBackground shows a progress panel
 * and asks the service to delete the pre-bid. onPostExecute then either clears the stored price
 * and closes the dialog, or restores the form and shows a toast. A null result means the deletion
 * succeeded; a non-null result is the message of the caught exception.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.pujaprevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.OnFinishPujaPreviaTaskInterface;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;

public class EliminarPujaPreviaTask extends AsyncTask<Long, Void, String> {
    private Activity activity;
    private String usuario;
    private OnFinishPujaPreviaTaskInterface callback;
    private final EditText dialogoPujaPujaValor;
    private final LinearLayout progresoLayout;
    private final LinearLayout detallePujaLayout;
    private final TextView progresoTextView;
    private final AlertDialog alertDialog;
    private OperacionTurno operacionTurno;

    public EliminarPujaPreviaTask(String usuario, Activity activity, OnFinishPujaPreviaTaskInterface callback, OperacionTurno operacionTurno, AlertDialog mensajeAlerta, LinearLayout detallePuja, EditText dialogoPujaPujaValor, LinearLayout progresoLayout, TextView progresoTextView) {
        this.usuario = usuario;
        this.activity = activity;
        this.callback = callback;
        this.operacionTurno = operacionTurno;
        this.alertDialog = mensajeAlerta;
        this.detallePujaLayout = detallePuja;
        this.dialogoPujaPujaValor = dialogoPujaPujaValor;
        this.progresoLayout = progresoLayout;
        this.progresoTextView = progresoTextView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        cambiarEstadoBotones(false);
    }

    @Override
    protected String doInBackground(Long... params) {
        // Callers must pass the turn id first and the pre-bid id second.
        Long idTurno = params[0];
        Long idPujaPrevia = params[1];

        // View changes must run on the UI thread, so the form is swapped for the progress panel
        // through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detallePujaLayout.setVisibility(View.GONE);
                progresoLayout.setVisibility(View.VISIBLE);
                // The default deleting text is set only when the progress label is empty, so any
                // text already placed there is kept.
                if (progresoTextView.getText().length() == 0) {
                    progresoTextView.setText(activity.getString(R.string.dialogo_fijar_puja_eliminando));
                }
            }
        });

        try {
            Boolean eliminado = ClienteAndroid.getServicio().eliminarPujaPrevia(usuario, ClienteAndroid.getTokenAutenticacion(), idTurno, idPujaPrevia);
            // A false result cancels the task, so onCancelled runs instead of onPostExecute.
            if (!eliminado) {
                this.cancel(true);
            }
        } catch (CompradorServiceException | IllegalStateException e) {
            return e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Success: the turn operation no longer holds a pre-bid price, the caller is notified
        // through onEliminar, and the dialog closes.
        if (s == null) {
            operacionTurno.setPrecioPujaPreviaUsuario(null);

            if (callback != null) {
                callback.onEliminar();
            }

            alertDialog.dismiss();
        } else {
            // Failure: the form comes back with the cursor at the end of the value and the buttons
            // enabled for a retry.
            detallePujaLayout.setVisibility(View.VISIBLE);
            dialogoPujaPujaValor.requestFocus();
            dialogoPujaPujaValor.setSelection(dialogoPujaPujaValor.getText().length());
            progresoLayout.setVisibility(View.GONE);
            cambiarEstadoBotones(true);

            // The message "-2" is replaced by a localized delete-error text; any other message is
            // shown as received.
            if (s.equals("-2")) {
                s = activity.getResources().getString(R.string.puja_previa_eliminar_error);
            }

            Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pre-bid was not deleted: the form comes back with the buttons enabled, as on a failure.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        detallePujaLayout.setVisibility(View.VISIBLE);
        progresoLayout.setVisibility(View.GONE);
        cambiarEstadoBotones(true);
    }

    /**
     * Switches all three dialog buttons together. They stay disabled from onPreExecute until the
     * form is restored or the dialog is dismissed, so the deletion cannot be sent twice.
     */
    private void cambiarEstadoBotones(boolean estaHabilitado) {
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(estaHabilitado);
        alertDialog.getButton(Dialog.BUTTON_NEUTRAL).setEnabled(estaHabilitado);
        alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(estaHabilitado);
    }
}
