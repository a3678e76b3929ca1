/*
 * Shows one card per turn of each auction the user is enrolled in and keeps those cards in step
 * with live updates from the MQTT auction pool. ObtenerSubastasAsyncTask fetches the enrolled
 * auctions over REST, creates a SubastaThread module and session subscription for each new
 * auction, and then builds the card list and adapter. After that it registers this activity as the
 * pool observer. Pool callbacks arrive off the UI thread and post their list and adapter changes
 * to the main looper. Card order, collapse state, the static market filter and the "only active"
 * preference decide which cards exist and in what order. onDestroy detaches every observer again.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.OnFinishPujaPreviaTaskInterface;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarNoConexionTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.SubastaNotificaciones;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.ObservadorProcesoSubasta;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.TarjetaTurno;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.TarjetaTurnoAdapter;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.TarjetaTurnoViewHolder;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.pujaprevia.MostrarDialogoPujaPreviaTask;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EnvioPeticionesMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionPing;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.util.LogMQTT;
import gal.xunta.siscom.comandroid.util.PhoneCallListener;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SubastasTarjetasActivity extends ActividadConMenu implements ObservadorProcesoSubasta, AlertasActivity {
    /**
     * Kept so anonymous listeners and runnables can pass the activity, where a bare this would
     * mean the inner object.
     */
    private SubastasTarjetasActivity activity = this;
    private SwipeRefreshLayout deslizarParaActualizarLayout;

    private RecyclerView tarjetaTurnoRecyclerView;
    /**
     * The same list object is handed to the adapter, so adding or removing here changes what the
     * RecyclerView shows; changes are made on the main looper and then notified to the adapter.
     */
    private List<TarjetaTurno> tarjetaTurnoLista;
    private TarjetaTurnoAdapter tarjetaTurnoAdapter;
    private LinearLayoutManager listaSubastasLayoutManager;

    private TextView subastasLonxaVacio = null;
    TelephonyManager telephonyManager = null;
    PhoneCallListener phoneCallListener = null;

    /**
     * calidadConexionComprobada limits the connection check to once per instance.
     * comprobarFiltroLonjaPrevio lets onStart and onResume share one filter check: onStart runs it
     * and clears the flag, so the following onResume skips it and sets the flag again. A resume
     * with no start before it, such as after a pause, then runs the check itself and refreshes the
     * cards.
     */
    private boolean calidadConexionComprobada;    private boolean comprobarFiltroLonjaPrevio = true;
    /**
     * True from onStart until onStop; exposed through isMostrandoActividad.
     */
    private boolean mostrandoActividad;

    private LinearLayout filtroLonjaLayout;
    private HorizontalScrollView filtroLonjaHorizontalScrollView;
    private TextView filtroLonjaTextView;

    /**
     * Static, so the market filter outlives this instance and applies to the next one. A null
     * value means no filter, that is, every market is shown.
     */
    public static List<String> lonjasSeleccionadasFiltrado;
    private boolean mostrarSoloTurnosActivos;

    /**
     * While either flag is set, onDatoTurnoCambiado does not notify row changes. A drag or a
     * collapse animation is then not disturbed by rebinding.
     */
    private boolean arrastrandoAlgunaTarjeta;
    private boolean colapsandoExpandiendoAlgunaTarjeta;

    /**
     * The card whose pre-bid dialog was opened last.
     */
    private TarjetaTurno tarjetaDialogoPujaPrevia;

    private AlertDialog dialogoAlerta;
    /**
     * The auction that the open alert dialog belongs to. eliminarTurnosSubasta uses it to close
     * that dialog when the auction is removed.
     */
    private Long dialogoAlertaSubastaId;
    private MostrarDialogoPujaPreviaTask mostrarDialogoPujaPreviaTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the home button, which onOptionsItemSelected uses to open and close the side
        // drawer.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setLogo(R.drawable.menu);
        setTitle(R.string.menu_subastas_favoritas);
        setContentView(R.layout.activity_subastastarjetas);
        // Keeps the screen on while this list is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.filtroLonjaLayout = findViewById(R.id.filtroLonjaLayout);
        this.filtroLonjaHorizontalScrollView = findViewById(R.id.filtroLonjaHorizontalScrollView);
        this.filtroLonjaTextView = findViewById(R.id.filtroLonjaTextView);

        subastasLonxaVacio = findViewById(R.id.sinsubastas);

        this.tarjetaTurnoRecyclerView = findViewById(R.id.my_recycler_view);
        // Sin animaciones al cambiar una tarjeta
        ((SimpleItemAnimator) this.tarjetaTurnoRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        this.listaSubastasLayoutManager = new LinearLayoutManager(this);
        this.tarjetaTurnoRecyclerView.setLayoutManager(this.listaSubastasLayoutManager);
        // A long press drags a card up or down; dropping it saves the order.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder origen, RecyclerView.ViewHolder destino) {
                // The adapter handles the reorder of its list. Returning true accepts each step of
                // the drag.
                tarjetaTurnoAdapter.onItemMove(origen.getAdapterPosition(), destino.getAdapterPosition());
                return true;
            }

            // Swipe directions are 0, so no swipe can reach this.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direccion) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int estado) {
                // Any state other than dragging, including the idle state sent on release, is
                // treated as a drop. The order is therefore saved whenever a drag ends.
                if (estado == ItemTouchHelper.ACTION_STATE_DRAG) {
                    onDrag();
                } else {
                    onDrop();
                }
            }
        }).attachToRecyclerView(this.tarjetaTurnoRecyclerView);

        // Read before the first fetch so crearTarjetas already applies the stored choice.
        this.mostrarSoloTurnosActivos = getPreferenciaVisualizacion();

        deslizarParaActualizarLayout = findViewById(R.id.deslizarParaActualizarLayout);
        deslizarParaActualizarLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull both fetches the auctions again and rebuilds the cards in
                // onPostExecute.
                new ObtenerSubastasAsyncTask().execute();
            }
        });

        if(ClienteAndroid.finalizarActividadesPrevias) {
            // The global flag is only cleared here; nothing else in this screen reads it.
            ClienteAndroid.finalizarActividadesPrevias = false;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        this.mostrandoActividad = true;
        if (lonjasSeleccionadasFiltrado != null) {
            // The cards are not refreshed here because the fetch started just below rebuilds them
            // anyway.
            comprobarFiltroLonjaPrevio(false);
        }
        comprobarFiltroLonjaPrevio = false;

        // Obtiene los turnos de las subastas inscritas
        new ObtenerSubastasAsyncTask().execute();

        // The ping check runs once per instance, on the first start.
        if (!this.calidadConexionComprobada) {
            comprobarConexion();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume. onStop releases it unless a call is being received.
        initPhoneListener();
        // A resume that follows onStart finds the flag false and skips the check that onStart
        // already ran.
        if (comprobarFiltroLonjaPrevio) {
            if (lonjasSeleccionadasFiltrado != null) {
                comprobarFiltroLonjaPrevio(true);
            }
        } else {
            comprobarFiltroLonjaPrevio = true;
        }
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.mostrandoActividad = false;

        // Cancels a pending pre-bid task and closes its dialog so neither stays behind the hidden
        // screen.
        if(mostrarDialogoPujaPreviaTask!= null) {
            mostrarDialogoPujaPreviaTask.cancel(true);
            if(mostrarDialogoPujaPreviaTask.getAlert() != null) {
                if(mostrarDialogoPujaPreviaTask.getAlert().isShowing()) {
                    mostrarDialogoPujaPreviaTask.getAlert().dismiss();
                }
            }
        }

        // Not forced: the call listener stays registered while a call is coming in.
        destroyPhoneListener(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: queued MQTT actions tied to this activity are cancelled, the call
        // listener is removed by force, then every turn, module and card observer is detached, and
        // finally the pool observer.
        EnvioPeticionesMQTT.cancelarAccionesVinculadas(this);
        destroyPhoneListener(true);
        desuscribirTarjetas();
        MQTTSubastaPool.eliminarObservador();
    }

    @Override protected void onNewIntent(Intent intent){
        // A notification delivered while this activity already exists only scrolls to the card of
        // its turn.
        if (abiertoDesdeNotificacion(intent)) {
            scrollATarjeta(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_missubastas, menu);

        // mutate() gives this menu icon its own drawable state, so the tint does not reach other
        // users of the same resource.
        Drawable drawable = menu.getItem(0).getIcon();
        drawable.mutate();
        drawable.setColorFilter(getResources().getColor(R.color.filtro_lonja_icono), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home toggles the drawer; the filter action and any other item both need the adapter, so
        // they do nothing until the first fetch has finished.
        if (item.getItemId() == android.R.id.home){
            /* Método para abrir y cerrar el menú lateral */
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        } else if (item.getItemId() == R.id.accionFiltroLonja) {
            if (tarjetaTurnoAdapter != null) {
                // With no enrolled markets there is nothing to filter, so only a message is shown.
                if (ClienteAndroid.lonjasSesionesInscrito.size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sin_lonjas), Toast.LENGTH_LONG).show();
                } else {
                    mostrarLonjasParaFiltrar();
                }
            }
        } else {
            if (tarjetaTurnoAdapter != null) {
                mostrarOpcionesVisualizacion();
            }
        }

        return true;
    }

    /* Método callback para los cambios en datos operacionales de los turnos -y dialogos-  de MQTTSubastaPool */
    @Override
    public synchronized void onDatoTurnoCambiado(TarjetaTurno tarjetaTurno) {

        // The lot count arrives as text; a non-numeric value makes parseInt throw before any of
        // the checks below run.
        Integer lotes = Integer.parseInt(tarjetaTurno.getLotes());

        // Closes the fixed-bid dialog once bidding on this turn no longer applies: the turn was
        // won, a bid is in progress, the turn was discarded or closed, or a lot-based auction has
        // 0 lots left. The keyboard is hidden first because the dialog takes text input.
        if (getDialogoAlerta() != null && tarjetaTurno.getOperacionTurno().isMostrandoDialogoFijarPuja() &&
                (tarjetaTurno.isTurnoGanado() || tarjetaTurno.getOperacionTurno().isPujando() ||
                        tarjetaTurno.getOperacionTurno().getEstado() == EstadoOperacionSubasta.DESCARTADO ||
                        tarjetaTurno.getOperacionTurno().getEstado() == EstadoOperacionSubasta.CERRADO ||
                        (!tarjetaTurno.isSubastaSinLotes() && lotes.equals(0)))) {

            tarjetaTurno.getOperacionTurno().setMostrandoDialogoFijarPuja(false);
            ViewUtils.ocultarTeclado(this);
            getDialogoAlerta().dismiss();
            setDialogoAlerta(null, null);
        }

        // Closes the confirmation dialog on discard, close, bid withdrawal or 0 lots. Both checks
        // act on the single dialog field shared by all cards.
        if (getDialogoAlerta() != null && tarjetaTurno.getOperacionTurno().isMostrandoDialogoConfirmacion() &&
                (tarjetaTurno.getOperacionTurno().getEstado() == EstadoOperacionSubasta.DESCARTADO ||
                        tarjetaTurno.getOperacionTurno().getEstado() == EstadoOperacionSubasta.CERRADO ||
                        tarjetaTurno.getOperacionTurno().getEstado() == EstadoOperacionSubasta.PUJA_RETIRADA ||
                        (!tarjetaTurno.isSubastaSinLotes() && lotes.equals(0)))) {

            tarjetaTurno.getOperacionTurno().setMostrandoDialogoConfirmacion(false);
            getDialogoAlerta().dismiss();
            setDialogoAlerta(null, null);
        }

        // A discarded turn that still has a card gets its own message; toastSubastaCerrada skips
        // this state.
        if (tarjetaTurno.getEstado().equals(EstadoOperacionSubasta.DESCARTADO) && tarjetaTurnoLista != null && tarjetaTurnoLista.contains(tarjetaTurno)) {
            notificarDescarteTarjetaTurno(tarjetaTurno);
        }

        // Three cases. A lot-based turn at 0 lots loses its card. A removed card that has lots
        // again is re-added if it passes the filters. Any other change just refreshes the row.
        // Example: lotes "0" removes the card and marks it eliminada; a later "3" then takes the
        // second branch.
        if (!tarjetaTurno.isSubastaSinLotes() && lotes.equals(0)) {
            if (tarjetaTurnoLista != null && tarjetaTurnoLista.contains(tarjetaTurno)) {
                eliminarTarjetaTurno(tarjetaTurno);
            }
        } else if (tarjetaTurno.isEliminada() && lotes.compareTo(0) > 0) {
            OperacionTurno operacionTurno = tarjetaTurno.getOperacionTurno();
            // La tarjeta se eliminó al quedarse sin lotes y vuelve a tenerlos: se rehabilita si pasa los filtros
            if ( (lonjasSeleccionadasFiltrado == null ||
                lonjasSeleccionadasFiltrado.contains(operacionTurno.getSubasta().getDenominacionEdificio())) &&
                ( !mostrarSoloTurnosActivos || ( operacionTurno.esActivo() && !operacionTurno.getEstado().equals(EstadoOperacionSubasta.NO_INICIADO) ) ) &&
                (!operacionTurno.esFinalizado() && operacionTurno.isQuedanMasLotes()) ) {
                reCrearTarjeta(tarjetaTurno);
            }

        } else {
            if ( !this.arrastrandoAlgunaTarjeta && !this.colapsandoExpandiendoAlgunaTarjeta &&
                 tarjetaTurnoLista != null && tarjetaTurnoLista.contains(tarjetaTurno)) {
                // The position is taken now and notified later on the main looper.
                notificarCambioRecyclerView(tarjetaTurnoLista.indexOf(tarjetaTurno));
            }
        }
    }

    /* Método callback para la eliminación total de una subasta (el proceso de subasta en el servidor cerró el hilo) */
    @Override
    public synchronized void onSubastaEliminada(long idSubasta) {
        // Quita todas las tarjetas turno que tiene la subasta
        eliminarTurnosSubasta( idSubasta );
    }

    @Override
    public void onMalaCalidadConexion() {
        // Starts ActualizarNoConexionTarea for this activity when the pool reports poor connection
        // quality.
        new ActualizarNoConexionTarea(activity,false).execute();
    }

    /* Método callback para nuevos turnos de una subasta existente: hay que crear sus correspondientes tarjetas */
    @Override
    public synchronized void onNuevoTurnoIniciado(final OperacionTurno operacionTurno) {
        // Arrives off the UI thread, so the list shared with the adapter is read and changed on the
        // main looper, together with the adapter notification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Hay que comprobar si existe ya antes de insertar, porque una anterior actualización de las subastas igual ya se encargo de añadirla
                if (getTarjeta(operacionTurno) == null) {
                    // Only the market filter is checked here; the only-active and lots checks of
                    // crearTarjetasSubasta are not applied to these new turns.
                    if (lonjasSeleccionadasFiltrado == null ||
                       lonjasSeleccionadasFiltrado.contains(operacionTurno.getSubasta().getDenominacionEdificio())) {
                        tarjetaTurnoLista.add(crearTarjetaTurno(operacionTurno));
                        mNotificarItemAnadidoRecyclerView();
                        mostrarOcultarLabelVacio();
                    }
                }
            }
        });
    }

    /* Método callback para nuevas subastas existentes que se acaban de inscribir */
    @Override
    public synchronized void onNuevaSubastaAnadida(final SubastaThread moduloMQTTSubasta) {
        // Arrives off the UI thread, so the list is changed on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Applies every filter and also registers this activity as observer of the new
                // module.
                List<TarjetaTurno> tarjetasTurno = crearTarjetasSubasta( moduloMQTTSubasta, mostrarSoloTurnosActivos );

                if (tarjetasTurno.size() > 0) {
                    tarjetaTurnoLista.addAll(tarjetasTurno);
                    // No se ordenan porque se añaden al final de la lista
                    mNotificarItemAnadidoRecyclerView();
                    mostrarOcultarLabelVacio();

                }
            }
        });
    }

    /**
     * Stops row-change notifications while a card is being dragged.
     */
    public void onDrag() {
        this.arrastrandoAlgunaTarjeta = true;
    }

    public void onDrop() {
        // Saves the list order by turn id in the config singleton, which ordenarTarjetas reads on
        // the next rebuild.
        this.arrastrandoAlgunaTarjeta = false;
        guardarOrden(tarjetaTurnoLista);
    }

    @Override
    public AlertDialog getDialogoAlerta() {
        return this.dialogoAlerta;
    }

    @Override
    public void setDialogoAlerta(AlertDialog alerta, Long idSubasta) {
        // idSubasta may be null; eliminarTurnosSubasta then never matches the dialog.
        this.dialogoAlerta = alerta;
        this.dialogoAlertaSubastaId = idSubasta;
    }


    private void eliminarTarjetaTurno(final TarjetaTurno tarjetaTurno) {
        // Posted to the main looper because the caller is a pool callback off the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                eliminarTarjeta(tarjetaTurno);
            }
        });
    }

    private synchronized void eliminarTarjeta(TarjetaTurno tarjetaTurno) {
        // Marked eliminada first, so a later update with lots takes the re-create branch of
        // onDatoTurnoCambiado instead of a row refresh.
        tarjetaTurno.setEliminada(true);
        toastSubastaCerrada(tarjetaTurno.getNombreSubasta(),tarjetaTurno.getEstado());
        this.tarjetaTurnoLista.remove(tarjetaTurno);
        mNotificarDatasetChangedRecyclerView();
        mostrarOcultarLabelVacio();
    }


    private void notificarDescarteTarjetaTurno(final TarjetaTurno tarjetaTurno) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The string resource carries markup, so it is passed through Html.fromHtml before
                // display.
                Toast.makeText(getApplicationContext(), Html.fromHtml(
                        getString(R.string.operacion_mis_subastas_lotes_descartados, tarjetaTurno.getEspecie(), tarjetaTurno.getNombreSubasta())
                ), Toast.LENGTH_LONG).show();
            }
        });
    }

    private synchronized void mNotificarItemAnadidoRecyclerView() {
        // Reports the last position as inserted, which matches callers that append at the end of
        // the list.
        tarjetaTurnoAdapter.notifyItemInserted( ( tarjetaTurnoLista.size() - 1 ) );
    }

    private synchronized void mNotificarCambioRecyclerView(final int posicionTarjetaTurno) {
        tarjetaTurnoAdapter.notifyItemChanged(posicionTarjetaTurno);
    }

    private synchronized void mNotificarDatasetChangedRecyclerView() {
        tarjetaTurnoAdapter.notifyDataSetChanged();
    }

    /**
     * Re-adds the same card object at the end of the list, not at its former position. Like the
     * removal, the list change is posted to the main looper.
     */
    private void reCrearTarjeta(final TarjetaTurno tarjetaTurno) {
        // The flag is cleared at once, while the append runs later on the main looper.
        tarjetaTurno.setEliminada(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                tarjetaTurnoLista.add(tarjetaTurno);
                mNotificarItemAnadidoRecyclerView();
                mostrarOcultarLabelVacio();
            }
        });
    }


    /**
     * Linear search by turn id over the current list; returns null when no card matches.
     */
    private TarjetaTurno getTarjeta(OperacionTurno operacionTurno) {
        TarjetaTurno tarjetaTurno = null;

        for (TarjetaTurno currentTarjetaTurno : tarjetaTurnoLista) {
            if (operacionTurno.getIdTurno().equals(currentTarjetaTurno.getIdTurno())) {
                tarjetaTurno = currentTarjetaTurno;
                break;
            }
        }

        return tarjetaTurno;
    }

    private void eliminarTurnosSubasta(final long idSubasta) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Indices are collected in list order. Each removal shifts later cards left by
                // one, hence the subtraction. Example: indices [1, 3, 4] remove positions 1, then
                // 3-1=2, then 4-2=2.
                List<Integer> indices = new ArrayList<Integer>();
                TarjetaTurno tarjetaTurno = null;
                for (TarjetaTurno currentTarjetaTurno : tarjetaTurnoLista) {
                    if (currentTarjetaTurno.getIdSubasta() == idSubasta) {
                        indices.add(tarjetaTurnoLista.indexOf(currentTarjetaTurno));
                        tarjetaTurno = currentTarjetaTurno;
                    }
                }

                // One message per auction, using the name and state of the last matching card.
                if (tarjetaTurno != null) {
                    toastSubastaCerrada(tarjetaTurno.getNombreSubasta(),tarjetaTurno.getEstado());
                }

                // Si hay un dialogo para fijar una puja de la subasta que ha cerrado, se cierra
                if (dialogoAlerta != null && dialogoAlertaSubastaId != null && dialogoAlertaSubastaId == idSubasta) {
                    dialogoAlerta.dismiss();
                }

                for (int i = 0; i < indices.size(); i++) {
                    int posicion = indices.get(i) - i;
                    tarjetaTurnoLista.remove(posicion);
                }

                // The adapter and the empty label are updated only if some card was actually
                // removed.
                if (indices.size() > 0) {
                    mNotificarDatasetChangedRecyclerView();
                    mostrarOcultarLabelVacio();
                }
            }
        });
    }

    private void toastSubastaCerrada(String nombreSubasta, EstadoOperacionSubasta estado) {
        // No message without a name or for a discarded turn, which notificarDescarteTarjetaTurno
        // reports instead.
        if (nombreSubasta != null && !estado.equals(EstadoOperacionSubasta.DESCARTADO)) {
            Toast.makeText(getApplicationContext(), getString(R.string.operacion_mis_subastas_cerrar, nombreSubasta), Toast.LENGTH_LONG).show();
        }
    }

    private void notificarCambioRecyclerView(final int posicionTarjetaTurno) {
        // Row notifications are posted so they run on the main looper like the list changes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mNotificarCambioRecyclerView(posicionTarjetaTurno);
            }
        });
    }

    /* Gestión de la inicialización de las tarjetas */
    private void scrollATarjeta(Intent intentNotificacion) {
        // abiertoDesdeNotificacion has already checked that the idTurno extra exists.
        Long idTurno = (Long) intentNotificacion.getSerializableExtra("idTurno");

        // Before the first fetch there is no list and no scroll. If no card has this turn id,
        // indexOf gives -1.
        if (tarjetaTurnoLista != null) {
            TarjetaTurno tarjetaTurnoABuscar = obtenerTarjetaTurno(tarjetaTurnoLista, idTurno);
            int posicion = tarjetaTurnoLista.indexOf(tarjetaTurnoABuscar);
            listaSubastasLayoutManager.scrollToPositionWithOffset(posicion, 0);
        }
    }

    private void mostrarOcultarLabelVacio() {
        // Posted, so callers on any thread can use it; the list size is read when the runnable
        // runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (tarjetaTurnoLista.size() > 0) {
                    ViewUtils.ocultar(subastasLonxaVacio);
                } else {
                    ViewUtils.mostrar(subastasLonxaVacio);
                }
            }
        });
    }

    private void abrirDialogoFijarPujaPrevia(final TarjetaTurno tarjetaTurno, OnFinishPujaPreviaTaskInterface callback) {
        // The task reference is kept so onStop can cancel it and close its dialog. usuario is
        // inherited from ActividadConMenu.
        tarjetaDialogoPujaPrevia = tarjetaTurno;
        mostrarDialogoPujaPreviaTask = new MostrarDialogoPujaPreviaTask(tarjetaTurno.getOperacionTurno(),usuario,activity,callback);
        mostrarDialogoPujaPreviaTask.execute();
    }

    private void mostrarLonjasParaFiltrar() {
        // Options are "All" at index 0 followed by the enrolled markets in sorted order. Example:
        // markets {B, A} give ["All", "A", "B"].
        final List<String> lonjasParaFiltrarAux = new ArrayList<>(ClienteAndroid.lonjasSesionesInscrito.keySet());
        Collections.sort(lonjasParaFiltrarAux);
        lonjasParaFiltrarAux.add(0,getString(R.string.opcion_lonja_todas));
        String[] nombresLonjas = lonjasParaFiltrarAux.toArray(new String[]{});

        int size = lonjasParaFiltrarAux.size();
        final boolean[] lonjasSeleccionadasFiltradoAux = new boolean[size];
        // With no filter only "All" starts checked; otherwise each stored market is checked by its
        // index in the options.
        if (lonjasSeleccionadasFiltrado == null) {
            lonjasSeleccionadasFiltradoAux[0] = true;
        } else {
            for (String lonjaSeleccionada: lonjasSeleccionadasFiltrado) {
                lonjasSeleccionadasFiltradoAux[(lonjasParaFiltrarAux.indexOf(lonjaSeleccionada))] = true;
            }
        }
        // The starting state, so Accept can tell whether anything changed.
        final boolean[] lonjasSeleccionadasFiltradoAuxOriginal = Arrays.copyOf(lonjasSeleccionadasFiltradoAux,size);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.menu_filtro_lonja));
        builder.setCancelable(false);

        // Keeps at least one option checked. Checking "All" clears every market, and unchecking
        // "All" is undone. The dialog updates the array on a user tap, but changes made in code
        // must set both the array and the list view.
        builder.setMultiChoiceItems(nombresLonjas, lonjasSeleccionadasFiltradoAux,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (which == 0) {
                            if (isChecked) {
                                // Al elegir todas las lonjas se desmarcan las demás
                                if (lonjasSeleccionadasFiltradoAux.length > 1) {
                                    for (int i = 1; i < lonjasSeleccionadasFiltradoAux.length; i++) {
                                        if (lonjasSeleccionadasFiltradoAux[i]) {
                                            lonjasSeleccionadasFiltradoAux[i] = false;
                                            ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                                        }
                                    }
                                }
                            } else {
                                lonjasSeleccionadasFiltradoAux[which] = true;
                                ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                            }
                        } else {
                            if (lonjasSeleccionadasFiltradoAux[0]) {

                                // With more than one market, checking one while "All" is on
                                // unchecks "All". With a single market, options ["All", "A"], the
                                // tapped market is unchecked again, so "All" stays the only
                                // choice.
                                int opcion = which;
                                if (lonjasSeleccionadasFiltradoAux.length > 2) {
                                    opcion = 0;
                                }

                                lonjasSeleccionadasFiltradoAux[opcion] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(opcion, false);
                                // Si estaba marcada Todas, se desmarca y queda la lonja elegida
                            } else if (!isChecked) {
                                // Se comprueba si hay una seleccionada diferente a la que se está eliminando
                                boolean hayOtraSeleccionada = false;
                                // Unchecking the last checked market is undone.
                                for (int i = 1; i < lonjasSeleccionadasFiltradoAux.length; i++) {
                                    if (i != which &&
                                            lonjasSeleccionadasFiltradoAux[i]) {
                                        hayOtraSeleccionada = true;
                                        break;
                                    }
                                }
                                if (!hayOtraSeleccionada) {
                                    lonjasSeleccionadasFiltradoAux[which] = true;
                                    ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                                }
                            }
                        }

                    }
                });

        builder.setPositiveButton(getString(R.string.comun_aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing happens when the choices equal the starting state.
                if (!Arrays.equals(lonjasSeleccionadasFiltradoAux, lonjasSeleccionadasFiltradoAuxOriginal)) {

                    // Se ha elegido al menos una - válidas -
                    if (!lonjasSeleccionadasFiltradoAux[0]) {
                        lonjasSeleccionadasFiltrado = new ArrayList<>();
                        for (int i = 1; i < lonjasSeleccionadasFiltradoAux.length; i++) {
                            if (lonjasSeleccionadasFiltradoAux[i]) {
                                lonjasSeleccionadasFiltrado.add(lonjasParaFiltrarAux.get(i));
                            }
                        }

                        // En la práctica se eligieron todas las lonjas
                        if (lonjasSeleccionadasFiltrado.size() == ClienteAndroid.lonjasSesionesInscrito.size()) {
                            lonjasSeleccionadasFiltrado = null;
                        } else {

                            filtroLonjaTextView.setText(TextUtils.join(", ", lonjasSeleccionadasFiltrado));
                            // La barra se desplaza a la posición inicial para una correcta visualización
                            filtroLonjaHorizontalScrollView.scrollTo(0, 0);

                            // Anterior vacío
                            // La primera lonja añade el layout
                            if (lonjasSeleccionadasFiltradoAuxOriginal[0]) {
                                realizarAnimacionFiltroLonja();
                            }
                        }

                    // La opción elegida es Todas
                    } else {
                        lonjasSeleccionadasFiltrado = null;
                    }
                    // Si no hay ninguna lonja elegida
                    if (lonjasSeleccionadasFiltrado == null) {
                        filtroLonjaTextView.setText("");
                        // En filtro lonja no se muestra
                        // En filtro lonja se quitó la última
                        if (lonjasSeleccionadasFiltradoAux[0] || !lonjasSeleccionadasFiltradoAuxOriginal[0]) {
                            realizarAnimacionFiltroLonja();
                        }
                    }

                    // Skipped only when the filter was null before and is still null, since the
                    // visible set has not changed; otherwise notifications are cleared and the
                    // cards are rebuilt.
                    if (lonjasSeleccionadasFiltrado != null || !lonjasSeleccionadasFiltradoAuxOriginal[0]) {
                        SubastaNotificaciones.borrarTodas();
                        actualizarListaTarjetasSubastas();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.comun_cancelar),null);

        builder.create().show();
    }

    private void realizarAnimacionFiltroLonja() {

        if (lonjasSeleccionadasFiltrado == null) {
            // With no filter the bar fades out instantly and becomes GONE when that zero-length
            // animation ends.
            filtroLonjaLayout.animate().translationY(0).alpha(0).
                    setDuration(0)
                    .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        filtroLonjaLayout.setVisibility(View.GONE);
                    }
                });
        } else {
            filtroLonjaLayout.setVisibility(View.VISIBLE);
            filtroLonjaLayout.setAlpha(0);
            // setListener(null) removes the hiding listener, which the view's animator would
            // otherwise keep and run again at the end of this fade-in, setting the bar back to
            // GONE.
            filtroLonjaLayout.animate().translationY(0).alpha(1).
                    setDuration(100)
                    .setListener(null);
        }
    }

    private void comprobarFiltroLonjaPrevio(boolean actualizarTarjetas) {

        // Precondition: the filter is non-null. If any stored market is no longer enrolled, the
        // whole filter is dropped and the bar hidden. The break ends the loop after the first
        // missing market.
        for (String lonja: lonjasSeleccionadasFiltrado) {
            if (!ClienteAndroid.lonjasSesionesInscrito.containsKey(lonja)) {
                lonjasSeleccionadasFiltrado = null;
                filtroLonjaTextView.setText("");
                realizarAnimacionFiltroLonja();

                if (actualizarTarjetas) {
                    actualizarListaTarjetasSubastas();
                }
                break;
            }
        }

        // A filter that is still valid but whose bar is hidden, as in a new instance reusing the
        // static filter, gets its text and is shown.
        if (lonjasSeleccionadasFiltrado != null && (filtroLonjaLayout.getVisibility() == View.GONE)) {
            filtroLonjaTextView.setText(TextUtils.join(", ", lonjasSeleccionadasFiltrado));
            realizarAnimacionFiltroLonja();
        }
    }

    private void mostrarOpcionesVisualizacion() {

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_opciones_visualizacion, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        final CheckBox mostrarSoloTurnosActivosCheck = view.findViewById(R.id.mostrarSoloActivos);
        // The checkbox starts from the stored preference, not from the field.
        mostrarSoloTurnosActivosCheck.setChecked(getPreferenciaVisualizacion());

        String textoAceptar = (ClienteAndroid.getContext().getResources().getString(R.string.comun_aceptar));
        String textoCancelar = (ClienteAndroid.getContext().getResources().getString(R.string.comun_cancelar));

        builder
            .setCancelable(false)
            .setPositiveButton(textoAceptar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Accept stores the choice and rebuilds the list with it; cancel leaves both
                    // untouched.
                    mostrarSoloTurnosActivos = mostrarSoloTurnosActivosCheck.isChecked();
                    guardarPreferenciaVisualizacion(mostrarSoloTurnosActivos);
                    actualizarListaTarjetasSubastas();
                }
            })
            .setNegativeButton(textoCancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

    private void actualizarListaTarjetasSubastas() {
        List< TarjetaTurno > lista = crearTarjetas();
        // The field and the adapter get the same new list object. Requires the adapter, so it may
        // only run after the first fetch.
        this.tarjetaTurnoLista = lista;
        tarjetaTurnoAdapter.sustituirLista(lista);
        mNotificarDatasetChangedRecyclerView();
        mostrarOcultarLabelVacio();
    }

    private boolean abiertoDesdeNotificacion(Intent intentInicio) {
        // Both extras must be present; scrollATarjeta relies on idTurno being there.
        return intentInicio.getExtras() != null && intentInicio.getExtras().containsKey("subasta") && intentInicio.getExtras().containsKey("idTurno");
    }

    private void abrirEstadoSubasta(TarjetaTurno tarjetaTurno) {
        Subasta subasta = tarjetaTurno.getOperacionTurno().getSubasta();

        // Sends the auction and turn id under the same extra keys that abiertoDesdeNotificacion
        // checks.
        Intent intent = new Intent(activity, EstadoSubastaActivity.class);
        intent.putExtra("subasta", subasta);
        intent.putExtra("idTurno", tarjetaTurno.getOperacionTurno().getIdTurno());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    private List<TarjetaTurno> crearTarjetas() {
        List< TarjetaTurno > tarjetasTurno = new ArrayList<>();
        // Builds the visible cards of every module in the pool, registers this activity on each
        // module, then applies the saved order.
        for (SubastaThread moduloMQTTSubasta: MQTTSubastaPool.listaSubastas()) {
            tarjetasTurno.addAll( crearTarjetasSubasta(moduloMQTTSubasta, this.mostrarSoloTurnosActivos) );
            moduloMQTTSubasta.registrarObservador(this.activity);
        }

        return ordenarTarjetas( tarjetasTurno );
    }

    /**
     * Cards with a saved position come first in that order, and the rest follow in their build
     * order. Example: saved [7, 3, 9] with cards for 3, 5 and 7 gives [7, 3, 5]. Id 9 is skipped
     * and drops out when the order is saved again. The input list is emptied of the ordered cards.
     */
    private List<TarjetaTurno> ordenarTarjetas(List<TarjetaTurno> tarjetasTurnoLista) {
        List<TarjetaTurno> tarjetasOrdenadas = new ArrayList<>();
        for (Long idTurno: SubastaTarjetasActivityConfig.getInstance().getOrdenTarjetas()) {
            TarjetaTurno tarjetaTurno = obtenerTarjetaTurno(tarjetasTurnoLista,idTurno);
            if (tarjetaTurno != null) {
                tarjetasOrdenadas.add(tarjetaTurno);
                tarjetasTurnoLista.remove(tarjetaTurno);
            }
        }
        tarjetasOrdenadas.addAll(tarjetasTurnoLista);
        guardarOrden(tarjetasOrdenadas);
        return tarjetasOrdenadas;
    }

    private void guardarOrden(List<TarjetaTurno> tarjetasOrdenadas) {
        List<Long> idTurnos = new ArrayList<>();
        for (TarjetaTurno tarjetaTurno: tarjetasOrdenadas) {
            idTurnos.add(tarjetaTurno.getIdTurno());
        }
        // Overwrites the stored order with this list's turn ids.
        SubastaTarjetasActivityConfig.getInstance().setOrdenTarjetas(idTurnos);
    }

    private void guardarColapso(long idTurno, boolean tarjetaColapsada) {
        // Stored per turn id; crearTarjetaTurno restores it when a card is built again.
        SubastaTarjetasActivityConfig.getInstance().getColapsoTarjetas().put(idTurno,tarjetaColapsada);
    }

    private TarjetaTurno obtenerTarjetaTurno(List<TarjetaTurno> tarjetasTurnoLista,Long idTurno) {
        // Returns the first card with this id, or null. idTurno must not be null.
        for (TarjetaTurno tarjetaTurnoAux : tarjetasTurnoLista) {
            if (idTurno.equals(tarjetaTurnoAux.getIdTurno())) {
                return tarjetaTurnoAux;
            }
        }
        return null;
    }

    private List<TarjetaTurno> crearTarjetasSubasta( SubastaThread moduloMQTTSubasta, boolean mostrarSoloTurnosActivos ) {
        List<TarjetaTurno> tarjetasTurno = new ArrayList<>();

        for (OperacionTurno operacionTurno: moduloMQTTSubasta.obtenerListaOperacioTurnos()) {

            // Se establece el flag de quedanMasLotes
            if ( !operacionTurno.esSubastaSinLotes() ) {
                if ( (operacionTurno.getNumeroLotes() == null && operacionTurno.getSubasta().getTurno(operacionTurno.getIdTurno()).getLotes() > 0) ||
                      (operacionTurno.getNumeroLotes() != null && operacionTurno.getNumeroLotes() > 0) ) {
                    if (!operacionTurno.isQuedanMasLotes()) {
                        operacionTurno.setQuedanMasLotes(true);
                    }
                    // Si no quedan lotes, se marca a false
                } else if (operacionTurno.isQuedanMasLotes()) {
                    operacionTurno.setQuedanMasLotes(false);
                }
            }

            // Los que no coinciden con el filtro de lonja, no las crea
            if (lonjasSeleccionadasFiltrado != null &&
                !lonjasSeleccionadasFiltrado.contains(operacionTurno.getSubasta().getDenominacionEdificio())) {
                continue;
            }

            // Filtrado de SOLO ACTIVOS
            if (mostrarSoloTurnosActivos) {
                // No esta activado o no esta iniciado -> no se muestra
                if (!operacionTurno.esActivo() || operacionTurno.getEstado().equals(EstadoOperacionSubasta.NO_INICIADO)) {
                    continue;
                }
            }

            // Los finalizados o que no les quedan más lotes no se muestran
            if (operacionTurno.esFinalizado() || !operacionTurno.isQuedanMasLotes()) {
                continue;
            }

            TarjetaTurno tarjetaTurno = crearTarjetaTurno(operacionTurno);
            tarjetasTurno.add( tarjetaTurno );
        }
        // Registers this activity on the module even when no card passed the filters.
        moduloMQTTSubasta.registrarObservador(this.activity);
        return tarjetasTurno;
    }

    private TarjetaTurno crearTarjetaTurno(OperacionTurno operacionTurno) {
        TarjetaTurno tarjetaTurno = new TarjetaTurno(operacionTurno);

        // Restores a stored collapse state; without one the card keeps its default.
        Boolean colapsada = SubastaTarjetasActivityConfig.getInstance().getColapsoTarjetas().get(operacionTurno.getIdTurno());
        if (colapsada != null) {
            tarjetaTurno.setTarjetaColapsada(colapsada);
        }
        // Two-way wiring: the turn notifies the card, and the card notifies this activity through
        // onDatoTurnoCambiado.
        tarjetaTurno.registrarObservadorTarjeta(this);
        operacionTurno.registrarObservadorTurno(tarjetaTurno);
        return tarjetaTurno;
    }

    private synchronized void desuscribirTarjetas() {
        // Removes the observers that crearTarjetasSubasta and crearTarjetaTurno added, from every
        // module and turn in the pool and from every card.
        for (SubastaThread moduloMQTTSubasta: MQTTSubastaPool.listaSubastas()) {
            for ( OperacionTurno operacionTurno: moduloMQTTSubasta.obtenerListaOperacioTurnos() ) {
                // Ningún observador contra el modulo de SubastaThread ni el OperacionTurno. Si se vuelve a la activity se vuelven a suscribir otra vez
                operacionTurno.eliminarObservadorTurno();
            }
            moduloMQTTSubasta.eliminarObservador();
        }
        if (tarjetaTurnoLista != null) {
            for (TarjetaTurno tarjetaTurno : tarjetaTurnoLista) {
                tarjetaTurno.eliminarObservador();
            }
        }
    }

    /**
     *  Obtiene los turnos de la subasta y crea su módulo SubastaThread en el pool para que el resto de
     *  actividades lo reutilicen.
     *  Si la sesión de la subasta aún no tiene cliente MQTT, se suscribe a su tema con el cliente local
     *  o el remoto según el edificio.
     */
    private void crearSubastaThread(ObtenerSubastasAsyncTask obtenerSubastasAsyncTask, Subasta subasta) {

        try {
            List<TurnoSubasta> turnos = ClienteAndroid.getServicio().detalleSubasta(ClienteAndroid.getUsuario(),
                    ClienteAndroid.getTokenAutenticacion(), subasta.getId());

            // A null result cancels the whole fetch task, so its onPostExecute will not run, but
            // doInBackground still finishes its loop.
            if (turnos == null) {
                obtenerSubastasAsyncTask.cancel(true);

            } else {

                // The module is added to the pool before the session subscription, so the check in
                // doInBackground will not create it again.
                MQTTSubastaPool.crearThreadSubasta(subasta, turnos);

                // Local only when both building ids are known and equal; in every other case the
                // remote client is used.
                boolean sesionConectadoLocal = ClienteAndroid.getEdificioId() != null && subasta.getCodigoEdificio() != null && ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio());

                // One subscription per session, on the topic "s" plus the session id; for example
                // session 42 uses "s42". A session already in the pool is not subscribed again.
                if (MQTTSesionPool.obtener(subasta.getIdSesion()) == null) {
                    String tema = "s" + subasta.getIdSesion();

                    if (sesionConectadoLocal) {
                        ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal().suscribeTema(tema);
                        MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal());
                    } else {
                        ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto().suscribeTema(tema);
                        MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogMQTT.escribir(this, "Error de conexión");
        }
    }

    /**
     * Se comprueba la latencia de la conexión del comprador con el servidor.
     * Se envía un ping con el primer turno disponible y, pasado el tiempo máximo configurado, se finaliza la espera.
     */
    private void comprobarConexion() {
        // Set before the null check, so the ping is tried at most once per instance even when the
        // pool has no turn.
        this.calidadConexionComprobada = true;

        final OperacionTurno operacion =  MQTTSubastaPool.obtenerPrimerTurno();
        if (operacion == null) return;

        // The timer is scheduled only when the first turn accepts the quality request. After the
        // configured delay it ends the wait on the UI thread.
        if (operacion.barreraPing(OperacionPing.PETICION_CALIDAD_CONEXION,null)) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operacion.barreraPing(OperacionPing.FINALIZAR_ESPERA,null);
                        }
                    });
                }
            }, ClienteAndroid.getConfiguracionBD().getMqttPingCompradorAndroid());
        }
    }

    /*****************************************/
    /*******OBTENER TURNOS DE LAS SUBASTAS EN SERVIDOR****/
    /*****************************************/
    private class ObtenerSubastasAsyncTask extends AsyncTask<Void, List<Subasta>, Void> {
        /**
         * Runs off the UI thread: it queries the enrolled auctions, creates modules for auctions
         * not yet in the pool, and then lets the pool reorder them to the returned order and take
         * in turns.
         */
        @Override protected Void doInBackground(Void... params) {

            ConsultaSubasta consultaSubasta = new ConsultaSubasta();
            consultaSubasta.setUsuario(usuario);
            consultaSubasta.setContrasena(ClienteAndroid.getTokenAutenticacion());
            consultaSubasta.setInscritas(true);
            // The spinner and the empty label are views, so they are changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!deslizarParaActualizarLayout.isRefreshing()) {
                        deslizarParaActualizarLayout.setRefreshing(true);
                    }
                    if (subastasLonxaVacio.getVisibility() == View.VISIBLE) {
                        subastasLonxaVacio.setVisibility(View.GONE);
                    }
                }
            });
            SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(consultaSubasta);


            // Cancelling skips onPostExecute, so the cards are not rebuilt; onCancelled stops the
            // spinner.
            if (subastasInfo == null) {
                cancel(true);
            } else {

                // Only auctions missing from the pool get a module; existing modules are reused.
                for (Subasta subasta: subastasInfo.getSubastas()) {
                    if (MQTTSubastaPool.obtener(subasta.getId()) == null) {
                        crearSubastaThread(this, subasta);
                    }
                }

                MQTTSubastaPool.reordenarSubastas(subastasInfo.getSubastas());

                MQTTSubastaPool.intentarIncorporarTurnos();
            }

            return null;
        }

        /**
         * The first run creates the adapter, and later runs replace its list. The pool observer is
         * registered after either, unless the screen was destroyed meanwhile.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fetch may finish after the activity is gone, and then its views must not be
            // touched.
            if (isDestroyed()) {
                return;
            }

            TarjetaTurnoViewHolder.TarjetaAccionesListener listenerAcciones = new TarjetaTurnoViewHolder.TarjetaAccionesListener() {
                @Override
                public void onTarjetaClick(TarjetaTurno tarjetaTurno) {
                    // A card is not opened while it is bidding or confirming or withdrawing a bid.
                    if  (!tarjetaTurno.getOperacionTurno().isPujando() && !tarjetaTurno.isConfirmandoORetirando()) {
                        abrirEstadoSubasta(tarjetaTurno);
                    }
                }

                @Override
                public void onFijarPujaPreviaClick(TarjetaTurno tarjetaTurno,OnFinishPujaPreviaTaskInterface callback) {
                    abrirDialogoFijarPujaPrevia(tarjetaTurno,callback);
                }

                @Override
                public void onColapsarClick(TarjetaTurno tarjetaTurno) {
                    // Called after the card has toggled its state, so the stored value is the new
                    // one.
                    guardarColapso(tarjetaTurno.getIdTurno(),tarjetaTurno.isTarjetaColapsada());
                }
            };

            TarjetaTurnoViewHolder.TarjetaAnimandoListener listenerAnimando = new TarjetaTurnoViewHolder.TarjetaAnimandoListener() {
                @Override
                public void onAnimando(boolean animando) {
                    // Set for the duration of a collapse or expand animation; onDatoTurnoCambiado
                    // reads it to hold row updates.
                    colapsandoExpandiendoAlgunaTarjeta = animando;
                }
            };

            // Sólo la primera vez se crea el adapter
            if (tarjetaTurnoAdapter == null) {

                tarjetaTurnoLista = crearTarjetas();
                tarjetaTurnoAdapter = new TarjetaTurnoAdapter( tarjetaTurnoLista,listenerAnimando,listenerAcciones,activity);
                tarjetaTurnoRecyclerView.setAdapter(tarjetaTurnoAdapter);
                mostrarOcultarLabelVacio();
            } else {
                actualizarListaTarjetasSubastas();
            }

            // Registered after the list and adapter exist, so pool callbacks always find them.
            MQTTSubastaPool.registrarObservador(activity);
            deslizarParaActualizarLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Reached when the service returned nothing or a session's turns were missing; the
            // spinner is still stopped.
            deslizarParaActualizarLayout.setRefreshing(false);
        }
    }
    
    /*****************************************/
    /*******GUARDAR EN LAS PREFERENCIAS*******/
    /*****************************************/

    private void guardarPreferenciaVisualizacion(boolean mostrarSoloActivas) {
        // apply() writes in the background; the value is read back by getPreferenciaVisualizacion
        // under the same key.
        SharedPreferences.Editor editorPreferencias = ClienteAndroid.getEditorPreferencias();
        editorPreferencias.putBoolean("MIS_SUBASTAS_MOSTRAR_SOLO_ACTIVAS", mostrarSoloActivas);
        editorPreferencias.apply();
    }

    private boolean getPreferenciaVisualizacion() {
        // Defaults to showing all turns when the preference was never saved.
        return ClienteAndroid.getPreferencias().getBoolean("MIS_SUBASTAS_MOSTRAR_SOLO_ACTIVAS", false);
    }

    /*****************************************/
    /*******LISTENER LLAMADAS TELEFÓNICAS*******/
    /*****************************************/

    private void initPhoneListener() {
        // Created once and reused across resumes.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneCallListener = new PhoneCallListener(this);
        }

        if (telephonyManager != null) {
            // Unregistered by force first, so a resume never leaves the listener registered twice.
            destroyPhoneListener(true);
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void destroyPhoneListener(boolean force) {
        // Requires initPhoneListener to have run, since both fields are used. Forced calls always
        // unregister; otherwise the listener stays while a call is being received.
        if (force || !phoneCallListener.isRecibiendoLlamada()) {
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**********************************/
    /*** Getters y Setters         ***/
    /**********************************/

    public boolean isMostrandoActividad() {
        // True between onStart and onStop.
        return this.mostrandoActividad;
    }
}
