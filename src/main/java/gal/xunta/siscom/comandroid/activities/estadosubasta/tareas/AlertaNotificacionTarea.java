package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

/**
 * Clase para lanzar la alerta normal desde el estado de subasta.
 */
public class AlertaNotificacionTarea extends AsyncTask<Void, String, Void> {
    /**
     * Actividad de origen
     */
    private AlertasActivity actividad;
    /**
     * Mensaje a mostrar
     */
    private String mensaje;
    /**
     * Indica si se puede cerrar o no
     */
    private Boolean cancelable;
    /**
     * Indica si se muestra el icono de espera o no
     */
    private Boolean esperar;

    /**
     * Constructor.
     * 
     * @param actividad La actividad de la que se llama
     * @param cancelable Indica si puede ser cancelado <code>Boolean</code>
     * @param esperar Indica si se muestra el icono de espera <code>Boolean</code>
     * @param mensaje El mensaje <code>String</code>
     */
    public AlertaNotificacionTarea(AlertasActivity actividad, Boolean cancelable, Boolean esperar, String mensaje) {
        // Shows a general alert. doInBackground only publishes the message, so that the dialog is
        // built on the UI thread in onProgressUpdate.
        super();
        this.actividad = actividad;
        this.cancelable = cancelable;
        this.esperar = esperar;
        this.mensaje = mensaje;
    }

    @Override
    protected Void doInBackground(Void... params) {
        publishProgress(this.mensaje);
        return null;
    }

    /**
     * Crea la alerta con el mensaje
     */
    @Override
    protected void onProgressUpdate(String... mensaje) {
        // Any alert the activity already holds is closed first, so the new one replaces it.
        if (actividad.getDialogoAlerta() != null) {
            actividad.getDialogoAlerta().dismiss();
            actividad.setDialogoAlerta(null, null);
        }
        // Establece la vista
        LayoutInflater factory = LayoutInflater.from((Context) actividad);
        View dialogoAlertas = factory.inflate(R.layout.dialog_alertas, null);
        // Establecemos el texto de la alerta
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) actividad);
        builder.setView(dialogoAlertas);
        // The dialog cannot be dismissed by the user. Without the Accept button it stays open
        // until code dismisses it, for example when the next alert replaces it.
        builder.setCancelable(false);
        if (cancelable){
            builder.setPositiveButton(ClienteAndroid.getContext().getResources().getString(R.string.comun_aceptar),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        TextView mensajeTexto = dialogoAlertas.findViewById(R.id.dialogoAlertasMensaje);
        ProgressBar barra = dialogoAlertas.findViewById(R.id.dialogoAlertasEsperar);
        // Ocúltase o icono de esperar salvo que se indique o contrario
        ViewUtils.ocultar(barra);
        // The progress bar is hidden above and shown again only when esperar is true; a null
        // esperar throws NullPointerException on unboxing.
        if (esperar){
            ViewUtils.mostrar(barra);
        }
        mensajeTexto.setText(mensaje[0].toString());
        // Stored with no auction id; the activity keeps it only so that the next alert can dismiss
        // it.
        actividad.setDialogoAlerta(builder.create(), null);
        actividad.getDialogoAlerta().show();
    }
}
