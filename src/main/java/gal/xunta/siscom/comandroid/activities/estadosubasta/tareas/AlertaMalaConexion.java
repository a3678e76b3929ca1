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
 * Clase para lanzar la alerta mala conexión desde el estado de subasta.
 */
public class AlertaMalaConexion extends AsyncTask<Void, String, Void> {
    /**
     * Actividad de origen
     */
    private AlertasActivity actividad;
    /**
     * Mensaje a mostrar
     */
    private String mensaje;
    /**
     * Titulo a mostrar
     */
    private String titulo;
    /**
     * Indica si está activo el botón aceptar
     */
    private Boolean cancelable;

    /**
     * Constructor.
     * 
     * @param actividad La actividad de la que se llama
     * @param cancelable Indica si esta activo el botón aceptar <code>Boolean</code>
     * @param mensaje El mensaje <code>String</code>
     * @param titulo El titulo <code>String</code>
     */
    public AlertaMalaConexion(AlertasActivity actividad, Boolean cancelable, String mensaje, String titulo) {
        // Shows a connection alert. The task does no background work: doInBackground only
        // publishes the message, so that the dialog is built on the UI thread in onProgressUpdate.
        super();
        this.actividad = actividad;
        this.cancelable = cancelable;
        this.mensaje = mensaje;
        this.titulo = titulo;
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
        // The dialog can always be closed with back or by touching outside. The cancelable field
        // controls only whether the Accept button is shown.
        builder.setCancelable(true);
        builder.setTitle(titulo);
        // Unboxing a null cancelable throws NullPointerException.
        if (cancelable){
            builder.setPositiveButton(ClienteAndroid.getContext().getResources().getString(R.string.comun_aceptar),
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        TextView mensajeTexto = dialogoAlertas.findViewById(R.id.dialogoAlertasMensaje);
        // Se oculta o icono de esperar xa que non se está a realizar ningunha accion
        ProgressBar barra = dialogoAlertas.findViewById(R.id.dialogoAlertasEsperar);
        ViewUtils.ocultar(barra);
        mensajeTexto.setText(mensaje[0].toString());
        // Stored with no auction id, unlike the alerts that belong to a specific auction.
        actividad.setDialogoAlerta(builder.create(), null);
        actividad.getDialogoAlerta().show();
    }
}
