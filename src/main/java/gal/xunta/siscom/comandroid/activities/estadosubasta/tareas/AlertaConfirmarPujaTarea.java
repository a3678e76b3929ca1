package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.activities.validador.FiltroEntradaNumerica;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EnvioPeticionesMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.Cliente;
import gal.xunta.siscom.comandroid.v2.entities.LoteTurno;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Background task that loads the turn, collects the entity ids of its lots and then shows the bid
 * confirmation dialog. The Retirar and Confirmar buttons send their request over MQTT and wait for
 * it to finish before closing the dialog.
 */
public class AlertaConfirmarPujaTarea extends AsyncTask<Void, Void, Void> {
    /** Actividad de origen */
    private AlertasActivity actividad;
    /** Vista del dialogo */
    private View dialogoAlertas;
    /** Precio por el cual se va a pujar */
    private Float precioPujado;
    /** Cantidad de produto disponible pola forma de adxudicación Enteira */
    private String cantidad;
    /** Idenificación da subasta */
    private Long subastaId;
    /** Idenificación da lonxa */
    private Long lonjaId;
    /** Forma de adxudicación */
    private Long asignacionDirecta;
    /** Nome do envase */
    private String envase;
    /** Unidade de medida (Kg. ou Litros) */
    private String unidad;
    /** Peso a pujar */
    private Float peso;
    /** Número de exemplares */
    private Integer numEjemplares;
    /** Número de lotes por turno */
    private Integer numeroLotes;
    /** Identificación del turno */
    private final Long idTurno;
    /** Información del turno de subasta */
    private TurnoSubasta turnoActual;
    /** Indica si es una puja previa fijada por nosotros */
    private boolean esPrevia;
    /** Operación de turno */
    private OperacionTurno operacionTurno;
    /** Cacheo das intitade que contén o turno */
    HashSet<Long> idEntidadLotes = new HashSet<Long>();
    /** Id do cliente */
    private Long idCliente;

