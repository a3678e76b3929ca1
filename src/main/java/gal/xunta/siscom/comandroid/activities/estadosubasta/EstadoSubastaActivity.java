/*
 * Shows the live state of one auction turn and lets the user bid or manage their own prior bid on
 * it. The auction arrives as the "subasta" intent extra. onStart looks up its MQTT thread in
 * MQTTSubastaPool, picks the turn and registers itself on that turn's OperacionTurno, which is
 * fetched from the thread again by idTurno on every use. postPing rebuilds the turn display
 * through background tasks and, when the current user has won, opens the matching confirmation
 * alert. The activity detaches from the operation in onPause, and its dialog and MQTT actions are
 * cleared in onStop and onDestroy.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarInfoPrimerTurno;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarInfoTurnoTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaConfirmarPujaSeleccionLotesTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaConfirmarPujaTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaNotificacionTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.InfoTurnoCVO;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.pujaprevia.MostrarDialogoPujaPreviaTask;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EnvioPeticionesMQTT;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionPing;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pantalla de estado de una subasta.
 *
 *
 */
public class EstadoSubastaActivity  extends ActividadConMenu implements AlertasActivity {

    /**
     * Variable para realizar intent
     */
    private Intent peticion = null;
    /**
     * Eye button that masks or shows the prior-bid amount; it is public, as are the two prior-bid
     * text views.
     */
    public ImageButton botonVerPujaPrevia;
    public TextView estadoSubastaPujaPreviaUnidad;
    /**
     * Mostrando puja previa
     */
    private boolean mostrandoPujaPrevia;
    /**
     * Context para el estado de la subasta
     */
    private Context contexto = this;

    /**
     * Hilo asignado a la subasta
     */
    private SubastaThread subastaThread = null;

    /**
     * Modelo v2 de la subasta
     */
    private Subasta subasta = null;
    /**
     * Id de la subasta
     */
    private Long idSubasta = null;
    /**
     * Id del turno
     */
    private Long idTurno;

    /**
     * Alerta del activity
     */
    private AlertDialog dialogoAlerta = null;

    /**
     * Layout principal de la subasta
     */
    private EstadoSubastaLayout estadoSubastaLy = null;

    /**
     * LinearLayout de la prepuja (inicialmente oculta)
     */
    private LinearLayout estadoSubastaPrepuja = null;

    /**
     * LinearLayout de la informacion de la prepuja (inicialmente oculta)
     */
    private LinearLayout estadoSubastaPrepujaInfoLy = null;

    /**
     * Control del boton que permite realizar la puja para el turno
     */
    private Button botonPujar = null;

    /**
     * Control del boton que permite realizar la prepuja para el turno
     */
    private Button botonPrepujar = null;

    /**
     * Control del textview que muestra cual es valor de la puja previa del usuario
     */
    public TextView estadoSubastaPujaPrevia;

    /**
     * Variable para saber si el activity sigue en primer plano.
     */
    private boolean mostrandoActividad = false;
    /**
     * Puja Previa task
     */
    private MostrarDialogoPujaPreviaTask mostrarDialogoPujaPreviaTask = null;

    /**
     * Second in-progress block, hidden in onStart when the auction's lot species code is "3".
     */
    private LinearLayout estadoSubastaEnCurso2;

