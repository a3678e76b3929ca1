/*
 * Saves a user's pre-bid for an auction turn from a dialog, with the network call off the UI
 * thread. onPreExecute disables the dialog's buttons. doInBackground reads and validates the typed
 * amount, converts it to hundredths, swaps in a progress panel and sends the bid to the service.
 * onPostExecute or onCancelled then either closes the dialog or restores the form. The background
 * result encodes the outcome: null for a saved bid, an array holding null for a validation
 * failure, and an array holding the exception message for a service error. The Validador instance
 * is shared with the dialog and carries field errors and a pending-alerts flag from validar to
 * onPostExecute.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.pujaprevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.OnFinishPujaPreviaTaskInterface;
import gal.xunta.siscom.comandroid.activities.validador.CampoError;
import gal.xunta.siscom.comandroid.activities.validador.Validador;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.MathUtil;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.math.BigDecimal;

public class AnadirPujaPreviaTask extends AsyncTask<Long, Void, String[]> {
    private Activity activity;
    private TurnoSubasta turno;
    private String usuario;
    private OnFinishPujaPreviaTaskInterface callback;
    private Validador validador;
    private final EditText dialogoPujaPujaValor;
    private final LinearLayout progresoLayout;
    private final LinearLayout detallePujaLayout;
    private final TextView progresoTextView;
    private final AlertDialog alertDialog;
    private OperacionTurno operacionTurno;
    /**
     * Built in doInBackground only when validation passes, so it stays null after a validation
     * failure; onPostExecute reads its price on success.
     */
    private PujaPrevia pujaPrevia;

    public AnadirPujaPreviaTask(TurnoSubasta turno, Activity activity, OnFinishPujaPreviaTaskInterface callback, String usuario, OperacionTurno operacionTurno, AlertDialog mensajeAlerta, Validador validador, LinearLayout detallePuja, EditText dialogoPujaPujaValor, LinearLayout progresoLayout, TextView progresoTextView) {
        this.turno = turno;
        this.activity = activity;
        this.callback = callback;
        this.usuario = usuario;
        this.operacionTurno = operacionTurno;
        this.alertDialog = mensajeAlerta;
        this.validador = validador;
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
    protected String[] doInBackground(Long... params) {
        // Callers must pass the turn id first and the pre-bid id second, and both are forwarded to
        // the service.
        Long idTurno = params[0];
        Long idPujaPrevia = params[1];
        String valor = dialogoPujaPujaValor.getText().toString();
        // A decimal comma is turned into a point so that BigDecimal and Float.parseFloat accept
        // the value, e.g. "12,5" becomes "12.5".
        if(valor.contains(",")){
            valor = valor.replace(",", ".");
        }
        if (validar(valor)) {
            // The price is kept in hundredths: "12.5" × 100 = 1250, and longValue drops any
            // remaining fraction, so "12.345" gives 1234.
            Long precio = new BigDecimal(valor).multiply(new BigDecimal(100)).longValue();
            pujaPrevia = new PujaPrevia();
            pujaPrevia.setId(idPujaPrevia);
            pujaPrevia.setPrecio(precio);

            // View changes must run on the UI thread. This swaps the form for the progress panel
            // and echoes the amount as precio / 100, e.g. 1250 shown as 12.5, with the unit
            // indicator for the auction and turn.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    detallePujaLayout.setVisibility(View.GONE);
                    progresoLayout.setVisibility(View.VISIBLE);
                    progresoTextView.setText(
                            Html.fromHtml(activity.getString(R.string.dialogo_fijar_puja_fijando,
                                    ValorNumerico.formatear(precio.floatValue() / 100),
                                    Informacion.obtenerIndicadorUnidad(
                                            operacionTurno.getSubasta().getPorUnidad(),
                                            turno.getUnidad()
                                    )
                            )));
                }
            });
            try {
                // The service receives the user, the current auth token, the turn id and the new
                // pre-bid; the returned copy is used only to detect a failed save.
                PujaPrevia pujaPreviaGuardada = ClienteAndroid.getServicio().anhadirPujaPrevia(usuario, ClienteAndroid.getTokenAutenticacion(), idTurno, pujaPrevia);
                // A null pre-bid cancels the task, so onCancelled runs instead of onPostExecute.
                if (pujaPreviaGuardada == null) {
                    this.cancel(true);
                }
            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught here; its message goes to onPostExecute to
                // be shown in a toast.
                return new String[]{e.getMessage()};
            }

            // Null tells onPostExecute that the pre-bid was saved.
            return null;
        } else {
            // An array holding null marks a validation failure, distinct from a null result
            // (success) and an array holding a message (service error).
            return new String[]{null};
        }
    }

    @Override
    protected void onPostExecute(String[] s) {
        super.onPostExecute(s);
        // Success path: store the new price on the shared turn operation, notify the caller, then
        // close the dialog.
        if (s == null) {
            if (pujaPrevia != null) {
                operacionTurno.setPrecioPujaPreviaUsuario(pujaPrevia.getPrecioAsFloat());
            }

            if (callback != null) {
                callback.onAnadir();
            }

            if (alertDialog != null) {
                alertDialog.dismiss();

                // An AlertasActivity host is told through setDialogoAlerta(null, null) that the
                // dialog is gone.
                if (activity instanceof AlertasActivity) {
                    ((AlertasActivity) activity).setDialogoAlerta(null, null);
                }
            }
        } else {
            // Failure path: restore the form with the cursor at the end of the typed value and
            // re-enable the buttons so the user can retry.
            detallePujaLayout.setVisibility(View.VISIBLE);
            dialogoPujaPujaValor.requestFocus();
            dialogoPujaPujaValor.setSelection(dialogoPujaPujaValor.getText().length());
            progresoLayout.setVisibility(View.GONE);
            cambiarEstadoBotones(true);

            String error = s[0];
            if (error == null) {
                // Validation failure: show the field errors collected by validar.
                validador.mostrarErrores();

                // Alerts that were pending during validation also blocked the save. They are shown
                // once, the flag is reset so it does not block a later attempt, and they are
                // cleared after 5000 ms.
                if (validador.getHayAlertasSinMostrar() != null && validador.getHayAlertasSinMostrar()) {
                    validador.mostrarAlertas();
                    validador.setHayAlertasSinMostrar(false);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            validador.limpiarAlertas();
                        }
                    }, 5000);
                }
            } else {
                // The message "-3" is replaced by a localized save-error text; any other message
                // is shown as received.
                if (error.equals("-3")) {
                    error = activity.getResources().getString(R.string.puja_previa_guardar_error);
                }
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The save did not go through: the form comes back with the buttons enabled, as on a failure.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        detallePujaLayout.setVisibility(View.VISIBLE);
        progresoLayout.setVisibility(View.GONE);
        cambiarEstadoBotones(true);
    }

    /**
     * Adds every failing rule to validador instead of stopping at the first, so a zero value and a
     * not-a-multiple error can both be reported.
     */
    private Boolean validar(String pujaPreviaValor) {
        // Field errors from an earlier attempt are dropped first; pending alerts are left as they
        // are.
        validador.limpiarErrores();

        // Validación
        boolean isOk = true;

        if (pujaPreviaValor.isEmpty()) {
            validador.anadirError(new CampoError(
                    dialogoPujaPujaValor,
                    activity.getResources().getString(R.string.formularios_campo_obligatorio)
            ));
            isOk = false;
        } else {
            Float valor = Float.parseFloat(pujaPreviaValor);
            if (Float.compare(valor, 0f) == 0) {
                validador.anadirError(new CampoError(
                        dialogoPujaPujaValor,
                        activity.getResources().getString(R.string.formularios_peso_turno_cero)
                ));
                isOk = false;
            }

            // The multiple rule applies only when the auction defines one, and the check itself is
            // delegated to MathUtil.esMultiplo.
            Float multiplo = operacionTurno.getSubasta().getPujasPreviasMultiplo();
            if (multiplo != null) {
                if (!MathUtil.esMultiplo(valor, multiplo)) {
                    validador.anadirError(new CampoError(
                            dialogoPujaPujaValor,
                            activity.getResources().getString(R.string.dialogo_fijar_puja_error_multiplo) + " " + multiplo
                    ));
                    isOk = false;
                }
            }
        }

        // Errors already held by validador, or alerts still pending, also make the result false
        // even when every rule above passed.
        if (validador.hayErrores() || (validador.getHayAlertasSinMostrar() != null && validador.getHayAlertasSinMostrar())) {
            isOk = false;
        }

        return isOk;
    }

    /**
     * Enables or disables the dialog's three buttons together. They stay off from onPreExecute
     * until the form is restored, which blocks a second submission while the request runs.
     */
    private void cambiarEstadoBotones(boolean estaHabilitado) {
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(estaHabilitado);
        alertDialog.getButton(Dialog.BUTTON_NEUTRAL).setEnabled(estaHabilitado);
        alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(estaHabilitado);
    }
}