    public AlertaConfirmarPujaTarea(AlertasActivity actividad, Float precioPujado, String cantidad, Long subastaId,
            Long lonjaId, Long asignacionDirecta, String envase, String unidad, Float peso, Integer numEjemplares,
            Integer numeroLotes, Long idTurno, boolean esPrevia, OperacionTurno operacionTurno) {
        this.actividad = actividad;
        this.precioPujado = precioPujado;
        this.cantidad = cantidad;
        this.subastaId = subastaId;
        this.lonjaId = lonjaId;
        this.asignacionDirecta = asignacionDirecta;
        this.envase = envase;
        this.unidad = unidad;
        this.peso = peso;
        this.numEjemplares = numEjemplares;
        this.numeroLotes = numeroLotes;
        this.idTurno = idTurno;
        this.esPrevia = esPrevia;
        this.operacionTurno = operacionTurno;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            /*
             * Obtense o turno para coñecer as entidades dos seus lotes
             */
            TurnoSubasta turno = ClienteAndroid.getServicio().detallesTurno(ClienteAndroid.getUsuario(),
                    ClienteAndroid.getTokenAutenticacion(), idTurno,
                    lonjaId);
            // Stored before the null check, so turnoActual is null when the service returns no
            // turn.
            this.turnoActual = turno;
            if (turno == null) {
                // With no turn the task is cancelled, so onProgressUpdate never runs and no dialog
                // is shown.
                cancel(true);
            } else {
                // These ids are used in onProgressUpdate to offer only the clients whose entity
                // owns a lot in this turn.
                for (LoteTurno lote : turno.getLotesTurno()) {
                    idEntidadLotes.add(lote.getIdEntidad());
                }
                ((Activity) this.actividad).runOnUiThread(new Runnable() {
                    public void run() {
                        LayoutInflater factory = LayoutInflater.from((Context) actividad);
                        dialogoAlertas = factory.inflate(R.layout.dialog_confirmar_puja, null);
                        TextView tituloDialogo = dialogoAlertas
                                .findViewById(R.id.dialogoConfirmarPujaTitulo);
                        // Se se está a confirmar unha previa modifícase o mensaxe
                        if (esPrevia) {
                            tituloDialogo.setText(dialogoAlertas.getContext().getResources()
                                    .getString(R.string.dialogo_confirmar_puja_fijada_titulo));
                        }
                        publishProgress();
                    }
                });
            }
        } catch (ConexionRestException e) {
            // Inicializamos o intent á sesión iniciada e saltamos á seguinte actividade
            Intent intent = new Intent((Activity) this.actividad,
                    SesionesActivity.class);
            // On a REST connection failure no dialog is built; the message is published with an
            // intent that leads to SesionesActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ClienteAndroid.publicarMensaje((Activity) this.actividad, e.getMessage(), intent);
        }
        return null;
    }

    /**
     * Builds the confirmation dialog. Any alert the activity already holds is dismissed first, so
     * only one alert is open at a time.
     */
    protected void onProgressUpdate(Void... progress) {
        if (actividad.getDialogoAlerta() != null) {
            actividad.getDialogoAlerta().dismiss();
            actividad.setDialogoAlerta(null, null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) actividad);
        builder.setView(dialogoAlertas);
        builder.setCancelable(false);
        final Spinner dialogoPujaCliente = dialogoAlertas.findViewById(R.id.dialogoConfirmarPujaClienteValor);
        final EditText dialogoConfirmarPujaCantidadValor = dialogoAlertas
                .findViewById(R.id.dialogoConfirmarPujaCantidadValor);
        TextView dialogoConfirmarPujaValor = dialogoAlertas.findViewById(R.id.dialogoConfirmarPujaValor);
        TextView dialogoConfirmarPujaCantidadDisponible = dialogoAlertas
                .findViewById(R.id.dialogoConfirmarPujaCantidadDisponible);
        TextView dialogoConfirmarPujaCantidad = dialogoAlertas
                .findViewById(R.id.dialogoConfirmarPujaCantidad);
        TextView dialogoConfirmarPujaMedida = dialogoAlertas.findViewById(R.id.dialogoConfirmarPujaMedida);
        dialogoConfirmarPujaValor.setText(String.format("%s \u20ac", ValorNumerico.formatear(precioPujado)));
        dialogoConfirmarPujaCantidadDisponible.setText(cantidad);
        FiltroEntradaNumerica fen = null;
        // 0 means the bid is a count of lots, shown with the envase name and entered as a whole
        // number. 1 means a weight, shown with the unit and entered as a decimal. For any other
        // value no filter is set, and the Confirmar button never sends anything.
        if (asignacionDirecta.equals(0L)) {
            dialogoConfirmarPujaCantidad
                    .setText(ClienteAndroid.getContext().getResources().getString(R.string.dialogo_confirmar_puja_cantidad));
            dialogoConfirmarPujaMedida.setText(envase);
            dialogoConfirmarPujaCantidadValor.setInputType(InputType.TYPE_CLASS_NUMBER);
            fen = new FiltroEntradaNumerica();
            /* Se só hai un lote no turno, tanto para agrupados e non agrupados conviña saber o número de lotes
             * para non permitir o uso de botóns ascendentes e descendentes nin introducir directamente un número 
             * maior que o de lotes total dende teclado ao confirmar a puxa.
             * Se é un lote agrupado co usuario escolle o número de lotes agrupados.
             * Se é un lote non agrupado só permite introducir 1.
             */
            if (this.numeroLotes == 1) {
                dialogoConfirmarPujaCantidadValor.setFilters(new InputFilter[] { fen });
                dialogoConfirmarPujaCantidadValor.setEnabled(false);
                dialogoConfirmarPujaCantidadValor.setText("1");
            }
        } else if (asignacionDirecta.equals(1L)) {
            dialogoConfirmarPujaCantidad
                    .setText(ClienteAndroid.getContext().getResources().getString(R.string.dialogo_confirmar_puja_peso));
            dialogoConfirmarPujaMedida.setText(unidad);
            dialogoConfirmarPujaCantidadValor
                    .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            fen = new FiltroEntradaNumerica(2);
        }
        // Establecemos un filtro de texto que limitará el número de entrada de texto
        // a 2 números decimales
        if (fen != null && !Arrays.asList(dialogoConfirmarPujaCantidadValor.getFilters()).contains(fen)) {
            fen.setFiltroInicial(false);
            dialogoConfirmarPujaCantidadValor.setFilters(new InputFilter[] { fen });
        }
        // Obtemos a lista de clientes e seleccionamos o comprador actual
        List<Cliente> clientes = ClienteAndroid.getClientes();
        List<Cliente> respuesta = new ArrayList<Cliente>();
        Cliente comprador = null;
        // A client is offered only if it belongs to this lonja and its entity appears among the
        // turn's lots.
        for (Cliente cliente : clientes) {
            if (cliente.getLonjaId().equals(lonjaId) && comprobarIdEntidad(cliente.getEntidadId())) {
                respuesta.add(cliente);
            }
        }
        // With several matching clients, or none, a placeholder with a null id and an empty name is
        // put first and preselected, so the user has to pick one; Confirmar rejects the
        // placeholder. With exactly one match, that client is preselected.
        if (respuesta.size() != 1) {
            comprador = new Cliente(null, null, "");
            respuesta.add(0, comprador);
        } else {
            comprador = respuesta.get(0);
        }
        ArrayAdapter<Cliente> adaptador = new ArrayAdapter<Cliente>((Context) actividad,
                R.layout.spinner,
                respuesta);
        dialogoPujaCliente.setAdapter(adaptador);
        dialogoPujaCliente.setSelection(adaptador.getPosition(comprador));
        // The buttons are created without listeners and get them after show(). getButton returns
        // null before the dialog is shown, and a listener set this way does not dismiss the dialog
        // on its own.
        final AlertDialog alerta = builder
                .setNegativeButton(R.string.comun_retirar, null)
                .setPositiveButton(R.string.comun_confirmar, null).create();
        // The activity keeps the dialog together with the auction id, so later alerts can find and
        // dismiss it.
        actividad.setDialogoAlerta(alerta, subastaId);
        actividad.getDialogoAlerta().show();
        // Inidica que o dialogo de confirmar puxa está activo
        MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno)
                .setMostrandoDialogoConfirmacion(true);
        // Borra el evento OnClickListener por defecto para que no se cierre el dialogo
        alerta.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indica que xa non se está a mostrar o diálogo de confirmación de puxa
                MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno)
                        .setMostrandoDialogoConfirmacion(false);
                // Inicializa el identificador de la acción
                final String IDUnico = UUID.randomUUID().toString();
                // Envia o sinal de Retirar puxa
                MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno)
                        .enviarCancelarPuja(IDUnico);
                accionRetirarOConfirmarPuja(IDUnico, alerta);
            }
        });
        alerta.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The placeholder client has a null id, so choosing it shows a warning and
                        // keeps this dialog open.
                        Cliente cliente = (Cliente) dialogoPujaCliente.getSelectedItem();
                        if (cliente.getId() == null) {
                            mostrarErrorClienteVacio();
                        } else {
                            // wval is the amount in hundredths. For lots, "3" gives 300, and 300 /
                            // 100 = 3 is checked against numeroLotes. For weight, "12,5" gives
                            // 1250, checked against peso * 100, for example 2000 for 20.0.
                            int wval = 0;
                            Boolean pesoLotesCorrecto = false;
                            // Comproba se a compra é por oferta ou peso para facer a validación
                            // correspondente.
                            if (asignacionDirecta.equals(0L)) {
                                String cantidad = dialogoConfirmarPujaCantidadValor.getText().toString();
                                // An empty field shows the required-field error and sends nothing.
                                if (cantidad.isEmpty()) {
                                    mostrarErrorCantidadOPeso(dialogoConfirmarPujaCantidadValor, -1);
                                } else {
                                    wval = Integer.parseInt(cantidad) * 100;
                                    Integer lotesAgrupados = wval / 100;
                                    // A quantity of 0 is rejected, as in the weight branch.
                                    if (lotesAgrupados == 0) {
                                        mostrarErrorCantidadOPeso(dialogoConfirmarPujaCantidadValor, 0);
                                    } else if (lotesAgrupados > numeroLotes) {
                                        mostrarErrorCantidadOPeso(dialogoConfirmarPujaCantidadValor, 1);
                                    } else {
                                        pesoLotesCorrecto = true;
                                    }
                                }
                            } else if (asignacionDirecta.equals(1L)) {
                                String cantidad = dialogoConfirmarPujaCantidadValor.getText().toString();
                                if (cantidad.isEmpty()) {
                                    mostrarErrorCantidadOPeso(dialogoConfirmarPujaCantidadValor, -1);
                                } else {
                                    // En caso de ser un campo decimal ('.' ou ',') facemos este pasaxe
                                    // para multiplicar por 100
                                    if (cantidad.contains(",")) {
                                        cantidad = cantidad.replace(",", ".");
                                    }
                                    // Rounded to hundredths: the float of 1.17 times 100 falls
                                    // just below 117. A weight below 0.005 becomes 0, which is
                                    // rejected below.
                                    wval = Math.round(Float.parseFloat(cantidad) * 100);
                                    if (wval == 0) {
                                        mostrarErrorCantidadOPeso(dialogoConfirmarPujaCantidadValor, 0);
                                    } else if (wval > (int) (peso * 100)) {
                                        mostrarErrorCantidadOPeso(dialogoConfirmarPujaCantidadValor, 1);
                                    } else {
                                        pesoLotesCorrecto = true;
                                    }
                                }
                            }
                            if (pesoLotesCorrecto) {
                                // Indica que xa non se está a mostrar o diálogo de confirmación de puxa
                                MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno)
                                        .setMostrandoDialogoConfirmacion(false);
                                // Inicializa el identificador de la acción
                                final String IDUnico = UUID.randomUUID().toString();
                                // Envía la puja al servidor utilizando MQTT
                                MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno)
                                        .enviarConfirmarPuja(IDUnico, cliente.getId(), cliente.getDenominacionSocial(), Long.valueOf(wval));
                                accionRetirarOConfirmarPuja(IDUnico, alerta);
                            }
                        }
                    }
                });
    }

    /**
     * Accións cando se pulsa o botón Retirar ou Confirmar puxa
     * @param IDUnico O identificador da acción a realizar
     * @param dialogo O diálogo a tratar
     */
    private void accionRetirarOConfirmarPuja(final String IDUnico, final DialogInterface dialogo) {
        // Se agarda a que se completa a transacción
        final Handler handler = new Handler();
        // The request for IDUnico must already be registered by the enviar call made just before;
        // otherwise get returns null here.
        EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).setAccionVinculada((Activity) actividad, handler);
        // The Handler is created on the thread that handles the click, so this runnable re-posts
        // itself on that looper while the request is still in progress.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Se non finalizou a transmisión
                if (EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).isEnProgreso()) {
                    // Espérase ata que finalice
                    handler.post(this);
                } else {
                    // Finalizou a transmisión. Comprobanse os resultados
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // The dialog is closed only after the transmission ends, whether it
                            // succeeded or not.
                            dialogo.dismiss();
                            actividad.setDialogoAlerta(null, null);
                            // Se vai ter erro
                            if (!EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).getEnviada()) {
                                // Se está en subastas tarxetas
                                if (actividad instanceof SubastasTarjetasActivity) {
                                    operacionTurno.notificarErrorRetirarOConfirmarPuja();
                                } else {
                                    // Se está en estado de subasta
                                    ((Activity) actividad).finish();
                                }
                            }
                            // The request is always removed once handled, so the same IDUnico
                            // cannot be polled again.
                            EnvioPeticionesMQTT.getPeticionesMQTT().remove(IDUnico);
                        }
                    });
                }
            }
        });
    }

    /**
     * Comproba que o id da entidade está na lista de identidades de lotes
     * @param entidadId
     */
    private boolean comprobarIdEntidad(Long entidadId) {
        return idEntidadLotes.contains(entidadId);
    }

    /**
     * tipo -1 means the field is empty, 1 means more than is available, and 0 means a zero weight.
     * Any other value sets no error.
     */
    private void mostrarErrorCantidadOPeso(EditText dialogoConfirmarPujaCantidadValor, int tipo) {
        switch (tipo) {
        case -1:
            dialogoConfirmarPujaCantidadValor.setError(
                    ClienteAndroid.getContext().getResources().getString(R.string.formularios_campo_obligatorio));
            break;
        case 1:
            dialogoConfirmarPujaCantidadValor.setError(
                    ClienteAndroid.getContext().getResources().getString(R.string.dialogo_confirmar_puja_cantidad_no_disponible));
            break;
        case 0:
            dialogoConfirmarPujaCantidadValor.setError(
                    ClienteAndroid.getContext().getResources().getString(R.string.formularios_peso_turno_cero));
            break;
        }
    }

    /**
     * Shown over the confirmation dialog when no real client is selected. Its button only closes
     * this warning.
     */
    private void mostrarErrorClienteVacio() {
        Resources res = ((Context) actividad).getResources();
        AlertDialog.Builder dialogoAlerta = new AlertDialog.Builder((Context) this.actividad);
        dialogoAlerta.setTitle(res.getString(R.string.comun_aviso))
                .setMessage(res.getString(R.string.dialogo_puja_previa_no_cliente))
                .setPositiveButton(res.getString(R.string.comun_aceptar),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Non se necesita ningunha acción
                            }
                        })
                .show();

    }

}