    /**
     * Only reads the auction from the intent and binds views; the thread and turn are resolved in
     * onStart, so they are looked up again each time the screen comes back to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home button shows a back-arrow logo, and onOptionsItemSelected treats it as back.
        this.getActionBar().setHomeButtonEnabled(true);
        this.getActionBar().setLogo(R.drawable.arrow_back);
        Intent i = getIntent();
        subasta = (Subasta) i.getSerializableExtra("subasta");
        if (subasta != null) {
            setTitle(subasta.getDescripcionSubasta());
        }
        // The content view must be set before the findViewById calls below, or every lookup finds
        // nothing.
        setContentView(R.layout.activity_estadosubasta);


        estadoSubastaLy = findViewById(R.id.estadoSubastaPantalla);
        estadoSubastaPrepuja = findViewById(R.id.estadoSubastaPrepuja);
        estadoSubastaPrepujaInfoLy = findViewById(R.id.estadoSubastaPrepujaInfo);

        botonPujar = findViewById(R.id.estadoSubastaBotonPujar);
        botonPrepujar = findViewById(R.id.estadoSubastaBotonPrepujar);

        estadoSubastaPujaPrevia = findViewById(R.id.estadoSubastaPujaPrevia);
        estadoSubastaPujaPreviaUnidad = findViewById(R.id.estadoSubastaPujaPreviaUnidad);
        botonVerPujaPrevia = findViewById(R.id.estadoSubastaBotonVerPujaPrevia);
        estadoSubastaEnCurso2 = findViewById(R.id.estadoSubastaEnCurso2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stays true until onStop and is reported by isMostrandoActividad.
        mostrandoActividad = true;
        // Keeps the side menu locked closed for as long as this screen is shown.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        peticion = getIntent();
        idSubasta = subasta.getId();
        // The layout needs the auction id and, further down, the turn id to find neighbouring
        // turns when the user swipes.
        estadoSubastaLy.setSubastaId(idSubasta);

        ViewUtils.ocultar(estadoSubastaPrepuja);
        ViewUtils.ocultar(estadoSubastaPrepujaInfoLy);
        // Each visit starts with the prior-bid amount masked.
        ocultarPujaPrevia();

        subastaThread = MQTTSubastaPool.obtener(idSubasta);

        // Without a thread for this auction in the pool (not enrolled, as from an iBeacon notice)
        // the screen closes.
        if (subastaThread == null) {
            finish();
            return;
        } else {
            // A turn passed by the caller, such as a swipe from EstadoSubastaLayout, takes
            // precedence. Otherwise the first active turn the thread reports is used, and if there
            // is none the screen closes.
            Long idTurnoPeticion = (Long) peticion.getSerializableExtra("idTurno");
            if (idTurnoPeticion != null) {
                idTurno = idTurnoPeticion;
            } else {
                OperacionTurno otCandidato = subastaThread.obtenerSiguienteTurnoActivo(null);
                if (otCandidato != null) {
                    idTurno = otCandidato.getIdTurno();
                } else {
                    finish();
                    return;
                }
            }

            estadoSubastaLy.setIdTurno(idTurno);

            // The species code is compared as a string; only code "3" hides the second in-progress
            // block.
            if (subasta.getEspecieLote().equals("3")) {
                ViewUtils.ocultar(estadoSubastaEnCurso2);
            }

            // This must come after idTurno is set, because obtenerOperacionTurno looks the
            // operation up by it; onPause clears this reference.
            obtenerOperacionTurno().setEstadoSubastaActivity(this);

            /*
             * Comprueba la calidad de la conexion antes de operar con el turno.
             */
            comprobarConexion();
        }

        // The listeners are attached only when onStart has not closed the screen. Each click
        // fetches the operation again for the current idTurno.
        botonPujar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerOperacionTurno().enviarPujar();
            }
        });
        final EstadoSubastaActivity activity = this;
        /** Muestra el dialogo para añadir o eliminar la puja previa del usuario */
        botonPrepujar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another dialog task; this class never
                // enables it again, and the button is reachable through getBotonPrepujar.
                botonPrepujar.setEnabled(false);
                // onAnadir only refreshes the prior-bid row. onEliminar first masks the amount,
                // then refreshes, which hides the row if the price is now null.
                mostrarDialogoPujaPreviaTask =
                        new MostrarDialogoPujaPreviaTask(obtenerOperacionTurno(), usuario, activity, new OnFinishPujaPreviaTaskInterface() {
                            @Override
                            public void onAnadir() {
                                actualizarDatosPujaPrevia();
                            }

                            @Override
                            public void onEliminar() {
                                ocultarPujaPrevia();
                                actualizarDatosPujaPrevia();
                            }
                        });
                mostrarDialogoPujaPreviaTask.execute();
            }
        });

        /** Puja previa, a través del icono 'invisible' se puede mostrar / ocultar el precio de la puja previa */
        botonVerPujaPrevia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the masked and the clear amount.
                cambiarVisibilidadPujaPrevia();
            }
        });

        // Para forzar arranque de los turnos en ejecucion
        MQTTSubastaPool.intentarIncorporarTurnos();
        // Fills the prior-bid row for the chosen turn as soon as the screen starts.
        actualizarDatosPujaPrevia();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_estadosubasta, menu);
        return true;
    }

    /**
     * The home arrow goes back; any other menu item opens PujasPreviasActivity for the same
     * auction.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Operacion va atrás si se ha pulsado el icono de inicio (flecha)
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            Intent intent = new Intent(contexto, PujasPreviasActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("subasta", subasta);

            this.startActivityForResult(intent, 0);
        }
        return true;
    }


    /**
     * Inicializa los datos de la puja / prepuja
     * Oculta la fila (layout) de las pujas previas, según el precio
     */
    public void actualizarDatosPujaPrevia() {
        // The user's own prior-bid price decides the row. With a value, the row is shown with the
        // formatted price (preceded by a space) and the unit indicator built from the auction's
        // per-unit flag and the turn's unit. With null, the row is hidden and its text cleared, so
        // no stale amount remains.
        if (obtenerOperacionTurno().getPrecioPujaPreviaUsuario() != null) {
            ///mostrar el layout
            ViewUtils.mostrar(estadoSubastaPrepujaInfoLy);
            estadoSubastaPujaPrevia.setText(" " + ValorNumerico.formatear(obtenerOperacionTurno().getPrecioPujaPreviaUsuario()));
            estadoSubastaPujaPreviaUnidad.setText(Informacion.obtenerIndicadorUnidad(subasta.getPorUnidad(), obtenerOperacionTurno().getUnidad()));
        } else {
            //La puja previa no se usa para este turno: ocultar el layout
            ViewUtils.ocultar(estadoSubastaPrepujaInfoLy);
            estadoSubastaPujaPrevia.setText(null);
        }
    }

    /**
     * Obtiene la operación para el subastaThread y la id del turno actual
     */
    private OperacionTurno obtenerOperacionTurno() {
        // The result is not cached. Each call asks the thread for the operation of the current
        // idTurno, so idTurno must already be set, and the result can be null.
        return subastaThread.getOperacionTurno(idTurno);
    }


    /**
     * Cada vez que se llama a este método, se ejecuta uno de los 2 if para mostrar / ocutar la puja previa
     * dependiendo de como estaba antes de entrar a este método
     * Se cambia el background del botón también
     */
    private void cambiarVisibilidadPujaPrevia() {
        // true means the amount is currently in clear, so it is masked with dots and given the
        // closed-eye icon; false does the reverse. The flag flips after either branch.
        if (mostrandoPujaPrevia) {
            //Ocultar texto de la puja previa:
            estadoSubastaPujaPrevia.setTransformationMethod(new PasswordTransformationMethod());
            //Cambio background del botón
            botonVerPujaPrevia.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_invisible));
        } else {
            //Mostrar texto de la puja previa:
            estadoSubastaPujaPrevia.setTransformationMethod(null);
            //Cambio el background del botón
            botonVerPujaPrevia.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_eye));
        }
        mostrandoPujaPrevia = !mostrandoPujaPrevia;
    }


    /**
     * Ocultar puja previa
     */
    private void ocultarPujaPrevia() {
        // Forces the masked state: setting the flag to true and then toggling runs the masking
        // branch and leaves mostrandoPujaPrevia false, whatever it was before.
        mostrandoPujaPrevia = true;
        cambiarVisibilidadPujaPrevia();
    }


    @Override
    public void onPause() {
        super.onPause();
        // subastaThread stays null when onStart found no thread, and the operation lookup can
        // return null; either check avoids a null dereference before the reference set in onStart
        // is cleared.
        if ((subastaThread != null) && (obtenerOperacionTurno() != null)) {
            obtenerOperacionTurno().setEstadoSubastaActivity(null);
        }
    }

    /**
     * Refreshes the screen from the operation's current data. If the turn has a current
     * TurnoSubasta, is not waiting on an incorporation request and has been admitted, a full
     * snapshot goes to ActualizarInfoTurnoTarea. Otherwise ActualizarInfoPrimerTurno loads the
     * view from the auction and turn ids.
     */
    public void postPing() {

        if (   (obtenerOperacionTurno().getTurnoSubastaActual() != null) &&
                ( ! obtenerOperacionTurno().getPeticionIncorporar()) &&
                obtenerOperacionTurno().isTurnoAdmitido()
                ) {
            OperacionTurno ot = obtenerOperacionTurno();
            // Size, zone, supplier type and last price come from the auction's turn entity rather
            // than from the operation.
            TurnoSubasta ts = ot.getSubasta().getTurno(ot.getIdTurno());
            EspecieLoteEnum ele =  EspecieLoteEnum.get(ot.getSubasta().getEspecieLote());
            // The snapshot captures the operation's values at this moment, so the task works on a
            // fixed copy while new data keeps arriving.
            InfoTurnoCVO itcvo =
                    new InfoTurnoCVO(
                            ot.getTurnoSubastaActual(),
                            ot.getLote(),
                            ot.getArteCaptura(),
                            ot.getProcedencia(),
                            ot.getCantidad(),
                            ot.getPrecioActual(),
                            ot.getPrecioSalida(),
                            ot.getPrecioPujaPrevia(),
                            ot.getIdUsuarioPujaPrevia(),
                            ot.getPrecioPujaPreviaUsuario(),
                            ot.getAsignacionDirecta(),
                            ot.getEnvase(),
                            ot.getUnidad(),
                            ot.getPeso(),
                            ot.getNumEjemplares(),
                            ot.getNumeroLotes(),
                            ot.getMatricula(),
                            ot.getCodigo(),
                            ot.getEstado(),
                            ts.getTamanho(),
                            ts.getZona(),
                            ts.getTipoProveedor(),
                            ts.getUltimoPrecioAsFloat(),
                            ele,
                            ot.isCanceladaPorSubastador()
                    );

            ActualizarInfoTurnoTarea aitt = new ActualizarInfoTurnoTarea(this, itcvo, true, subasta);
            aitt.execute();
        } else {
            ActualizarInfoPrimerTurno aipt =
                    new ActualizarInfoPrimerTurno(this, idSubasta, subasta, idTurno);
            aipt.execute();
        }


        OperacionTurno ot = obtenerOperacionTurno();
        // soloPrepuja ends up true only when getEsPujaPrevia is exactly 1; null or any other value
        // gives false.
        boolean soloPrepuja = true;

        // Se detecta turno sólo prepuja
        if ((ot.getEsPujaPrevia() != null) && (ot.getEsPujaPrevia().compareTo(1L) == 0)) {
            soloPrepuja = true;
        } else {
            soloPrepuja = false;
        }

        /*
         * Si el turno tiene como ganador al usuario actual.
         */
        if (ot.getEstado() != null) {
            // The alert opens only when the state is GANADOR and the winner id equals the
            // logged-in user's id; a win by someone else shows nothing here.
            if (ot.getEstado().equals(EstadoOperacionSubasta.GANADOR) &&
                    ot.getIdUsuarioGanador().equals(ClienteAndroid.getIdUsuario())) {

                // Species code "1" gets the quantity-based confirmation with container, unit,
                // weight, specimen and lot counts. Every other code gets the lot-selection
                // confirmation, with three flags saying whether the code is "3", "2" or "4".
                if (subasta.getEspecieLote().equals("1")) {

                    AlertaConfirmarPujaTarea act =
                            new AlertaConfirmarPujaTarea(
                                    this,
                                    ot.getPrecioActual(),
                                    ot.getCantidad(),
                                    subasta.getId(),
                                    subasta.getLonjaId(),
                                    ot.getAsignacionDirecta(),
                                    ot.getEnvase(),
                                    ot.getUnidad(),
                                    ot.getPeso(),
                                    ot.getNumEjemplares(),
                                    ot.getNumeroLotes(),
                                    ot.getTurnoSubastaActual(),
                                    soloPrepuja,
                                    ot
                            );
                    act.execute();
                } else {

                    AlertaConfirmarPujaSeleccionLotesTarea act =
                            new AlertaConfirmarPujaSeleccionLotesTarea(
                                    this,
                                    ot.getPrecioActual(),
                                    subasta.getId(),
                                    subasta.getLonjaId(),
                                    ot.getAsignacionDirecta(),
                                    ot.getTurnoSubastaActual(),
                                    soloPrepuja,
                                    subasta.getEspecieLote().equals("3"),
                                    subasta.getEspecieLote().equals("2"),
                                    subasta.getEspecieLote().equals("4"),
                                    subasta,
                                    ot
                            );

                    act.execute();
                }

            }
        }
    }

    private void comprobarConexion() {
        // The operation is captured once, so the timer below ends the wait on this same object.
        final OperacionTurno operacion = obtenerOperacionTurno();
        // Only when barreraPing with PETICION_CALIDAD_CONEXION returns true are the
        // connection-check notice shown and the wait timer started.
        if (obtenerOperacionTurno().barreraPing(OperacionPing.PETICION_CALIDAD_CONEXION, null)) {
            AlertaNotificacionTarea ant =
                    new AlertaNotificacionTarea(
                            this,
                            false,
                            true,
                            ClienteAndroid.getContext().getResources()
                                    .getString(R.string.operacion_subasta_comprobandoconexion)
                    );

            ant.execute();

            // java.util.Timer runs its task on a background thread, so the call is posted back
            // with runOnUiThread. The delay is the configured MQTT buyer ping value, read as
            // milliseconds.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operacion.barreraPing(OperacionPing.FINALIZAR_ESPERA, null);
                        }
                    });
                }
            }, ClienteAndroid.getConfiguracionBD().getMqttPingCompradorAndroid().intValue());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        mostrandoActividad = false;

        // An open prior-bid dialog would outlive the visible screen, so its task is cancelled and
        // its alert dismissed if it is showing.
        if (mostrarDialogoPujaPreviaTask != null) {
            mostrarDialogoPujaPreviaTask.cancel(true);
            if (mostrarDialogoPujaPreviaTask.getAlert() != null && mostrarDialogoPujaPreviaTask.getAlert().isShowing()) {
                mostrarDialogoPujaPreviaTask.getAlert().dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hands this instance to EnvioPeticionesMQTT so it can cancel the actions it has linked to
        // this activity.
        EnvioPeticionesMQTT.cancelarAccionesVinculadas(EstadoSubastaActivity.this);
    }

    @Override
    public AlertDialog getDialogoAlerta() {
        return dialogoAlerta;
    }

    @Override
    public void setDialogoAlerta(AlertDialog dialogoAlerta, Long idSubasta) {
        this.dialogoAlerta = dialogoAlerta;
    }

    /**
     * true between onStart and onStop.
     */
    public boolean isMostrandoActividad() {
        return mostrandoActividad;
    }

    public Button getBotonPrepujar() {
        return botonPrepujar;
    }
}
