/*
 * Loads a bidding turn and the user's standing pre-bid from the service on a background thread,
 * then opens a dialog where the pre-bid can be saved or deleted. doInBackground fills turno and
 * pujaPrevia, and either cancels or lets onPostExecute build the dialog on the UI thread. The
 * operacionTurno flags abriendoFijarPuja and mostrandoDialogoFijarPuja, and the activity's
 * prepujar button, are reset on every exit path: cancellation, show, dismiss, or the activity not
 * being visible. Saving and deleting are handed to AnadirPujaPreviaTask and
 * EliminarPujaPreviaTask, which receive the dialog and its layouts.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.pujaprevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.OnFinishPujaPreviaTaskInterface;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.activities.validador.FiltroEntradaNumerica;
import gal.xunta.siscom.comandroid.activities.validador.Validador;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

public class MostrarDialogoPujaPreviaTask extends AsyncTask<Void, Void, Void> {
    /**
     * Shared with the caller; its abriendo and mostrando flags record whether this dialog is being
     * opened or is on screen.
     */
    private OperacionTurno operacionTurno;
    private String usuario;
    private PujaPrevia pujaPrevia;
    /**
     * Filled in doInBackground; non-null whenever onPostExecute runs, because a null result
     * cancels the task.
     */
    private TurnoSubasta turno;
    private Validador validador;
    private AlertDialog alert;
    private OnFinishPujaPreviaTaskInterface callback;

    /**
     * Declared as the AlertasActivity interface but cast to Activity and Context throughout, so
     * the object passed in must be an Activity or the casts throw ClassCastException.
     */
    private AlertasActivity activity;

    public MostrarDialogoPujaPreviaTask(OperacionTurno operacionTurno, String usuario, AlertasActivity activity, OnFinishPujaPreviaTaskInterface callback) {
        this.operacionTurno = operacionTurno;
        this.usuario = usuario;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        //Obtenemos los datos del turno
        this.turno = ClienteAndroid.getServicio().detallesTurno(this.usuario, ClienteAndroid.getTokenAutenticacion(), operacionTurno.getIdTurno(), null);
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the dialog
        // code never sees a null turno or pujaPrevia.
        if (this.turno == null) {
            //Se cancela la operación si hay algún problema con el servicio
            this.cancel(true);
        } else {
            //Obtenemos la puja del usuario si la tiene fijada
            this.pujaPrevia = ClienteAndroid.getServicio().verPujaPrevia(this.usuario, ClienteAndroid.getTokenAutenticacion(), operacionTurno.getIdTurno());
            if (this.pujaPrevia == null) {
                //Se cancela la operación si hay algún problema con el servicio
                this.cancel(true);
            } else {                
                //si el valor de puja previa es -1 se cambia su valor por null porque se muestra campo vacío
                if (this.pujaPrevia.getPrecio().equals(Long.valueOf(-1))){
                    this.pujaPrevia.setPrecio(null);
                }
                //Seguimos con la ejecución del diálogo de preparación de puja
                this.publishProgress();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Delete is offered only for an existing pre-bid with a price; a pujaPrevia with an id but
        // a null (former -1) price shows just Save and Cancel.
        boolean mostrarBotonEliminar = this.pujaPrevia.getId() != null && this.pujaPrevia.getPrecio() != null;
        if (this.turno != null) {
            this.dialogoPujaPrevia(this.turno.getId(), this.turno, mostrarBotonEliminar);
        }
    }

    /**
     * Builds and shows the pre-bid dialog; called from onPostExecute, so it runs on the UI thread.
     * turnoSubastaId is passed to the save and delete tasks as their first execute argument.
     */
    public void dialogoPujaPrevia(final Long turnoSubastaId, final TurnoSubasta turno, final Boolean mostrarBotonEliminar) {
        this.validador = new Validador();
        final Subasta subasta = this.operacionTurno.getSubasta();
        LayoutInflater inflater = LayoutInflater.from((Activity) this.activity);
        View v = inflater.inflate(R.layout.dialog_puja, null);
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) this.activity);
        builder.setView(v);
        // Clears the pending-alerts flag on the fresh validator before it is handed to
        // AnadirPujaPreviaTask.
        this.validador.setHayAlertasSinMostrar(null);
        TextView nombreTurno = v.findViewById(R.id.dialogoPujaNombreTurno);
        TextView procedencia = v.findViewById(R.id.dialogoPujaProcedencia);
        TextView cantidadTurno = v.findViewById(R.id.dialogoPujaCantidadTurno);
        final LinearLayout detallesTurnoLayout = v.findViewById(R.id.detallesTurnoLayout);
        final LinearLayout detallePujaLayout = v.findViewById(R.id.detallePujaLayout);
        final LinearLayout progresoLayout = v.findViewById(R.id.progresoLayout);
        final TextView progresoTextView = v.findViewById(R.id.progresoTextView);
        final EditText puja = v.findViewById(R.id.dialogoPujaPujaValor);
        TextView euroString = v.findViewById(R.id.dialogoPujaEuroEtiqueta);
        FiltroEntradaNumerica filtroPuja = new FiltroEntradaNumerica(2);
        // Setting filters replaces any the layout declared, so this numeric filter is the only one
        // on the bid field.
        puja.setFilters(new InputFilter[]{filtroPuja});
        puja.requestFocus();
        EspecieLoteEnum especieLote = subasta.getEspecieLoteEnum();
        // The title line follows the auction's lot kind: BARCO shows the boat, PRODUCTO the
        // product, and any other kind, SIN_LOTES included, the species.
        if (especieLote.equals(EspecieLoteEnum.BARCO)) {
            nombreTurno.setText(turno.getBarco());
        } else if (especieLote.equals(EspecieLoteEnum.PRODUCTO)) {
            nombreTurno.setText(turno.getProducto());
        } else {
            nombreTurno.setText(turno.getEspecie());
        }
        if (subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.SIN_LOTES)) {
            ViewUtils.ocultar(detallesTurnoLayout);
        }
        // getMostrarProveedor may be null, which is treated like false and shows "-".
        if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor()){
            procedencia.setText(turno.getProcedencia());
        } else {
            procedencia.setText("-");
        }
        int numEjemplares = Informacion.obtenerNumEjemplaresTotal(turno.getLotesTurno());
        String cantidad = ValorNumerico.formatear(turno.getCantidadAsFloat());
        String unidad = turno.getUnidad();
        String lotes = String.valueOf(turno.getLotes());
        String envase = turno.getEnvase();
        cantidadTurno.setText(Informacion.obtenerIndicadorCantidad(subasta, numEjemplares, cantidad, unidad, lotes, envase));
        // With a stored price the field is pre-filled and the cursor placed at its end so typing
        // appends; with none, the filter's initial mode is turned off.
        if (this.pujaPrevia.getPrecio() != null) {
            puja.setText(ValorNumerico.formatear(this.pujaPrevia.getPrecioAsFloat()));
            puja.setSelection(puja.getText().length());
        } else {
            filtroPuja.setFiltroInicial(false);
        }
        euroString.setText(Informacion.obtenerIndicadorUnidad(subasta.getPorUnidad(), turno.getUnidad()));
        builder.setTitle(((Activity) this.activity).getString(R.string.dialogopuja_titulo))
                //Este método hace que el diálogo sea no cancelable fuera de los botones
                .setCancelable(false)
                .setPositiveButton(((Activity) this.activity).getResources().getString(R.string.comun_guardar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        operacionTurno.setMostrandoDialogoFijarPuja(false);
                        activity.setDialogoAlerta(null, null);
                    }
                })
                .setNegativeButton(((Activity) this.activity).getResources().getString(R.string.comun_cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        operacionTurno.setMostrandoDialogoFijarPuja(false);
                        activity.setDialogoAlerta(null, null);
                    }
                });
        if (mostrarBotonEliminar != null && mostrarBotonEliminar) {
            builder.setNeutralButton(((Activity) activity).getResources().getString(R.string.comun_eliminar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    operacionTurno.setMostrandoDialogoFijarPuja(false);
                    activity.setDialogoAlerta(null, null);
                }
            });
        }
        // The dialog is registered with the activity together with the auction id before it is
        // shown; each button path clears it with (null, null).
        this.alert = builder.create();
        this.activity.setDialogoAlerta(this.alert, subasta.getId());
        this.alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {     
                // Opening has finished, so the busy flag is cleared and the prepujar button
                // enabled again.
                operacionTurno.setAbriendoFijarPuja(false);
                if(MostrarDialogoPujaPreviaTask.this.activity instanceof EstadoSubastaActivity){
                    ((EstadoSubastaActivity)MostrarDialogoPujaPreviaTask.this.activity).getBotonPrepujar().setEnabled(true);
                }
                operacionTurno.setMostrandoDialogoFijarPuja(true);
                Button boton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's click listener after show bypasses AlertDialog's
                // automatic dismiss, so the dialog stays open while AnadirPujaPreviaTask works
                // with the layouts and validator it is given.
                boton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //Realizamos el añadir puja con el valor introducido
                        new AnadirPujaPreviaTask(turno, (Activity) activity, callback,  usuario, operacionTurno, alert, validador,
                                detallePujaLayout, puja, progresoLayout, progresoTextView).execute(turnoSubastaId, pujaPrevia.getId());
                    }
                });

                Button botonNeutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                botonNeutral.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //Realizamos el eliminar puja
                        EliminarPujaPreviaTask eliminarPujaPreviaTask = new EliminarPujaPreviaTask(usuario, (Activity) activity, callback, operacionTurno, alert,
                                 detallePujaLayout, puja, progresoLayout, progresoTextView);

                        // Cuadro de dialogo de confirmación de eliminar puja
                        mostrarDialogoConfirmacionEliminarPuja(eliminarPujaPreviaTask, turnoSubastaId, pujaPrevia.getId());
                    }
                });

                ViewUtils.mostrarTeclado((Activity) activity);
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {   
                    operacionTurno.setMostrandoDialogoFijarPuja(false);
                    ViewUtils.ocultarTeclado((Activity) activity);
                }
        });
        // The dialog is shown only when the hosting activity reports itself visible; otherwise the
        // flags and button are reset here exactly as onShow would, so the turn is not left stuck
        // in the opening state.
        if((this.activity instanceof SubastasTarjetasActivity && 
            ((SubastasTarjetasActivity)this.activity).isMostrandoActividad()) || (this.activity instanceof EstadoSubastaActivity && 
            ((EstadoSubastaActivity)this.activity).isMostrandoActividad())){
                alert.show();
        }else{
            operacionTurno.setAbriendoFijarPuja(false);
            if(this.activity instanceof EstadoSubastaActivity) {
                ((EstadoSubastaActivity)this.activity).getBotonPrepujar().setEnabled(true);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        //Habilitamos los botones de puja
        this.operacionTurno.setAbriendoFijarPuja(false);
        if(this.activity instanceof EstadoSubastaActivity) {
            ((EstadoSubastaActivity)this.activity).getBotonPrepujar().setEnabled(true);
        }  
    }
    
    /**
     * Null until onPostExecute has built the dialog, and it stays null if the task was cancelled.
     */
    public AlertDialog getAlert(){
        return this.alert;
    }
    
        /**
         * Asks for confirmation on top of the still-open pre-bid dialog. Only "Yes" starts the
         * delete task with the turn and pre-bid ids. "No" has no listener, so it only closes this
         * confirmation.
         */
        private void mostrarDialogoConfirmacionEliminarPuja(final EliminarPujaPreviaTask eliminarPujaPreviaTask, final Long turnoSubastaId, final Long pujaPreviaId){

        AlertDialog.Builder builder = new AlertDialog.Builder((Context) activity);
        // Not cancelable, so a back press or outside tap cannot dismiss it; the user must pick Yes
        // or No.
        builder.setCancelable(false);
        builder.setMessage(R.string.dialogo_confirmacion_eliminar_puja_mensaje);
        builder.setTitle(R.string.dialogo_confirmacion_eliminar_puja_titulo);

        builder.setPositiveButton(R.string.comun_si, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    eliminarPujaPreviaTask.execute(turnoSubastaId, pujaPreviaId);
                }
            });

        builder.setNegativeButton(R.string.comun_no, null);

        AlertDialog alertaEliminarPuja = builder.create();
        alertaEliminarPuja.show();
    }
}
