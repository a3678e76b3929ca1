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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.activities.validador.CampoError;
import gal.xunta.siscom.comandroid.activities.validador.Validador;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EnvioPeticionesMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoPeticionMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.Cliente;
import gal.xunta.siscom.comandroid.v2.entities.LoteTurno;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Crea el modal con los lotes para que sea seleccionada la puja
 * Se cargan los clientes para poder seleccionar el cliente que pujará
 * Devuelve el modal con la posibilidad de hacer puja o retirar la puja
 */
public class AlertaConfirmarPujaSeleccionLotesTarea extends AsyncTask<Void, Void, Void> {

    private AlertasActivity actividad;
    private Float precioPujado;
    private Long subastaId;
    private Long lonjaId;
    private Long asignacionDirecta;
    private Long idTurno;
    private TurnoSubasta turnoActual;
    private List<FilaLote> filasLote;
    private Long idCliente;
    private boolean esFijada;
    private boolean subastaSinLotes;
    private boolean subastaPorBarco;
    private boolean subastaPorTodo;
    private Subasta subasta;
    private View dialogoAlertas;
    private TableLayout tablaLotes;
    private LinearLayout contenedorFiltroEspecie, contenedorFiltroTamano;
    private Spinner filtroTamano, filtroEspecie;
    private ArrayList<String> tamanosLista;
    private ArrayList<String> especiesLista;
    private Validador validador;
    private View separador;
    private TextView labelNoHayResultados;
    private LinearLayout contenedorFiltroLotes;
    private OperacionTurno operacionTurno;
    /**
     * These are the entity ids of the turn's lots, filled in doInBackground and used to filter the
     * clients offered.
     */
    private HashSet<Long> idEntidadLotes = new HashSet<>();

    
    /**
     * This holds the checkbox state per lot id, so selections survive filter changes and
     * refreshes.
     */
    private Map<Long,Boolean> filasSeleccionadasAnteriormente = new HashMap<>();

    /**
     * One row per lot id, kept from the first time the lot is listed, so its selection and kilos
     * survive filter changes and a lot chosen under another filter is still validated and sent.
     */
    private Map<Long, FilaLote> filasPorLote = new LinkedHashMap<>();

    private RecyclerView lotesLista;

