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

/**
 * Clase para lanzar la alerta de estado de subasta descartada.
 */
public class AlertaDescarteTarea extends AsyncTask<Void, Void, Void> {
    /**
     * Actividad de origen
     */
    private EstadoSubastaActivity actividad;
    /**
     * Identificación de la subasta
     */
    private Long idSubasta;
    /**
     * Mensaje a mostrar
     */
    private String mensaje;
    /**
     * Indica si la subasta está cerrada.
     */
    private Boolean cerrado = true;

    /**
     * Constructor.
     * 
     * @param actividad La actividad de la que se llama
     * @param idSubasta El id de la subasta <code>Long</code>
     * @param mensaje   El mensaje <code>String</code>
     */
    public AlertaDescarteTarea(EstadoSubastaActivity actividad, Long idSubasta, String mensaje) {
        // Shows a message about a discarded auction. When every turn of the auction is closed,
        // accepting it leads back to the auction cards.
        super();
        this.actividad = actividad;
        this.idSubasta = idSubasta;
        this.mensaje = mensaje;
    }

    /***
     * Tarea de fondo que obtiene los turnos de la subasta y comprueba si
     * están cerrados
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // State 2 is treated as closed. Because equals is used, a turn matches only if
            // getEstado returns an Integer equal to 2.
            Integer estadoCerrado = 2;
            /*
             * Inicialitza a lista cos datos
             */
            List<TurnoSubasta> turnos = ClienteAndroid.getServicio().detalleSubasta(ClienteAndroid.getUsuario(),
                    ClienteAndroid.getTokenAutenticacion(), this.idSubasta);
            if (turnos == null) {
                // With no turn list the task is cancelled and no alert is shown.
                cancel(true);
            } else {
                // cerrado starts as true and becomes false as soon as one turn is not closed. An
                // empty list leaves it true, so accepting navigates away.
                for (TurnoSubasta turno : turnos) {
                    if (!turno.getEstado().equals(estadoCerrado)) {
                        this.cerrado = false;
                    }
                }
                publishProgress();
            }
        } catch (CompradorServiceException e) {
            // Inicializamos o intent á sesión iniciada e saltamos á seguinte actividade
            Intent intent = new Intent(this.actividad,
                    SesionesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // On a service error no alert is built; the message is published with an intent that
            // leads to SesionesActivity.
            ClienteAndroid.publicarMensaje(this.actividad, e.getMensaje(), intent);
        }
        return null;
    }

    /**
     * Crea la alert mostrando el mensaje con la información de la subasta
     */
    protected void onProgressUpdate(Void... progress) {
        // Any alert the activity already holds is closed first, so the new one replaces it.
        if (actividad.getDialogoAlerta() != null) {
            actividad.getDialogoAlerta().dismiss();
            actividad.setDialogoAlerta(null, null);
        }
        // Establece la vista
        LayoutInflater factory = LayoutInflater.from(actividad);
        View dialogoAlertas = factory.inflate(R.layout.dialog_alertas, null);
        // Establecemos el texto de la alerta
        AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
        builder.setView(dialogoAlertas);
        builder.setCancelable(false);
        builder.setPositiveButton(ClienteAndroid.getContext().getResources().getString(R.string.comun_aceptar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (cerrado) {
                            // Un Toast informando de que a subasta xa está cerrada
                            Toast.makeText(actividad,
                                    ClienteAndroid.getContext().getString(R.string.estadosubasta_cerrada),
                                    Toast.LENGTH_LONG).show();
                            // Se crea o intent á lista de subastas favoritas
                            Intent intent = new Intent(actividad, SubastasTarjetasActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // finish() does not stop this method, so the cards activity is still
                            // started afterwards.
                            actividad.finish();
                            actividad.startActivity(intent);
                        }
                    }
                });
        TextView mensajeTexto = dialogoAlertas.findViewById(R.id.dialogoAlertasMensaje);
        // Se oculta o icono de esperar xa que non se está a realizar ningunha accion
        ProgressBar barra = dialogoAlertas.findViewById(R.id.dialogoAlertasEsperar);
        ViewUtils.ocultar(barra);
        // mensaje must not be null, since toString is called on it.
        mensajeTexto.setText(mensaje.toString());
        actividad.setDialogoAlerta(builder.create(), idSubasta);
        actividad.getDialogoAlerta().show();
    }
}