    public AlertaConfirmarPujaSeleccionLotesTarea(AlertasActivity actividad, Float precioPujado, Long subastaId,
                                                  Long lonjaId, Long asignacionDirecta, Long idTurno, boolean esFijada,
                                                  boolean subastaSinLotes, boolean subastaPorBarco, boolean subastaPorTodo,
                                                  Subasta subasta, OperacionTurno operacionTurno) {
        this.actividad = actividad;
        this.precioPujado = precioPujado;
        this.subastaId = subastaId;
        this.lonjaId = lonjaId;
        this.asignacionDirecta = asignacionDirecta;
        this.idTurno = idTurno;
        this.filasLote = new ArrayList<>();
        this.validador = new Validador();
        this.esFijada = esFijada;
        this.subastaSinLotes = subastaSinLotes;
        this.subastaPorBarco = subastaPorBarco;
        this.subastaPorTodo = subastaPorTodo;
        this.subasta = subasta;
        this.operacionTurno = operacionTurno;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            //Obtenemos los datos del turno
            turnoActual = ClienteAndroid.getServicio().detallesTurno(
                ClienteAndroid.getUsuario(), ClienteAndroid.getTokenAutenticacion(), idTurno, lonjaId);
            if (turnoActual == null){
               // A null turn cancels the task. publishProgress is then never called, so no dialog
               // is built.
               cancel(true);
            }  else {
                // Cargamos los lotes de los turnos
                ((Activity) actividad).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater inflater = LayoutInflater.from((Context) actividad);
                        dialogoAlertas = inflater.inflate(R.layout.dialog_confirmar_puja_seleccion_lotes, null);
                        TextView tituloPuja = dialogoAlertas.findViewById(R.id.dialogoConfirmarPujaTitulo);
                        // Si es una compra fijada cambiamos el titulo del modal
                        if (esFijada) {
                            tituloPuja.setText(dialogoAlertas.getContext().getResources().getString(
                                    R.string.dialogo_confirmar_puja_fijada_titulo));
                        }
                        // Añadimos los lotes disponibles en el turno
                        for (LoteTurno loteTurno : turnoActual.getLotesTurno()) {
                            idEntidadLotes.add(loteTurno.getIdEntidad());
                        }
                        publishProgress();
                    }
                });
            }

        } catch (ConexionRestException e) {
            // On a connection error the message is shown with an intent to SesionesActivity, and
            // no dialog is built.
            Intent intent = new Intent((Activity) actividad, SesionesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ClienteAndroid.publicarMensaje((Activity) actividad, e.getMessage(), intent);
        }
        return null;
    }

    
    @Override
    protected void onProgressUpdate(Void... values) {
        // The activity keeps one alert dialog at a time, so any previous one is dismissed and
        // cleared before this one replaces it.
        if (actividad.getDialogoAlerta() != null) {
            actividad.getDialogoAlerta().dismiss();
            actividad.setDialogoAlerta(null, null);
        }
        // Creamos el builder del dialogo
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) actividad);
        builder.setView(dialogoAlertas);
        // Evitamos que se cierre al pulsar fuera
        builder.setCancelable(false);

        // Cargamos los elementos del dialogo
        tablaLotes = dialogoAlertas.findViewById(R.id.listaLotes);
        View columnaSeleccionLotes = dialogoAlertas.findViewById(R.id.columnaSeleccionLotes);
        lotesLista = dialogoAlertas.findViewById(R.id.lotes_lista);
        
        TextView headerKilos = tablaLotes.findViewById(R.id.headerKilos);
        contenedorFiltroTamano = dialogoAlertas.findViewById(R.id.contenedorFiltroTamano);
        contenedorFiltroEspecie = dialogoAlertas.findViewById(R.id.contenedorFiltroEspecie);
        filtroTamano = dialogoAlertas.findViewById(R.id.filtroTamano);
        filtroEspecie = dialogoAlertas.findViewById(R.id.filtroEspecie);
        labelNoHayResultados = dialogoAlertas.findViewById(R.id.labelNoHayResultados);

        lotesLista.setHasFixedSize(true);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager((Context) actividad);
        lotesLista.setLayoutManager(layoutManager);

        
        LotesListaAdapter adapter = new LotesListaAdapter();
        lotesLista.setAdapter(adapter);

        // Si la subasta no es por BARCO ni por TODO ocultamos el filtro de especie
        if(!subastaPorBarco && !subastaPorTodo) {
             contenedorFiltroEspecie.setVisibility(View.GONE);
        }
        // Sin asignación directa quitamos la cabecera de kilos a consumir
        if (asignacionDirecta.equals(0L)) {
            headerKilos.setVisibility(View.GONE);
        }
        if (subastaSinLotes) {
            tablaLotes.setVisibility(View.GONE);
        }

        // Sets keep only the distinct sizes and species used to build the filters.
        Set<String> tamanos = new HashSet<>();
        Set<String> especies = new HashSet<>();
        // Añadimos los lotes y recogemos los tamaños y especies distintos
        for (LoteTurno loteTurno : turnoActual.getLotesTurno()) {
            anadirLotes(loteTurno);
            tamanos.add(loteTurno.getTamanho());
            especies.add(loteTurno.getEspecie());
        }
        crearFiltrosLotes(tamanos, especies);

        // Obtenemos la lista clientes
        Spinner spinner = dialogoAlertas.findViewById(
                R.id.dialogoConfirmarPujaClienteValor);

        TextView precioPuja = dialogoAlertas.findViewById(R.id.dialogoConfirmarPujaValor);
        // The bid price is shown formatted, followed by the euro sign.
        precioPuja.setText(String.format("%s €", ValorNumerico.formatear(precioPujado)));

        // cargar combo con clientes en ltoe
        List<Cliente> clientes = ClienteAndroid.getClientes();
        List<Cliente> clientesLonja = new ArrayList<>();
        for (Cliente c : clientes) {
            // Filtramos los clientes que pertenecen a la lonja actual
            // Comprobamos si existe algún lote en la subasta que pertenece al cliente
            if (c.getLonjaId().equals(lonjaId) && (comprobarIdEntidad(c.getEntidadId()) || subastaSinLotes)) {
                clientesLonja.add(c);
            }
        }

        final Cliente clienteActual;
        //A los clientes les metemos un texto en blanco por si no se elije este sea nulo
        // With no client at all the blank one is the only choice, so Confirmar asks for one.
        if (clientesLonja.size() != 1) {
            clienteActual = new Cliente(null, null, "");
            clientesLonja.add(0, clienteActual);
        } else {
            clienteActual = clientesLonja.get(0);
        }

        // Cargamos el spinner con los clientes
        ArrayAdapter<Cliente> arrayAdapter = new ArrayAdapter<>(
                (Context) actividad, R.layout.spinner, clientesLonja);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(arrayAdapter.getPosition(clienteActual));

        // Agregamos los botones
        final AlertDialog alerta = builder.setNegativeButton(
                R.string.comun_retirar, null).setPositiveButton(R.string.comun_confirmar, null).create();

        // The dialog is registered with the activity under subastaId before it is shown. The turn
        // is then flagged as showing the confirmation, and both buttons clear that flag before
        // acting.
        actividad.setDialogoAlerta(alerta, subastaId);
        actividad.getDialogoAlerta().show();
        // El dialogo se está mostrando en la pantalla
        MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno).setMostrandoDialogoConfirmacion(true);

        //Asignamos la acción de retirar puja el dialog
        alerta.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno).setMostrandoDialogoConfirmacion(false);
                // Generamos el id único
                String IDUnico = UUID.randomUUID().toString();
                // Enviamos la cancelacion puja
                MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno).enviarCancelarPuja(IDUnico);
                //Comprobamos el estado de nuestro mensaje hasta que este sea enviado
                accionRetirarOConfirmarPuja(IDUnico, alerta);
            }
        });

        //Asignamos la acción de confirmar puja el dialog
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comprobamos que el cliente no ha sido seleccionado
                final Cliente clienteSeleccionado = (Cliente) spinner.getSelectedItem();

                // The blank placeholder client has a null id, which means no client was chosen.
                if (clienteSeleccionado.getId() == null) {
                    mostrarErrorClienteVacio();
                } else if (validar()) {
                    MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno).setMostrandoDialogoConfirmacion(false);
                    // Generamos un id único
                    String IDUnico = UUID.randomUUID().toString();
                    // Confirmamos la puja
                    confirmarPuja(IDUnico, clienteSeleccionado);
                    // Comprobamos si nuestro mensaje se envia correctamente
                    accionRetirarOConfirmarPuja(IDUnico, alerta);
                } else {
                    // The validador holds the kilos error of the failing row. If it holds none, no
                    // lot was chosen and the no-lots notice is shown instead.
                    if (validador.hayErrores()) {
                        validador.mostrarErrores();
                    } else {
                        mostrarErrorSinLotes();
                    }
                }
            }
        });

        // Ocultamos los lotes en subastas compra fijada que no permiten seleccionar los lotes
        if (subasta.getPermitirSeleccionarPesadas() != null && !subasta.getPermitirSeleccionarPesadas() && subasta.getTipoSubasta().equals("0")) {
        	separador.setVisibility(View.GONE);
            contenedorFiltroLotes.setVisibility(View.GONE);
            columnaSeleccionLotes.setVisibility(View.GONE);
        }

    }

    // Observamos el estado del mensaje
    // hasta que deje de estar en progreso
    private void accionRetirarOConfirmarPuja(final String IDUnico, final DialogInterface dialogo) {
        final Handler handler = new Handler();
        // The send call just before is expected to have registered an entry under IDUnico. The
        // lookup here and the polling below both use that entry without a null check.
        final EstadoPeticionMQTT estado = EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico);
        // Vinculamos la actividad actual a la petición MQTT
        estado.setAccionVinculada((Activity) actividad, handler);
        handler.post(new Runnable() {
            public void run() {
            	// The runnable reposts itself to the same handler until the request is no longer
            	// in progress. It runs on the looper of the thread that created the handler, which
            	// here is the click thread.
            	if (EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).isEnProgreso()) {
                    handler.post(this);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Cerramos el dialogo
                            dialogo.dismiss();
                            // Eliminamos la alerta donde se mostrará el pop up cuando se finalice
                            // la accion
                            actividad.setDialogoAlerta(null, null);
                            // Si el mensaje no se ha enviado notificamos el error
                            // o volvemos atrás
                            if (!EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).getEnviada()) {
                                // When the request was not sent, the card activity reports the
                                // error through operacionTurno. Any other activity is closed
                                // instead.
                                if (actividad instanceof SubastasTarjetasActivity) {
                                    operacionTurno.notificarErrorRetirarOConfirmarPuja();
                                } else {
                                    ((Activity) actividad).finish();
                                }
                            }
                            // Eliminamos la entrada de nuestra peticion enviada de la tabla
                            EnvioPeticionesMQTT.getPeticionesMQTT().remove(IDUnico);
                        }
                    });
                }
            }
        });
    }

    private void crearFiltrosLotes(Set<String> tamanos, Set<String> especies) {
        // These two fields are assigned here and used again at the end of onProgressUpdate.
        this.separador = dialogoAlertas.findViewById(R.id.separador);
        this.contenedorFiltroLotes = dialogoAlertas.findViewById(R.id.contenedorFiltroLotes);
        // Quitamos los filtros si no tienen mas que un elemento cada uno
        if (tamanos.size() < 2) {
            contenedorFiltroTamano.setVisibility(View.GONE);
        }
        if (especies.size() < 2) {
            contenedorFiltroEspecie.setVisibility(View.GONE);
        }
        // Quitamos los detalles que están encima de los lotes
        if (tamanos.size() < 2 && especies.size() < 2) {
            this.separador.setVisibility(View.GONE);
            this.contenedorFiltroLotes.setVisibility(View.GONE);
        } else {
            tamanosLista = new ArrayList<>(tamanos);
            // Añadimos la opción de filtrar Todos
            tamanosLista.add(0, "Todos");

            ArrayAdapter<String> arrayAdapterTamanos = new ArrayAdapter<>((Context) actividad,
                    R.layout.spinner, tamanosLista);
            filtroTamano.setAdapter(arrayAdapterTamanos);

            // Creacion filtro especie
            especiesLista = new ArrayList<>(especies);
            especiesLista.add(0, "Todos");

            ArrayAdapter<String> arrayAdapterTipos = new ArrayAdapter<>((Context) actividad,
                    R.layout.spinner, especiesLista);
            filtroEspecie.setAdapter(arrayAdapterTipos);
        }

        // Listeners para limpiar la tabla de lotes y aplicar el nuevo filtro
        AdapterView.OnItemSelectedListener changeListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                eliminarTablaLotes();
                aplicarFiltro();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        filtroTamano.setOnItemSelectedListener(changeListener);
        filtroEspecie.setOnItemSelectedListener(changeListener);
    }

    private void aplicarFiltro() {
        String tamanoElegido = (String) filtroTamano.getSelectedItem();
        String tipoElegido = (String) filtroEspecie.getSelectedItem();
        int loteContador = 0;

        // The list is rebuilt from the turn's lots on every filter change, with each lot's kept
        // row (filasPorLote), so its selection and kilos survive.
        filasLote = new ArrayList<>();
        filasLote.clear();

        for (LoteTurno loteTurno : turnoActual.getLotesTurno()) {
            // Filtramos por tamaño o especie o nada
            if ((loteTurno.getTamanho().equals(tamanoElegido) || tamanoElegido.equals("Todos")) &&
                    ((loteTurno.getEspecie().equals(tipoElegido) || tipoElegido.equals("Todos")))) {
                anadirLotes(loteTurno);
                loteContador++;
            }
        }

        lotesLista.getAdapter().notifyDataSetChanged();
        //Si no salen lotes salta el aviso
        if (loteContador == 0) {
            labelNoHayResultados.setVisibility(View.VISIBLE);
        } else {
            labelNoHayResultados.setVisibility(View.GONE);
        }
    }

    private void eliminarTablaLotes() {
        int numeroHijos = tablaLotes.getChildCount();
        // Eliminamos todos los elementos menos el header
        for (int i = 0; i < numeroHijos - 1; i++) {
            tablaLotes.removeView(tablaLotes.getChildAt(1));
        }
    }

    private boolean comprobarIdEntidad(Long id) {
        return this.idEntidadLotes.contains(id);
    }

    /**
     * Método que envía la puja por mqtt
     *
     * @param IDUnico identificador de la petición
     * @param clienteSeleccionado cliente que realiza la puja
     */
    private void confirmarPuja(String IDUnico, Cliente clienteSeleccionado) {

        HashMap<Long, Long> idLoteRealizados = new HashMap<>();



        // Según el valor del campo asignación hay que enviar la cantidad del turno con o sin kilos.
        for(FilaLote fila : this.filasPorLote.values()){
            if (fila.isSeleccionado()) {
                // With asignacionDirecta 1 the amount sent is the kilos entered times 100,
                // rounded, so 10.15 kg is sent as 1015. With any other value the lot's own
                // quantity string is parsed as a whole number and sent unchanged. Only selected
                // rows, shown or not under the current filter, go into the map, keyed by lot id.
                Long cantidadAEnviar = asignacionDirecta.equals(1L) ?
                        (long) Math.round(fila.getKilos() * 100):
                        Long.parseLong(fila.getLoteTurno().getCantidad());
                idLoteRealizados.put(fila.getLoteTurno().getId(), cantidadAEnviar);

            }

        }

        MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno).enviarConfirmarPuja(IDUnico, clienteSeleccionado.getId(),
                clienteSeleccionado.getDenominacionSocial(), idLoteRealizados);
    }

    /**
     * Mostramos que no se han selecciondo lotes
     */
    private void mostrarErrorSinLotes() {
        Resources resources = ((Context) actividad).getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) actividad);
        builder.setTitle(resources.getString(R.string.comun_aviso))
                .setMessage(resources.getString(R.string.dialogo_puja_previa_no_lotes))
                .setPositiveButton(resources.getString(R.string.comun_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) { }
                })
                .show();
    }

    /**
     * Mostramos que no hay cliente seleccionado
     */
    private void mostrarErrorClienteVacio() {
        Resources resources = ((Context) actividad).getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) actividad);
        builder.setTitle(resources.getString(R.string.comun_aviso))
                .setMessage(resources.getString(R.string.dialogo_puja_previa_no_cliente))
                .setPositiveButton(resources.getString(R.string.comun_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo, int id) { }
                })
                .show();
    }

    /**
     * Método que valida que haya algun valor válido en kilos en cada lote seleccionado
     *
     * @return true si todos los campos son válidos
     */
    private boolean validar() {
        validador.limpiarErrores();

        // Auctions without lots need no lot validation.
        if (subastaSinLotes) {
            return true;
        }

        // Only selected rows are checked, and only with asignacionDirecta 1. Kilos must be
        // present, non-zero and no greater than the lot quantity. The first failing row gets its
        // error and validation stops there.
        boolean hayLoteSeleccionado = false;
        for (FilaLote filaLote : filasPorLote.values()) {
            hayLoteSeleccionado |= filaLote.isSeleccionado();
            if (asignacionDirecta.equals(1L) && filaLote.isSeleccionado()){
                Float kilosLote = filaLote.getKilos();
                if (kilosLote == null) {
                    filaLote.setErrorValidacionKilos(((Context) actividad).getResources().getString(
                            R.string.formularios_campo_obligatorio));
                    return false;
                } else if (kilosLote == 0) {
                    filaLote.setErrorValidacionKilos(((Context) actividad).getResources().getString(
                            R.string.formularios_peso_turno_cero));
                    return false;
                } else if (kilosLote > filaLote.getLoteTurno().getCantidadAsFloat()) {
                    filaLote.setErrorValidacionKilos(((Context) actividad).getResources().getString(
                            R.string.formularios_peso_turno_excedida));
                    return false;
                }
            }


        }
        // Without a chosen lot there is nothing to bid for, unless this fixed purchase offers no
        // choice of lots.
        return hayLoteSeleccionado || (subasta.getPermitirSeleccionarPesadas() != null
                && !subasta.getPermitirSeleccionarPesadas() && subasta.getTipoSubasta().equals("0"));
    }

    private void anadirLotes(final LoteTurno loteTurno) {

        Boolean loteSeleccionado = esSeleccionadaAnteriorFilaLote(loteTurno);

        FilaLote filaLote = new FilaLote(loteTurno, loteSeleccionado);
        if (!filasPorLote.containsKey(loteTurno.getId())) {
            filasPorLote.put(loteTurno.getId(), filaLote);
        }
        filasLote.add(filasPorLote.get(loteTurno.getId()));
    }

    /**
     * A lot that was never toggled starts unselected.
     */
    private Boolean esSeleccionadaAnteriorFilaLote(LoteTurno loteTurno) {
        Boolean loteSeleccionado = filasSeleccionadasAnteriormente.get(loteTurno.getId());
        return loteSeleccionado != null ? loteSeleccionado : false;
    }

    
    private class LotesListaAdapter extends RecyclerView.Adapter<LotesListaAdapter.FilaLoteViewHolder > {

        @Override
        public FilaLoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Crear una nueva vista

            View vistaFilaLote = LayoutInflater.from((Context) actividad)
                    .inflate(R.layout.columna_seleccion_lotes, viewGroup, false);

            return new FilaLoteViewHolder(vistaFilaLote);
        }

        @Override
        public void onBindViewHolder(FilaLoteViewHolder viewHolder, int i) {

            final FilaLote filaLote = filasLote.get(i);
            // The holder's kilos field writes to this row from now on, and shows its kilos.
            viewHolder.filaLote = filaLote;
            viewHolder.kilos.setText(filaLote.kilos);

            viewHolder.kilos.setEnabled(filaLote.seleccionado);

            viewHolder.descripcion.setText(filaLote.descripcion);
            viewHolder.cantidad.setText(filaLote.cantidad);

            int color = ((Context) actividad).getResources().getColor(R.color.campo_texto_inactivo);
            if (filaLote.seleccionado) {
                color = ((Context) actividad).getResources().getColor(R.color.campo_texto_activo);
            }
            viewHolder.descripcion.setTextColor(color);
            viewHolder.cantidad.setTextColor(color);

            int visibilidadContenedorKilos = filaLote.contenedorKilosVisible ? View.VISIBLE : View.GONE;
            viewHolder.contenedorKilos.setVisibility(visibilidadContenedorKilos);

            viewHolder.kilos.setEnabled(filaLote.seleccionado);

            // Ocultamos los lotes en subastas compra fijada que no permiten seleccionar los lotes
            if (subasta.getPermitirSeleccionarPesadas() != null &&
                    !subasta.getPermitirSeleccionarPesadas() &&
                    subasta.getTipoSubasta().equals("0")) {
                viewHolder.columnaSeleccionLotes.setVisibility(View.GONE);
            } else {
                viewHolder.selectorLote.setChecked(filaLote.seleccionado);

                viewHolder.selectorLote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The selection is kept on the row model and in the map, not on the
                        // ViewHolder, because ViewHolders are reused while scrolling.
                        filaLote.seleccionado = ((CheckBox)v).isChecked();
                        //guardamos la seleccion para cuando se refresca el recycler
                        //no la guardamos en los campos del viewholder porque el recycler reutiliza
                        //los ViewHolder al hacer scroll y pisaría los valores y posiciones del listado
                        filasSeleccionadasAnteriormente.put(filaLote.getLote().getId(),filaLote.seleccionado);
                        //recargamos todo el listado
                        notifyDataSetChanged();
                    }
                });
            }

            // Errors are also registered with the validador during binding (see
            // setErrorValidacionKilos).
            if (filaLote.errorValidacionKilos != null) {
                validador.anadirError(new CampoError(viewHolder.kilos, filaLote.errorValidacionKilos));
            }
        }

        @Override
        public int getItemCount() {
            return filasLote.size();
        }

        public class FilaLoteViewHolder extends RecyclerView.ViewHolder{

            private final LinearLayout columnaSeleccionLotes;
            private final CheckBox selectorLote;
            private final TextView descripcion;
            private final TextView cantidad;
            private final LinearLayout contenedorKilos;
            private final EditText kilos;
            private FilaLote filaLote;


            public FilaLoteViewHolder(View vistaFilaLote) {
                super(vistaFilaLote);

                this.columnaSeleccionLotes = vistaFilaLote.findViewById(R.id.columnaSeleccionLotes);
                this.selectorLote = vistaFilaLote.findViewById(R.id.selectorLote);
                this.descripcion = vistaFilaLote.findViewById(R.id.descripcion);
                this.cantidad = vistaFilaLote.findViewById(R.id.cantidad);
                this.contenedorKilos = vistaFilaLote.findViewById(R.id.contenedorKilos);
                this.kilos = vistaFilaLote.findViewById(R.id.kilos);
                // The typed kilos go to the bound row, where validar and confirmarPuja read them.
                this.kilos.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        filaLote.setKilos(s.toString());
                    }
                });

            }
        }
    }

    private class FilaLote {

        private String kilos = null;
        private String errorValidacionKilos;
        private String descripcion;
        private final LoteTurno loteTurno;
        private boolean seleccionado;
        private String cantidad;
        private boolean contenedorKilosVisible;

        FilaLote(final LoteTurno loteTurno, boolean loteSeleccionado) {
            // For example, "Especie\n(Proc - 12) - \nTamano"; the procedencia part appears only
            // when mostrarProveedor is true.
            String descripcion = loteTurno.getEspecie() + "\n(";
            if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor()) {
                descripcion += loteTurno.getProcedencia() + " - ";
            }
            this.descripcion = descripcion + loteTurno.getNumPesada() + ") - \n" + loteTurno.getTamanho();
            this.loteTurno = loteTurno;
            this.seleccionado = loteSeleccionado;
            this.cantidad = Informacion.obtenerIndicadorCantidad(subasta,
                    loteTurno.getNumEjemplares().intValue(), ValorNumerico.formatear(loteTurno.getCantidadAsFloat()),
                    loteTurno.getUnidad(), String.valueOf(loteTurno.getNumeroEnvases()),
                    loteTurno.getEnvase());

            // The kilos input is shown unless asignacionDirecta is 0, which matches the hidden
            // kilos header.
            this.contenedorKilosVisible = !asignacionDirecta.equals(0L);

        }

        public Float getKilos() {
            // A null or empty text, or one that is no number such as a lone separator, counts as
            // no kilos, which validar reports as a required field. A decimal comma is taken.
            if (kilos == null || kilos.isEmpty()) {
                return null;
            }
            try {
                return Float.valueOf(kilos.replace(",", "."));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public void setKilos(String kilos) {
            this.kilos = kilos;
        }

        public String getErrorValidacionKilos() {
            return errorValidacionKilos;
        }

        public void setErrorValidacionKilos(String errorValidacionKilos) {
            this.errorValidacionKilos = errorValidacionKilos;
            // The row shown for this lot takes the error now, so the validador holds it when
            // validar returns; binding the row again adds it as well.
            RecyclerView.ViewHolder fila = filasLote.contains(this) ?
                    lotesLista.findViewHolderForAdapterPosition(filasLote.indexOf(this)) : null;
            if (fila != null) {
                validador.anadirError(new CampoError(((LotesListaAdapter.FilaLoteViewHolder) fila).kilos, errorValidacionKilos));
            }
        }

        public LoteTurno getLoteTurno() {
            return loteTurno;
        }

        public boolean isSeleccionado() {
            return seleccionado;
        }

        public LoteTurno getLote() {
            return loteTurno;
        }
    }
}
