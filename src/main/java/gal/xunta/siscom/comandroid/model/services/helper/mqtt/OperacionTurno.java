/*
 * Tracks one auction turn on the client and runs a local price clock that counts down, driven by
 * underscore-separated MQTT messages. interpretaMensaje handles the turn-independent types at once
 * and routes every other message to a handler, by the current EstadoOperacionSubasta, the turn id
 * and the sequence number. The handlers rewrite the shared fields and start or cancel the
 * java.util.Timer built by iniciarReloj. That timer's task lowers precioActual by paso every
 * velocidad ms, on the timer's own thread, and applies queued speed changes. Screen updates go
 * through async tasks on the attached EstadoSubastaActivity and through an optional
 * ObservadorTurno. Outgoing PUJAR, CANCELAR, CONFIRMAR, INCORPORACION and PING messages are
 * published on the topic named after the auction id, through the connection held by
 * MQTTSubastaPool.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarInfoTurnoTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarNoConexionTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.ActualizarPrecioTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaAsignarTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaConfirmarPujaSeleccionLotesTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaConfirmarPujaTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaDescarteTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaNotificacionTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaSubastaCerradaTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.AlertaUsuarioExpulsadoTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.CerrarAlertasTarea;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.InfoTurnoCVO;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.SubastaNotificaciones;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.ObservadorTurno;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OperacionTurno {

    /**
     * Marker that ADMITIR and PREPARAR messages may carry as their last field; when it is there,
     * numEjemplares is set to 0 instead of being parsed from that field.
     */
    private final String CRC = "crc";
    /**
     * Clock that drives the price down; null while stopped. Every handler that stops the clock
     * cancels it and sets it back to null, and iniciarTurno and admitirTurno start a new one only
     * when it is null.
     */
    private Timer timer;
    /**
     * Turn this instance was built for; used to look up the TurnoSubasta in subasta, while
     * turnoSubastaActual follows the turn named by incoming messages.
     */
    private Long idTurno;
    private Long turnoSubastaActual;
    /**
     * Sequence of the current turn, taken from INICIAR or ADMITIR. A message for the same turn
     * with a lower sequence is dropped, and PREPARAR or INICIAR for the same turn is handled only
     * when its sequence is strictly higher.
     */
    private Long secuencia;
    /**
     * Sequence of the last speed change applied; restarted at 1 by iniciarTurno and sent as a
     * field of every PUJAR.
     */
    private Long secuenciaModificacion;
    private Float precioPujaPrevia;
    /**
     * The user's own advance bid price; the clock task shows the resolving notice and stops once
     * the price reaches it, and a win at exactly this price clears it.
     */
    private Float precioPujaPreviaUsuario;
    private String lote;
    private String producto;
    private String arteCaptura;
    private String envase;
    private String unidad;
    private String matricula;
    private String codigo;
	private String procedencia;
    private Float precioSalida;
    private Float paso;
	private Integer velocidad;
    private EstadoOperacionSubasta estado;
    private String usuario;
    private Float precioActual;
    private Long idUsuarioPujaPrevia;
    /**
     * 1 or 0 when built from the TurnoSubasta flag; otherwise the raw value parsed from INICIAR or
     * ADMITIR.
     */
    private Long asignacionDirecta;
    /**
     * Flag from the GANADOR message; mostrarDialogoConfirmacionPuja treats the value 1 as a win by
     * advance bid.
     */
    private Long esPujaPrevia;
	private Long itemSubasta;
    /**
     * Set by cancelarPuja when the client that cancelled differs from the client that won; reset
     * on INICIAR and ADMITIR.
     */
    private boolean isCanceladaPorSubastador;
   	private Long idUsuarioGanador;
    private String nombreUsuarioGanador;
    private String nombreClienteGanador;
    private Subasta subasta;
    /**
     * Display text built by Informacion.obtenerIndicadorCantidad; rebuilt by each handler that
     * changes peso, numEjemplares or numeroLotes.
     */
    private String cantidad;
    private Integer numEjemplares;
    private Integer numeroLotes;

    /**
     * Weight in display units; messages carry it in hundredths, so "1250" becomes 12.5.
     */
    private Float peso;

    //Código utilizado para ajustar el reloj.
    private Calendar tiempoInicioReloj;
    /**
     * Pending speed change picked out of colaModificaciones by buscarCola and applied by the clock
     * task once the price reaches precioActualModificado; all three fields are cleared after use.
     */
    private Float precioActualModificado;
	private Float pasoModificado;
    private Integer velocidadModificada;

    /**
     * MODIFICAR messages whose price is still below the local clock, kept in arrival order until
     * the clock comes down to them; reset to null whenever a turn starts or a change is applied at
     * once.
     */
    private Queue<ModificacionVelocidad> colaModificaciones = null;

    /**
     * Screen that shows alerts and the panel; while it is null no dialogs are shown, and several
     * handlers post a system notification instead.
     */
    private EstadoSubastaActivity estadoSubastaActivity;

    //Código utilizado para las comprobaciones de verificar conexión.
    private Integer codPing;
    /**
     * Time in ms when the pending PING was sent; comprobarPing subtracts it from the time the echo
     * arrives to get the round trip.
     */
    private Long tiempoPing;
    /**
     * True from sending a PING until its echo or a timeout is handled; while set, no second PING
     * is sent.
     */
    private boolean comprobandoConexion;
    /**
     * Set once a ping echo has been handled while a screen was attached.
     */
    private boolean postPing;

    //Petición de incorporar enviada una vez cambie la conexión a disponible
    private boolean peticionIncorporar;

    //Código utilizado para las comprobaciones de pujar.
    private boolean turnoAdmitido;
    /**
     * True while the resolving notice is shown; notificarResolviendoPuja checks it so the notice
     * is not opened twice, and anunciarGanador or a failed bid send clears it.
     */
    private boolean pujando;
    /**
     * Only ever cleared in this class; iniciarTurno and anunciarGanador reset it.
     */
    private boolean pujaRecibida;
    /**
     * Screen flags written through setters; only the setter of abriendoFijarPuja also notifies the
     * observer.
     */
    private boolean abriendoFijarPuja;
    private boolean mostrandoDialogoFijarPuja;
    private boolean mostrandoDialogoConfirmacion;

    //Código utilizado después del cierre de subasta.
    private boolean quedanMasLotes = true;

    /**
     * Single listener for state, price tick and advance-bid changes; every notification method
     * returns early when it is null.
     */
    private ObservadorTurno observadorTurno;

    /**
     * Reason code from PAUSAR, kept until pausar runs; codes 0, 1 and 2 map to the same states as
     * the reason code of PARAR.
     */
    private Integer motivoPausar;

    /**
     * Highest price at which a PAUSAR arrived before the local clock got there; the clock task
     * pauses once the price falls below it.
     */
    private Float precioInterpretarPausar;
    /**
     * Highest price of another user's bid that the local clock has not yet reached; the clock task
     * stops when the price equals it.
     */
    private Float precioInterpretarPujar;

    /**
     * True from sending the user's own PUJAR until a turn handler resets it; while true, price
     * ticks are not shown, and it also chooses the text anunciarGanador adds when the clock ran
     * behind.
     */
    private Boolean puja = false;

    /**
     * Leaves every field at its default, including a null subasta and a null idTurno.
     */
    public OperacionTurno() {

    }

    /**
     * Stores the user, the auction and the turn id, then copies the turn's data and state from the
     * matching TurnoSubasta in the auction.
     */
    public OperacionTurno(String usuario, Subasta subasta, Long idTurno) {
        this.usuario = usuario;
        this.subasta = subasta;
        this.idTurno = idTurno;
        inicializarDatosBasicos();
    }

    /**
     * Same as the three-argument constructor, and also takes the user's advance bid price from the
     * TurnoSubasta.
     */
    public OperacionTurno(String usuario, Subasta subasta, TurnoSubasta turnoSubasta) {
        this(usuario, subasta, turnoSubasta.getId());
        this.precioPujaPreviaUsuario = turnoSubasta.getPrecioPujaPreviaUsuarioAsFloat();
    }

    /**
     * When the auction has no turn with idTurno, it returns with estado and the turn data still
     * null; the dispatcher treats a null estado as matching its null-aware blocks.
     */
    private void inicializarDatosBasicos() {
        TurnoSubasta turnoSubasta = this.subasta.getTurno(this.idTurno);

        if (turnoSubasta == null) {
            return;
        }

        setearEstado(turnoSubasta.getEstado());

        // Turns the boolean flag into the same 1L/0L encoding that INICIAR and ADMITIR carry.
        if (turnoSubasta.getAsignacionDirecta()) {
            this.asignacionDirecta = 1L;
        } else {
            this.asignacionDirecta = 0L;
        }

        this.secuencia = turnoSubasta.getSecuencia();
        // Starts equal to idTurno, so messages for this turn match before any INICIAR or ADMITIR
        // sets the current turn.
        this.turnoSubastaActual = this.idTurno;
        this.idUsuarioGanador = turnoSubasta.getUsuarioIdGanador();
        this.nombreUsuarioGanador = turnoSubasta.getUsuarioNombreGanador();
        this.nombreClienteGanador = turnoSubasta.getClienteNombreGanador();
        this.procedencia = turnoSubasta.getProcedencia();
        this.matricula = turnoSubasta.getMatricula();
        this.codigo = turnoSubasta.getCodigo();
        this.arteCaptura = turnoSubasta.getArteCaptura();
        this.lote = turnoSubasta.getEspecie();
        this.producto = turnoSubasta.getProducto();
        this.unidad = turnoSubasta.getUnidad();
        this.envase = turnoSubasta.getEnvase();
        this.precioSalida = turnoSubasta.getPrecioInicialAsFloat();
    }

    /**
     * Codes 0, 2, 3, 4 and 5 have their own states; 1 and any other code fall to
     * PENDIENTE_ADMINSION. The argument must not be null, because switching on a null Integer
     * throws NullPointerException.
     */
    private void setearEstado(Integer estado) {
        switch (estado) {
            case 0:
                this.estado = EstadoOperacionSubasta.NO_INICIADO;
                break;

            case 2:
                this.estado = EstadoOperacionSubasta.ASIGNADO;
                break;

            case 3:
                this.estado = EstadoOperacionSubasta.PARADO_SUBASTADOR;
                break;

            case 4:
                this.estado = EstadoOperacionSubasta.GANADOR;
                break;

            case 5:
                this.estado = EstadoOperacionSubasta.ASIGNANDO_LOTES;
                break;

            default:
                this.estado = EstadoOperacionSubasta.PENDIENTE_ADMINSION;
                break;
        }
    }

    /**
     * Interpreta los mensajes que llegan a través de MQTT
     * @param mensaje Mensaje que llega a través de MQTT.
     */
    public synchronized void interpretaMensaje(String mensaje) {
        // Runs under this object's lock, so messages are handled one at a time, and barreraPing
        // shares the same lock. A message with too few fields or a non-numeric value is logged and
        // dropped; any other exception propagates.
        try {
            procesarMensaje(mensaje);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            Log.w("ClienteAndroid", "Mensaje MQTT con formato incorrecto: " + mensaje, e);
        }
    }

    private void procesarMensaje(String mensaje) {

        // Fields are split on "_": field 0 is the type, and for turn messages field 1 is the turn
        // id and field 2 the sequence, so "PARAR_12_4_..." is turn 12, sequence 4.
        String[] valores = mensaje.split("_");
        String tipoMensaje = valores[0];
        Long turnoRecibido;
        Long secuenciaRecibida;
		
		// PANEL is ignored, and the next five types are handled before fields 1 and 2 are read as
		// turn and sequence, because EXPULSAR, PING and NOTIFICAR carry other values there.
		if (tipoMensaje.equals("PANEL")) {
            return;
        }

        if (tipoMensaje.equals("INFOTURNO")) {
            actualizarLotes(mensaje);
			return;
        }

		if (tipoMensaje.equals("CERRAR")) {
            cerrarSubasta();
			return;
        }
				
		if (tipoMensaje.equals("EXPULSAR")) {
            expulsarUsuario(mensaje);

            return;
		}

        if (tipoMensaje.equals("PING")) {
            this.barreraPing(OperacionPing.COMPROBAR_PING, mensaje);
            return;
        }

        if (tipoMensaje.equals("NOTIFICAR")) {
            this.notificarMensaje(mensaje);

            return;
        }

        // Every other type must carry a numeric turn id and sequence; otherwise the parse
        // exception is caught in interpretaMensaje.
        turnoRecibido = Long.valueOf(valores[1]);
        secuenciaRecibida = Long.valueOf(valores[2]);

        // Drops a late message for the current turn: with turn 12 at sequence 5, "PARAR_12_4" is
        // ignored, while "PARAR_13_4" passes because it names another turn.
        if (secuencia != null && secuenciaRecibida < secuencia && turnoRecibido.equals(turnoSubastaActual)) {
            return;
        }
		
        // With no state yet, or after a lost connection, the result of the current turn is still
        // applied, so the client catches up with a win or an assignment.
        if ((this.estado == null  || this.estado.equals(EstadoOperacionSubasta.NO_CONECTADO)) && turnoRecibido.equals(this.turnoSubastaActual)) {
			  if (tipoMensaje.equals("GANADOR")) {
                  this.anunciarGanador(mensaje, true);
                  // The state is now GANADOR, whose block below would announce it again.
                  return;
			  }

              // asignarPuja leaves the state at ASIGNADO, and no later block handles ASIGNAR in
              // that state, so the message is not handled again below.
              if (tipoMensaje.equals("ASIGNAR")) {
                  this.asignarPuja(mensaje);
              }
		 }
		
		if (secuencia != null && secuenciaRecibida < secuencia && turnoRecibido.equals(turnoSubastaActual))
			return;
		
		// Handled in any state; admitirTurno acts only when the message names the local user.
		if (tipoMensaje.equals("ADMITIR")) {
			  this.admitirTurno(mensaje);
		 }
		
		// The state blocks below are separate if statements checked in order against the current
		// estado, so a handler that changes estado can make a later block match the same message
		// too.
		if (this.estado == null || this.estado.equals(EstadoOperacionSubasta.PENDIENTE_ADMINSION) || this.estado.equals(EstadoOperacionSubasta.GANADOR) || this.estado.equals(EstadoOperacionSubasta.EN_MARCHA))  {
			 // PREPARAR and INICIAR move the client to another turn or a newer sequence, so they
			 // are taken only when the sequence is unknown or higher, or the turn is different.
			 if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual)) {
				 if (tipoMensaje.equals("INICIAR")) {
                     this.iniciarTurno(mensaje);
				 }
				
				 if (tipoMensaje.equals("PREPARAR")) {
                     this.prepararTurno(mensaje);
				 }
			 }
			
			 // Actions on a running turn apply only to the turn the client currently follows.
			 if (turnoRecibido.equals(this.turnoSubastaActual)) {
				 if (tipoMensaje.equals("PARAR")) {
                     this.pararTurno(mensaje);
				 }
			
				 if (tipoMensaje.equals("GANADOR")) {
                     this.anunciarGanador(mensaje, true);
				 }

                 if (tipoMensaje.equals("ASIGNAR")) {
                     this.asignarPuja(mensaje);
                 }

                 if (tipoMensaje.equals("DESCARTE")) {
                     this.anunciarDescarte(mensaje);
				 }
			 }
		 }
		
		// Before the turn starts, the client takes PREPARAR and INICIAR for a newer turn or
		// sequence, and a stop, win or discard for the current turn.
		if (this.estado == null || this.estado.equals(EstadoOperacionSubasta.NO_INICIADO)) {
			 if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual)) {
				 if (tipoMensaje.equals("PREPARAR")) {
                     this.prepararTurno(mensaje);
				 }
			
				 if (tipoMensaje.equals("INICIAR")) {
                     this.iniciarTurno(mensaje);
				 }
			 }
			
			 if (turnoRecibido.equals(this.turnoSubastaActual)) {
		
				  if (tipoMensaje.equals("PARAR")) {
                      this.pararTurno(mensaje);
				  }
		
				  if (tipoMensaje.equals("GANADOR")) {
                      this.anunciarGanador(mensaje, true);
				  }

                  if (tipoMensaje.equals("DESCARTE")) {
                      this.anunciarDescarte(mensaje);
				  }					
			  }
		 }
		
		// While the clock runs, the client takes other users' bids, stops, pauses, a win and speed
		// changes for the current turn, plus PREPARAR for the next one.
		if (this.estado != null && this.estado.equals(EstadoOperacionSubasta.EN_MARCHA)) {
			 if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual)) {
				 if (tipoMensaje.equals("PREPARAR")) {
					 prepararTurno(mensaje);
				 }
			 }

			 if (turnoRecibido.equals(this.turnoSubastaActual)) {				
				 if (tipoMensaje.equals("PUJAR")) {
                     this.interpretarPujar(mensaje);
				 }

				 if (tipoMensaje.equals("PARAR")) {
                      this.pararTurno(mensaje);
				  }
				
				  if (tipoMensaje.equals("PAUSAR")) {
                      this.pausarTurno(mensaje);						
				  }
				
				  if (tipoMensaje.equals("GANADOR")) {
                      this.anunciarGanador(mensaje, true);
				  }
				
				  if (tipoMensaje.equals("MODIFICAR")) {
                      this.modificarTurno(mensaje);
				  }
			 }
		 }
		
		// Stopped at the minimum price: the turn can be restarted by INICIAR, or closed by a win
		// or a discard.
		if (this.estado != null && this.estado.equals(EstadoOperacionSubasta.PARADO_PRECIO_MINIMO)) {
			   if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual)) {
					if (tipoMensaje.equals("PREPARAR")) {
                       this.prepararTurno(mensaje);
					}
			
					if (tipoMensaje.equals("INICIAR")) {
                        this.iniciarTurno(mensaje);
					}
				}
			
				if (turnoRecibido.equals(this.turnoSubastaActual)) {
					if (tipoMensaje.equals("GANADOR")) {
                        this.anunciarGanador(mensaje, true);
					}

                    if (tipoMensaje.equals("DESCARTE")) {
                        this.anunciarDescarte(mensaje);
					}	
			
					if (tipoMensaje.equals("PARAR")) {
                        this.pararTurno(mensaje);
					}
				}
		 }		
		
		// Stopped by the auctioneer: the same messages are taken as when stopped at the minimum
		// price.
		if (this.estado != null && this.estado.equals(EstadoOperacionSubasta.PARADO_SUBASTADOR)) {
			    if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual)) {
					if (tipoMensaje.equals("PREPARAR")) {
                       this.prepararTurno(mensaje);
					}
			
					if (tipoMensaje.equals("INICIAR")) {
                       this.iniciarTurno(mensaje);
					}
				}
			
				if (turnoRecibido.equals(this.turnoSubastaActual)) {
					if (tipoMensaje.equals("GANADOR")) {
                        this.anunciarGanador(mensaje, true);
					}

                    if (tipoMensaje.equals("DESCARTE")) {
                        this.anunciarDescarte(mensaje);
					}
			
					if (tipoMensaje.equals("PARAR")) {
                        this.pararTurno(mensaje);
					}
				}
		 }
		
		// After a win, the client waits for the winner to confirm or cancel, or for the
		// assignment.
		if (this.estado  != null && this.estado.equals(EstadoOperacionSubasta.GANADOR)) {
			 if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual)) {
				 if (tipoMensaje.equals("PREPARAR")) {
                     this.prepararTurno(mensaje);
				 }
			 }
			
			 if (turnoRecibido.equals(this.turnoSubastaActual)) {
				 if (tipoMensaje.equals("CONFIRMAR")) {
                    this.confirmarPuja(mensaje);
				 }

                  if (tipoMensaje.equals("CANCELAR")) {
                      this.cancelarPuja(mensaje);
				  }

                  if (tipoMensaje.equals("ASIGNAR")) {
                      this.asignarPuja(mensaje);
                  }
			}
		 }
		
		// While lots are being assigned, only the assignment or a cancellation ends the turn.
		if (this.estado != null && this.estado.equals(EstadoOperacionSubasta.ASIGNANDO_LOTES)) {
			 if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual))  {
			 	 if (tipoMensaje.equals("PREPARAR")) {
                        this.prepararTurno(mensaje);
				 }
			}
			
			if (turnoRecibido.equals(this.turnoSubastaActual)) {
				if (tipoMensaje.equals("ASIGNAR")) {
                    this.asignarPuja(mensaje);
				}

                if (tipoMensaje.equals("CANCELAR")) {
                    this.cancelarPuja(mensaje);
				}

			}
		}
		
		// After a withdrawn bid, a new winner is announced with primerGanador set to false.
		if (this.estado != null && this.estado.equals(EstadoOperacionSubasta.PUJA_RETIRADA)) {
			if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual))  {
				if (tipoMensaje.equals("PREPARAR")) {
                    this.prepararTurno(mensaje);
				}
			}
			
			if (turnoRecibido.equals(this.turnoSubastaActual)) {
				if (tipoMensaje.equals("DESCARTE")) {
                    this.anunciarDescarte(mensaje);
				}	
				
				if (tipoMensaje.equals("GANADOR")) {
                    this.anunciarGanador(mensaje, false);
				}
			}
		}
		
		// A discarded turn only waits for the next PREPARAR.
		if (this.estado != null && this.estado.equals(EstadoOperacionSubasta.DESCARTADO))  {
			if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual))  {
				if (tipoMensaje.equals("PREPARAR")) {
                    this.prepararTurno(mensaje);
				}
			}
		}
		
		// After an assignment, a discard or a further winner can still arrive for the same turn.
		if (this.estado != null  && this.estado.equals(EstadoOperacionSubasta.ASIGNADO))  {
			if (secuencia == null || secuenciaRecibida > secuencia || !turnoRecibido.equals(turnoSubastaActual))  {
				if (tipoMensaje.equals("PREPARAR")) {
                    this.prepararTurno(mensaje);
				}
			}
			
			if (turnoRecibido.equals(this.turnoSubastaActual)) {
				if (tipoMensaje.equals("DESCARTE")) {
                    this.anunciarDescarte(mensaje);
				}	
				
				if (tipoMensaje.equals("GANADOR")) {
                    this.anunciarGanador(mensaje, false);
				}
			}
		}			
	}	
   
    /**
     * Actualiza los lotes de la operación de subasta.
     * @param mensaje Mensaje a interpretar.
     */
    private void actualizarLotes(String mensaje) {
        // INFOTURNO carries the weight in hundredths at field 3, the number of lots left at field
        // 4 and the number of specimens as its last field.
        String[] valores = mensaje.split("_");

        Float peso = Float.valueOf(valores[3]) / 100;
        Integer numeroLotes = Integer.valueOf(valores[4]);

        this.peso = peso;
        this.numEjemplares = Integer.valueOf(valores[valores.length - 1]);

        // If the turn had run out of lots before, the new lot count puts it back to NO_INICIADO;
        // quedanMasLotes then follows whether the new count is zero.
        if (this.numeroLotes != null && this.numeroLotes == 0) {
            this.estado = EstadoOperacionSubasta.NO_INICIADO;
        }
        
        this.numeroLotes = numeroLotes;

        this.quedanMasLotes = !numeroLotes.equals(0);

        // The observer receives peso, numEjemplares and numeroLotes directly, so it does not
        // depend on cantidad, which is rebuilt only afterwards.
        this.notificarCambioDeEstado();
        this.cantidad = Informacion.obtenerIndicadorCantidad(this.subasta, this.numEjemplares, ValorNumerico.formatear(this.peso), this.unidad, String.valueOf(this.numeroLotes), this.envase);
    }

    /**
     * Called from pausarTurno when the clock has already gone below the pause price, or from the
     * clock task once it does. motivoPausar must already be set: 0 means stopped by the
     * auctioneer, 1 stopped at the minimum price, 2 not started. With any other code the clock
     * stays stopped and the state is unchanged.
     */
    private void pausar() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (motivoPausar.equals(0)) {
            this.estado = EstadoOperacionSubasta.PARADO_SUBASTADOR;
            this.notificarCambioDeEstado();
        }

        if (motivoPausar.equals(1)) {
            this.estado = EstadoOperacionSubasta.PARADO_PRECIO_MINIMO;
            this.notificarCambioDeEstado();
        }

        if (motivoPausar.equals(2)) {
            this.estado = EstadoOperacionSubasta.NO_INICIADO;
            this.notificarCambioDeEstado();
        }

        actualizarInfoTurno(true);
    }

    /**
     * PAUSAR carries the pause price in hundredths at field 3 and the reason at field 4. With the
     * local clock at 4.80 and a pause at 5.00, the clock has already gone past it, so it pauses
     * now; at 5.20 the pause is recorded and the clock task pauses once the price falls below
     * 5.00.
     */
    private void pausarTurno(String mensaje) {
        String[] valores = mensaje.split("_");

        float precioActual = round(Float.valueOf(valores[3])  / 100,2 );
        Integer motivoPausar = Integer.valueOf(valores[4]);

        if (this.precioActual < precioActual) {
            this.motivoPausar = motivoPausar;
            this.pausar();
            return;
        }

        // Only the highest pending pause price is kept, so a later, lower PAUSAR does not delay a
        // pause the clock is due for sooner.
        if (this.precioInterpretarPausar == null || this.precioInterpretarPausar < precioActual) {
            this.precioInterpretarPausar = precioActual;
            this.motivoPausar = motivoPausar;
        }
    }

    /**
     * Prepara e inicia el reloj de mano de subastador.
     * @param mensaje Mensaje a interpretar.
     */
    public void iniciarTurno(String mensaje) {
        // INICIAR fields are: turn, sequence, lot, origin, fishing gear, registration, code,
        // weight (hundredths), lots, unit, container, item, direct-assignment flag, start price,
        // step (both hundredths) and interval in ms at 1 to 16. Field 17 holds the advance-bid
        // user, field 19 the advance-bid price, and the last field the specimens.
        String[] valores = mensaje.split("_");

        // Clears the winner of the previous turn and drops any speed changes still queued for it.
        this.idUsuarioGanador = null;
        this.nombreUsuarioGanador = null;
        this.nombreClienteGanador = null;
        this.esPujaPrevia = null;
        this.secuenciaModificacion = 1L;
        this.colaModificaciones = null;

        this.turnoSubastaActual = Long.valueOf(valores[1]);
        this.secuencia = Long.valueOf(valores[2]);
        this.lote = valores[3];
        this.procedencia = valores[4];
        this.arteCaptura = valores[5];
        this.matricula = valores[6];
        this.codigo = valores[7];
        this.unidad = valores[10];
        this.envase = valores[11];

        this.peso = Float.valueOf(valores[8]) / 100;
        this.numEjemplares = Integer.valueOf(valores[valores.length - 1]);
        this.numeroLotes = Integer.valueOf(valores[9]);
		this.itemSubasta = Long.valueOf(valores[12]);
        this.asignacionDirecta = Long.valueOf(valores[13]);
		// Prices arrive in hundredths and are rounded to two decimals after the division, so
		// "1235" becomes 12.35 without float noise.
		this.precioSalida = round(Float.valueOf(valores[14]) / 100, 2);
		this.precioPujaPrevia = round(Float.valueOf(valores[19]) / 100, 2);
        this.idUsuarioPujaPrevia = Long.valueOf(valores[17]);
        this.isCanceladaPorSubastador = false;
        // The clock starts at the start price.
        this.precioActual = round(Float.valueOf(valores[14]) / 100, 2);
		this.paso = round(Float.valueOf(valores[15]) / 100, 2);
		this.velocidad = Integer.valueOf(valores[16]);

        this.estado = EstadoOperacionSubasta.EN_MARCHA;

        // Marks when the price last changed; enviarPujar sends the ms elapsed since then.
        this.tiempoInicioReloj = Calendar.getInstance();

        this.cantidad = Informacion.obtenerIndicadorCantidad(this.subasta, this.numEjemplares, ValorNumerico.formatear(this.peso), this.unidad, String.valueOf(this.numeroLotes), this.envase);

        // A clock that is already running keeps going, because its task reads precioActual, paso
        // and the stashed prices from the fields on every tick.
        if (timer == null) {
            this.iniciarReloj();
        }

        SubastaNotificaciones.notificarInicio(this.subasta, String.format("%s %s", ValorNumerico.formatear(this.peso.floatValue()), this.unidad), String.format("%s %s", ValorNumerico.formatear(this.precioSalida.floatValue()), "€"), this.getTurnoSubastaActual());

        // Bids and pauses remembered from the previous turn no longer apply.
        actualizarInfoTurno(true);
        precioInterpretarPujar = null;
        precioInterpretarPausar = null;
        puja = false;
        if (pujaRecibida) {
            pujaRecibida = false;
        }

        this.notificarCambioDeEstado();
    }
	
	 public void admitirTurno(String mensaje) {
        // ADMITIR lets one user into a turn already under way: field 3 is the user, and the lot
        // data sits one position later than in INICIAR. Field 16 is the current price rather than
        // the start price, field 19 is the turn state (1 means paused), fields 20 and 21 hold the
        // advance bid, and field 22 the modification sequence.
        String[] valores = mensaje.split("_");

         Long idUsuarioTurno = Long.valueOf(valores[3]);

        if (ClienteAndroid.getIdUsuario().equals(idUsuarioTurno)) {
            this.secuenciaModificacion = Long.valueOf(valores[22]);
            this.colaModificaciones = null;
            this.turnoSubastaActual = Long.valueOf(valores[1]);
            this.secuencia = Long.valueOf(valores[2]);
            this.lote = valores[4];
            this.procedencia = valores[5];
            this.arteCaptura = valores[6];
            this.matricula = valores[7];
            this.codigo = valores[8];
            this.unidad = valores[11];
            this.envase = valores[12];
            this.peso = Float.valueOf(valores[9]) / 100;

            // When the message ends with the marker instead of a count, the number of specimens is
            // taken as 0.
            if (!valores[valores.length - 1].equals(this.CRC)) {
                this.numEjemplares = Integer.valueOf(valores[valores.length - 1]);
            } else {
                this.numEjemplares = 0;
            }

            this.numeroLotes = Integer.valueOf(valores[10]);
            this.itemSubasta = Long.valueOf(valores[13]);
	        this.asignacionDirecta = Long.valueOf(valores[14]);
		    this.precioSalida = round(Float.valueOf(valores[15]) / 100, 2);
		    this.precioActual = round(Float.valueOf(valores[16]) / 100, 2);
		    this.paso = round(Float.valueOf(valores[17]) / 100, 2);
		    this.velocidad = Integer.valueOf(valores[18]);
            Integer estadoInt = Integer.valueOf(valores[19]);
            Boolean pausado = estadoInt == 1;
		    this.precioPujaPrevia = round(Float.valueOf(valores[21]) / 100, 2);
            this.idUsuarioPujaPrevia = Long.valueOf(valores[20]);
            this.isCanceladaPorSubastador = false;

            this.tiempoInicioReloj = Calendar.getInstance();

            this.cantidad = Informacion.obtenerIndicadorCantidad(this.subasta, this.numEjemplares, ValorNumerico.formatear(this.peso), this.unidad, String.valueOf(this.numeroLotes), this.envase);

            // For a paused turn the state is left as it was and no clock is started; a later
            // message has to start it.
            if (!pausado)  {
                this.estado = EstadoOperacionSubasta.EN_MARCHA;

                if (timer == null) {
                    this.iniciarReloj();
                }
            }

            this.notificarCambioDeEstado();
            actualizarInfoTurno(true);
            precioInterpretarPujar = null;
            precioInterpretarPausar = null;
            puja = false;
            this.turnoAdmitido = true;
        }
    }

    /**
     * Before any message has set a price, the start price of this turn's TurnoSubasta is reported,
     * so that turn must exist in the auction.
     */
    private void notificarCambioDeEstado() {
        if (observadorTurno == null)
            return;

        Float precioActual = this.precioActual;
        if (precioActual == null) {
            precioActual = this.subasta.getTurno(this.idTurno).getPrecioInicialAsFloat();
        }

        observadorTurno.onEstadoCambiado(this.estado, this.peso, this.numEjemplares, this.numeroLotes, precioActual, nombreUsuarioGanador, nombreClienteGanador);
    }

    private void notificarCambioPujaPrevia() {
        if (observadorTurno == null)
            return;

        observadorTurno.onPujaPreviaCambiada(this.precioPujaPreviaUsuario);
    }

    private void notificarCambioAbriendoFijarPujaOErrorPujar() {
        if (observadorTurno == null)
            return;

        observadorTurno.onNotificarCambioAObservador();
    }

    public void notificarErrorRetirarOConfirmarPuja() {
        if (observadorTurno == null)
            return;

        observadorTurno.onErrorRetirarOConfirmarPuja();
    }

    /**
     * Prepara el siguiente turno del reloj subastadora.
     * @param mensaje Mensaje a interpretar.
     */
    public void prepararTurno(String mensaje) {
        // PREPARAR carries the same lot data as INICIAR at fields 3 to 11, then the start price,
        // step and interval at 12 to 14. It does not change turnoSubastaActual or secuencia and
        // does not touch the timer.
        String[] valores = mensaje.split("_");

        this.idUsuarioGanador = null;
        this.nombreUsuarioGanador = null;
        this.nombreClienteGanador = null;
        this.esPujaPrevia = null;
        this.lote = valores[3];
        this.procedencia = valores[4];
        this.arteCaptura = valores[5];
        this.matricula = valores[6];
        this.codigo = valores[7];
        this.unidad = valores[10];
        this.envase = valores[11];

        this.peso = Float.valueOf(valores[8]) / 100;

        if (!valores[valores.length - 1].equals(this.CRC)) {
            this.numEjemplares = Integer.valueOf(valores[valores.length - 1]);
        } else {
            this.numEjemplares = 0;
        }

        this.numeroLotes = Integer.valueOf(valores[9]);
        this.precioSalida = round(Float.valueOf(valores[12]) / 100, 2);
        // The displayed price goes back to the start price of the prepared turn.
        this.precioActual = round(Float.valueOf(valores[12]) / 100, 2);
		this.paso = round(Float.valueOf(valores[13]) / 100, 2);
		this.velocidad = Integer.valueOf(valores[14]);	

        this.cantidad = Informacion.obtenerIndicadorCantidad(this.subasta, this.numEjemplares, ValorNumerico.formatear(this.peso), this.unidad, String.valueOf(this.numeroLotes), this.envase);

        this.estado = EstadoOperacionSubasta.NO_INICIADO;

        actualizarInfoTurno(true);
        precioInterpretarPujar = null;
        precioInterpretarPausar = null;
        puja = false;

        this.notificarCambioDeEstado();
    }

    /**
     * Para el reloj de mano.
     * @param mensaje Mensaje a interpretar.
     */
    public void pararTurno(String mensaje) {

        // The clock stops before the server's stop price replaces the local one, so no later tick
        // overwrites it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        String[] valores = mensaje.split("_");

        // Kept to tell whether the local clock had run below the server's stop price.
        Float anteriorPrecioActual = this.precioActual;

        // PARAR carries the stop price in hundredths at field 3 and the reason at field 4, with
        // the same codes as PAUSAR.
        this.precioActual = round(Float.valueOf(valores[3])  / 100,2 );
        Integer motivo = Integer.valueOf(valores[4]);

        if (motivo.equals(0)) {
            this.estado = EstadoOperacionSubasta.PARADO_SUBASTADOR;
            this.notificarCambioDeEstado();
        }

        if (motivo.equals(1)) {
            this.estado = EstadoOperacionSubasta.PARADO_PRECIO_MINIMO;
            this.notificarCambioDeEstado();
        }

        if (motivo.equals(2)) {
            this.estado = EstadoOperacionSubasta.NO_INICIADO;
            this.notificarCambioDeEstado();
        }

        cerrarAlerta();

        // If the stop price is above the price the local clock showed, and the user sent no bid, a
        // notice built from operacion_subasta_contador_retrasado is shown; for example local 4.90
        // and stop 5.00.
        if (estadoSubastaActivity != null && !puja && anteriorPrecioActual != null && precioActual > anteriorPrecioActual) {
            new AlertaNotificacionTarea(estadoSubastaActivity, true, false, ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_contador_retrasado)).execute();
        }

        actualizarInfoTurno(true);
        precioInterpretarPujar = null;
        precioInterpretarPausar = null;
        puja = false;
    }

    /**
     * Modifica los datos relacionados con el reloj de mano.
     * @param mensaje Mensaje a interpretar.
     */
    public void modificarTurno(String mensaje) {
        // MODIFICAR carries the price at which the change applies (hundredths) at field 3, the new
        // step at 4, the new interval in ms at 5 and the modification sequence at 6.
        String[] valores = mensaje.split("_");
        float precioAnunciado = round(Float.valueOf(valores[3])  / 100,2 );
        float pasoModificado = round(Float.valueOf(valores[4])  / 100,2 );
        Integer velocidadModificada = Integer.valueOf(valores[5]);
        Long secuenciaModificacion = Long.valueOf(valores[6]);

        // While the local clock is still above the change price, the change is queued and the
        // clock task applies it on reaching that price: at 6.00 a change at 5.50 waits, while at
        // 5.40 it applies now and moves the price up to 5.50.
        if (this.precioActual > precioAnunciado) {
            if (colaModificaciones == null)
                colaModificaciones = new ConcurrentLinkedQueue<>();

            colaModificaciones.add(new ModificacionVelocidad(pasoModificado, velocidadModificada, precioAnunciado, secuenciaModificacion));
            return;
        }

        this.precioActual = precioAnunciado;
        this.paso = pasoModificado;
		this.velocidad = velocidadModificada;
		this.secuenciaModificacion = secuenciaModificacion;
		this.precioActualModificado = null;
		this.pasoModificado = null;
		this.velocidadModificada = null;
		// Applying a change at once drops every queued change and pending stashed value.
		this.colaModificaciones = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
		
		if (this.estadoSubastaActivity != null) {
            ClienteAndroid.publicarMensaje(estadoSubastaActivity, ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_contador_adelantado), null);
		}

        // A new timer is needed, because scheduleAtFixedRate fixes the interval when it schedules,
        // so the new velocidad only takes effect through a new timer.
        this.iniciarReloj();

    }

    /**
     * Anuncia al gandor de la puja o a los interesados en el lote.
     * @param mensaje Mensaje a interpretar.
     */
    public void anunciarGanador(String mensaje, Boolean primerGanador) {
        // The clock stops and the state becomes GANADOR before the message is parsed, so any later
        // clock work for this turn ends here.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        this.estado = EstadoOperacionSubasta.GANADOR;
        this.pujando = false;
        if (pujaRecibida) {
            pujaRecibida = false;
        }

        // GANADOR carries the winning user id at field 3, the advance-bid flag at 5, the winner's
        // name at 6 and the final price in hundredths at 7.
        String[] valores = mensaje.split("_");

        Long idUsuario = Long.valueOf(valores[3]);
        this.esPujaPrevia = Long.valueOf(valores[5]);
        String nombre = valores[6];
        // The local price from before the win is kept to detect a clock that was behind: local
        // 5.20 against a final price of 5.00 adds the poor-connection text.
        Float precioAnterior = this.precioActual;
        this.precioActual = round(Float.valueOf(valores[7])  / 100,2 );

        this.idUsuarioGanador = idUsuario;
        this.nombreUsuarioGanador = nombre;

		cerrarAlerta();

        String mensajeNotificacion;
        if (!idUsuario.equals(ClienteAndroid.getIdUsuario())) {
            if (this.estadoSubastaActivity != null) {
                // The winner's name is shown only when the auction sets mostrarCliente to true;
                // otherwise a generic text is used.
                if(subasta.getMostrarCliente() != null && subasta.getMostrarCliente()) {
                   mensajeNotificacion = nombre + " " + ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_ganador_puja);
                } else {
                   mensajeNotificacion = ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_otro_ganador_puja);
                }
                
                if(precioAnterior != null && precioAnterior > this.precioActual) {
                    if (puja) {
                        // Which poor-connection text is added depends on whether the user had sent
                        // a bid in this turn.
                        mensajeNotificacion = mensajeNotificacion + ". " + ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_ganador_puja_mala_conexion_1);
                    } else {
                        mensajeNotificacion = mensajeNotificacion + ". " + ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_ganador_puja_mala_conexion_2);
                    }
                }

                new AlertaNotificacionTarea(estadoSubastaActivity, true, false, mensajeNotificacion).execute();
            }

            if (subasta.getPermitirVariosGanadores() != null && subasta.getPermitirVariosGanadores()) {
            }				
        } else {

			// The local user won: with a screen attached a confirmation dialog opens; without one,
			// a system notification is posted instead.
			if (estadoSubastaActivity != null) {
				mostrarDialogoConfirmacionPuja(this.estadoSubastaActivity);
			}


            if (this.estadoSubastaActivity == null) {
                String lote;
                // For PRODUCTO auctions the notification shows producto, which is only filled from
                // the TurnoSubasta at construction; other auctions show the lot.
                if (subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.PRODUCTO)) {
                    lote = this.producto;
                } else {
                    lote = this.lote;
                }

                SubastaNotificaciones.notificarGanador(subasta, lote, this.procedencia, this.cantidad, String.format("%s %s", ValorNumerico.formatear(this.precioSalida.floatValue()), "€"), getTurnoSubastaActual());
            }

            // An advance bid placed at exactly the winning price is considered used and is
            // cleared.
            comprobarEliminarPujaPreviaUsuario(this.precioActual);
        }

        actualizarInfoTurno(true);
        puja = false;
        precioInterpretarPujar = null;
        precioInterpretarPausar = null;

        this.notificarCambioDeEstado();
    }

    /**
     * Uses exact Float equality; both values hold two-decimal prices, so a stored 5.5 matches a
     * final price of 5.50.
     */
    private void comprobarEliminarPujaPreviaUsuario(Float precioActual) {
        if (this.precioPujaPreviaUsuario != null && this.precioPujaPreviaUsuario.equals(precioActual)) {
            this.precioPujaPreviaUsuario = null;
        }
    }

    /**
     * An especieLote of "1" opens the dialog that confirms a quantity; any other value opens the
     * lot-selection dialog, with flags for the values "3", "2" and "4". Both dialogs receive this
     * instance.
     */
    public void mostrarDialogoConfirmacionPuja(AlertasActivity activity) {
        boolean pujaPrevia;
        if (this.esPujaPrevia != null && (this.esPujaPrevia.compareTo(1L) == 0)) {
            pujaPrevia = true;
        } else {
            pujaPrevia = false;
        }

        if (this.subasta.getEspecieLote().equals("1")) {
            new AlertaConfirmarPujaTarea(activity, this.precioActual, this.cantidad, this.subasta.getId(), this.subasta.getLonjaId(), this.asignacionDirecta, this.envase, this.unidad, this.peso, this.numEjemplares, this.numeroLotes, this.turnoSubastaActual, pujaPrevia, this).execute();
        } else {
            new AlertaConfirmarPujaSeleccionLotesTarea(activity, this.precioActual, this.subasta.getId(), this.subasta.getLonjaId(), this.asignacionDirecta, this.turnoSubastaActual, pujaPrevia, this.subasta.getEspecieLote().equals("3"), this.subasta.getEspecieLote().equals("2"), this.subasta.getEspecieLote().equals("4"), this.subasta , this).execute();
        }
    }

    /**
     * Anuncia los lotes descartados.
     * @param mensaje Mensaje a interpretar.
     */
    public void anunciarDescarte(String mensaje) {

        // The message content is not read: a discard stops the clock, sets the lots to zero and
        // clears quedanMasLotes, which makes esActivo return false.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        this.estado = EstadoOperacionSubasta.DESCARTADO;

        this.numeroLotes = 0;
        this.quedanMasLotes = false;
        this.notificarCambioDeEstado();

        cerrarAlerta();

        if (estadoSubastaActivity != null) {
            new AlertaDescarteTarea(estadoSubastaActivity, subasta.getId(), ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_lotes_descartados)).execute();
        }

        // false leaves the clock display as it is.
        actualizarInfoTurno(false);
    }

    /**
     * Anuncia las pujas asignadas.
     * @param mensaje Mensaje a interpretar.
     */
    public void asignarPuja(String mensaje) {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        this.estado = EstadoOperacionSubasta.ASIGNADO;

        // ASIGNAR carries the assigned user at field 3, then the turn's remaining weight and lots
        // at 4 and 5, the assigned weight and lots at 6 and 7, and the client name at 8. The
        // second-to-last field is the remaining specimens, the last field the assigned specimens.
        String[] valores = mensaje.split("_");
        Long idUsuario = Long.valueOf(valores[3]);
        this.peso = Float.valueOf(valores[4]) / 100;
        this.numEjemplares = Integer.valueOf(valores[valores.length - 2]);

        this.numeroLotes = Integer.valueOf(valores[5]);
        this.cantidad = Informacion.obtenerIndicadorCantidad(this.subasta, this.numEjemplares, ValorNumerico.formatear(this.peso), this.unidad, String.valueOf(this.numeroLotes), this.envase);
        this.nombreClienteGanador = valores[8];
        this.notificarCambioDeEstado();

        // The assigned amounts are used only for the notification text; the turn keeps the
        // remaining amounts.
        Float pesoTemporal = Float.valueOf(valores[6]) / 100;
        Integer numeroEjemplaresTemporal = Integer.valueOf(valores[valores.length - 1]);
        Integer numeroLotesTemporal = Integer.valueOf(valores[7]);
        String cantidadTemporal = Informacion.obtenerIndicadorCantidad(this.subasta, numeroEjemplaresTemporal, ValorNumerico.formatear(pesoTemporal), this.unidad, Integer.toString(numeroLotesTemporal), this.envase);

        Log.i("ClienteAndroid", "idUsuario:" + idUsuario + " Sesion:" + ClienteAndroid.getIdUsuario());
        if (estadoSubastaActivity != null) {
            String mensajeNotificacion;
            // Auctions without lots get a fixed text instead of the assigned amount.
            if (!subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.SIN_LOTES)) {
                mensajeNotificacion = String.format("%s: %s", ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_lotes_asignados), cantidadTemporal);
            } else {
                mensajeNotificacion = ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_confirmada_sin_lotes);
            }

            new AlertaAsignarTarea(estadoSubastaActivity, idUsuario, subasta.getId(), mensajeNotificacion).execute();
        }

        // The system notification goes only to the assigned user, and only while no screen is
        // attached.
        if (estadoSubastaActivity == null &&  idUsuario.equals(ClienteAndroid.getIdUsuario())) {
            String lote;
            if (subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.PRODUCTO)) {
                lote = this.producto;
            } else {
                lote = this.lote;
            }

            SubastaNotificaciones.notificarAsignar(subasta, cantidadTemporal, lote, this.procedencia, this.idTurno);
        }

        actualizarInfoTurno(false);
        precioInterpretarPujar = null;
        precioInterpretarPausar = null;
        puja = false;

        // With zero remaining lots the turn is done, which esFinalizado and esActivo read.
        this.quedanMasLotes = Integer.parseInt(valores[5]) != 0;
    }
	
	/**
	 * Stops the clock, returns to NO_INICIADO and unsubscribes from the auction topic; an
	 * exception from the unsubscribe is ignored.
	 */
	public void pecharSubasta(String mensaje) {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        this.estado = EstadoOperacionSubasta.NO_INICIADO;
        this.notificarCambioDeEstado();

        try {
            SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());

            subastaThead.getClienteMqtt().desuscribeTema(String.valueOf(this.subasta.getId()));
        } catch (ConexionMqttException e) {
        }
    }

    public void cancelarPuja(String mensaje) {
        this.estado = EstadoOperacionSubasta.PUJA_RETIRADA;

        // Field 3 is the winning client and field 4 the client that cancelled. enviarCancelarPuja
        // puts the user id in both, so a user cancelling their own bid gives equal ids, and
        // different ids mean the auctioneer cancelled.
        long idCliente = Long.valueOf(mensaje.split("_")[3]);
        long idClienteCancelaVenta = Long.valueOf(mensaje.split("_")[4]);
        this.isCanceladaPorSubastador = idCliente != idClienteCancelaVenta;

        this.notificarCambioDeEstado();
        this.cerrarAlerta();

        // The withdrawal notice is shown only to the user who had won the turn.
        if (estadoSubastaActivity != null && this.idUsuarioGanador != null && this.idUsuarioGanador.equals(ClienteAndroid.getIdUsuario())) {
            new AlertaNotificacionTarea(estadoSubastaActivity, true, false, ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_puja_retirada)).execute();
        }

        actualizarInfoTurno(false);
        precioInterpretarPujar = null;
        precioInterpretarPausar = null;
        puja = false;
    }

    public void confirmarPuja(String mensaje) {
        // Confirmation moves the turn to lot assignment; field 4 is the client name that
        // enviarConfirmarPuja put there.
        this.estado = EstadoOperacionSubasta.ASIGNANDO_LOTES;
        String[] valores = mensaje.split("_");
        this.nombreClienteGanador = valores[4];
        this.notificarCambioDeEstado();
        this.cerrarAlerta();

        Long idUsuarioLocal = ClienteAndroid.getIdUsuario();
        if (estadoSubastaActivity != null) {
            String mensajeNotificacion;

            if (idUsuarioLocal.equals(this.idUsuarioGanador)) {
                int resourceId;

                // The winner of an auction with especieLote "3" gets a different text from winners
                // of other auctions.
                if (this.subasta.getEspecieLote().equals("3")) {
                    resourceId = R.string.pseudoestado_subasta_puja_confirmada;
                } else {
                    resourceId = R.string.operacion_subasta_puja_confirmada_propia;
                }

                mensajeNotificacion = ClienteAndroid.getContext().getResources().getString(resourceId);
            } else {
                mensajeNotificacion = ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_puja_confirmada);
            }

            new AlertaNotificacionTarea(estadoSubastaActivity, true, false, mensajeNotificacion).execute();
        }

        actualizarInfoTurno(false);
        precioInterpretarPujar = null;
    }

    /**
     * Shows the resolving notice at most once until pujando is cleared again.
     */
    private void notificarResolviendoPuja() {
        if (estadoSubastaActivity != null && !pujando) {
            pujando = true;
            new AlertaNotificacionTarea(estadoSubastaActivity, false, true, ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_resolviendo)).execute();
        }
    }

    /**
     * Cancels the clock and shows the resolving notice; used when a bid has stopped the price.
     */
    public void pararReloj() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        notificarResolviendoPuja();
    }

    public void interpretarPujar(String mensaje) {
        // PUJAR carries the bidding user at field 3 and the price in hundredths at field 4. The
        // echo of the user's own bid is ignored here.
        String[] valores = mensaje.split("_");
        Long idUsuario = Long.valueOf(valores[3]);

        if (!ClienteAndroid.getIdUsuario().equals(idUsuario)) {
            Long precioMensaje = Long.valueOf(valores[4]);

            // If the local clock is already below the bid price it stops now; otherwise the
            // highest such price is kept and the clock task stops on reaching it. For example,
            // local 5.30 and a bid at 5.20: the clock stops when it shows 5.20.
            if (this.precioActual < round(Float.valueOf(precioMensaje)  / 100, 2)) {
                if (observadorTurno != null) {
                    observadorTurno.onDeshabilitarBotonPujar();
                }
                pararReloj();
            } else {
                if (this.precioInterpretarPujar == null || this.precioInterpretarPujar < round(Float.valueOf(precioMensaje)  / 100,2 )) {
                    this.precioInterpretarPujar = round(Float.valueOf(precioMensaje)  / 100, 2);
                }
            }
        }
    }

    public void notificarMensaje(String mensaje) {

        Long ahora = 0L;
        Long futuro = 1L;
        Long cerrada = 2L;

        // Field 1 is a state code compared with the local constants, field 3 a comma-separated
        // list of user ids in which "-1" stands for every user.
        String[] valores = mensaje.split("_");
        Long estado = Long.valueOf(valores[1]);
        String velocidad = valores[2];
        String[] idsUsuarios = valores[3].split(",");
        Boolean notificar = false;

        String idUsuarioLocal = String.valueOf(ClienteAndroid.getIdUsuario());

        for (String valor : idsUsuarios) {
            if (valor.equals(idUsuarioLocal) || valor.equals("-1")) {
                notificar = true;
                break;
            }
        }

        // Compares Long references; Long.valueOf returns cached instances for values from -128 to
        // 127, so this matches when field 1 is 2. Only that code acts, and only with a screen
        // attached.
        if (estado == cerrada) {
            if (notificar) {
                if (estadoSubastaActivity != null) {
                    String mensajeNotificacion = ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_notificar_2);
                    new AlertaNotificacionTarea(estadoSubastaActivity, false, true, mensajeNotificacion).execute();
                }
            }
        }
    }

    public void expulsarUsuario(String mensaje) {
        // Only an EXPULSAR naming the local user acts: the clock stops and the client leaves the
        // auction topic.
        Long idUsuario = Long.valueOf(mensaje.split("_")[1]);
        if (ClienteAndroid.getIdUsuario().equals(idUsuario)) {

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
            if (subastaThead != null) {
                try {
                    subastaThead.getClienteMqtt().desuscribeTema(String.valueOf(this.subasta.getId()));

                } catch (ConexionMqttException e) {
                    Intent intent = new Intent(this.estadoSubastaActivity, SesionesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    ClienteAndroid.publicarMensaje(this.estadoSubastaActivity, e.getMessage(), intent);
                }
            }

            cerrarAlerta();
			
			SubastaNotificaciones.notificarExpulsar(this.subasta);

            if (estadoSubastaActivity != null) {
                String mensajeNotificacion = ClienteAndroid.getContext().getResources().getString(R.string.operacion_subasta_expulsar_detalle, subasta.getDescripcionSubasta(), subasta.getLonjaCasaSubastas());
                new AlertaUsuarioExpulsadoTarea(estadoSubastaActivity, subasta.getId(), mensajeNotificacion).execute();
            }
        }
    }

    public void enviarPujar() {
        // The resolving notice goes up before the bid is sent, so the user sees it at once.
        this.cerrarAlerta();
        this.notificarResolviendoPuja();

        // Ms since the price last changed; getTiempoInicioReloj must already be set, which
        // iniciarTurno, admitirTurno and the clock task do.
        Long tiempoInicioTiempoMaquina = Calendar.getInstance().getTimeInMillis() - getTiempoInicioReloj().getTimeInMillis();
        Long idUsuario = ClienteAndroid.getIdUsuario();
        // The price goes out in hundredths through Math.round, so 5.35 becomes 535. The message
        // also carries turn, sequence, user, elapsed ms, three -1 fields, the modification
        // sequence and a trailing 0.
        String mensaje = "PUJAR_" + this.turnoSubastaActual + "_" + this.secuencia + "_" + idUsuario + "_" + Math.round(this.precioActual * 100) + "_" + tiempoInicioTiempoMaquina + "_" + "-1" + "_" + "-1" + "_" + "-1" + "_" + this.secuenciaModificacion + "_0";
        // Hides price ticks until the bid is resolved.
        puja = true;

        String idUnico = UUID.randomUUID().toString();
        // The request is registered under a fresh id before publishing, so accionPujar can follow
        // its outcome.
        EnvioPeticionesMQTT.agregarPeticion(idUnico, String.valueOf(this.subasta.getId()));

        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
        MqttConexionSubasta conexion = subastaThead.getClienteMqtt();

        conexion.publicaMensaje(String.valueOf(this.subasta.getId()), mensaje);

        accionPujar(idUnico);
        actualizarInfoTurno(false);
    }

    /**
     * Watches the send of a bid on the main thread, re-posting itself while the request is still
     * in progress. When it is done: if sent, the clock stops; if not, the notice closes, the bid
     * flags reset and the observer is told. The entry is then removed.
     */
    private void accionPujar(final String IDUnico) {
        final Handler handler = new Handler(Looper.getMainLooper());
        EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).setAccionVinculada(null, handler);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).isEnProgreso()) {
                    handler.post(this);
                } else {
                    if (EnvioPeticionesMQTT.getPeticionesMQTT().get(IDUnico).getEnviada()) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    } else {
                        cerrarAlerta();
                        puja = false;
                        pujando = false;

                        notificarCambioAbriendoFijarPujaOErrorPujar();
                    }

                    EnvioPeticionesMQTT.getPeticionesMQTT().remove(IDUnico);
                }
            }
        });
    }

    public void enviarCancelarPuja(String IDUnico) {
        Long idUsuario = ClienteAndroid.getIdUsuario();
        // The user id appears twice, so cancelarPuja, on receiving it back, reads a cancellation
        // by the winner rather than by the auctioneer.
        String mensaje = "CANCELAR_" + this.turnoSubastaActual + "_" + this.secuencia + "_" + idUsuario + "_" + idUsuario + "_0";

        // The caller supplies the id, which is registered as a request before publishing.
        EnvioPeticionesMQTT.agregarPeticion(IDUnico, String.valueOf(this.subasta.getId()));

        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
        MqttConexionSubasta conexion = subastaThead.getClienteMqtt();

        conexion.publicaMensaje(String.valueOf(this.subasta.getId()), mensaje);
    }

    public void enviarConfirmarPuja(String IDUnico, Long clienteId, String nombreCliente, Long cantidad) {
        // Confirms a whole quantity: client id, client name and amount, then a trailing 0.
        String mensaje = "CONFIRMAR_" + this.turnoSubastaActual + "_" + this.secuencia + "_" + clienteId + "_" + nombreCliente + "_" + cantidad + "_0";

        EnvioPeticionesMQTT.agregarPeticion(IDUnico, String.valueOf(this.subasta.getId()));

        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
        MqttConexionSubasta conexion = subastaThead.getClienteMqtt();

        conexion.publicaMensaje(String.valueOf(this.subasta.getId()), mensaje);
    }

    public void enviarConfirmarPuja(String IDUnico, Long clienteId, String nombreCliente, Map<Long, Long> lotes) {
        // Appends one id_amount pair per lot in the map's iteration order; for {10→2, 11→1} the
        // message ends "_10_2_11_1_0". An empty map adds an extra "_0" before the trailing one.
        String mensaje = "CONFIRMAR_" + this.turnoSubastaActual + "_" + this.secuencia + "_" + clienteId + "_" + nombreCliente;
        StringBuilder stringBuilder = new StringBuilder(mensaje);

        for (Long id : lotes.keySet()) {
            stringBuilder.append("_");
            stringBuilder.append(id);
            stringBuilder.append("_");
            stringBuilder.append(lotes.get(id));
        }

        if (lotes.size() == 0) {
            stringBuilder.append("_0");
        }

        stringBuilder.append("_0");

        EnvioPeticionesMQTT.agregarPeticion(IDUnico, String.valueOf(this.subasta.getId()));

        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
        MqttConexionSubasta conexion = subastaThead.getClienteMqtt();

        conexion.publicaMensaje(String.valueOf(this.subasta.getId()), stringBuilder.toString());
    }

    public void enviarIncorporar(Long turno) {
        Long idUsuario = ClienteAndroid.getIdUsuario();
        // Unlike the bid messages, no request is registered for this one.
        String mensaje = "INCORPORACION_" + turno + "_" + idUsuario + "_0";

        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
        MqttConexionSubasta conexion = subastaThead.getClienteMqtt();

        conexion.publicaMensaje(String.valueOf(this.subasta.getId()), mensaje);
    }

    public void cerrarSubasta() {
        // The state is set to CERRADO first; if leaving the topic throws, the closing alert and
        // the panel update are skipped.
        this.estado = EstadoOperacionSubasta.CERRADO;
        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());

        try {
            subastaThead.getClienteMqtt().desuscribeTema(String.valueOf(this.subasta.getId()));
            this.salir(ClienteAndroid.getContext().getString(R.string.operacion_subasta_cerrar));
            this.actualizarInfoTurno(false);
        } catch (ConexionMqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the closing alert with the session-change text; state and clock are left as they
     * are.
     */
    public void procesarCambioDeSesion() {
        this.salir(ClienteAndroid.getContext().getString(R.string.operacion_subasta_cambio_sesion));
    }

    private void salir(String mensaje) {
        if (this.estadoSubastaActivity != null) {
            new AlertaSubastaCerradaTarea(estadoSubastaActivity, subasta.getId(), mensaje).execute();
        }
    }

    /**
     * Envía una petición para comprobar la calidad de la conexión.
     *
     * @return <code>true</code> si la petición se ha podido enviar. <code>false</code> en caso contrario.
     */
    public boolean peticionCalidadConexion() {
        // Called through barreraPing, under the same lock as message handling. Only one ping can
        // be pending: the random code and send time let comprobarPing match the echo and measure
        // the round trip.
        if (comprobandoConexion) {
            return false;
        }

        comprobandoConexion = true;
        // Any earlier request to rejoin is dropped until the next ping succeeds.
        peticionIncorporar = false;

        Long idUsuario = ClienteAndroid.getIdUsuario();

        Random rand = new Random();

        Integer codPing = rand.nextInt();
        this.codPing = codPing;
        this.tiempoPing = System.currentTimeMillis();

        String mensaje = "PING_" + idUsuario + "_" + codPing + "_0";

        SubastaThread subastaThead = MQTTSubastaPool.obtener(subasta.getId());
        MqttConexionSubasta conexion = subastaThead.getClienteMqtt();

        conexion.publicaMensaje(String.valueOf(this.subasta.getId()), mensaje);

        return true;
    }

    /**
     * Actualiza la información del panel de la operación en ejecución.
     */
    public void actualizarInfoTurno(Boolean actualizarReloj) {
        // The turn's extra fields (size, zone, supplier type, last price) come from the
        // TurnoSubasta for idTurno, not for turnoSubastaActual, so that turn must exist in the
        // auction.
        if (this.estadoSubastaActivity != null) {
            TurnoSubasta turno = this.subasta.getTurno(this.idTurno);
            EspecieLoteEnum especieLote = EspecieLoteEnum.get(this.subasta.getEspecieLote());
            InfoTurnoCVO infoTurnoCVO = new InfoTurnoCVO(this.turnoSubastaActual, this.lote, this.arteCaptura,
                    this.procedencia, this.cantidad, this.precioActual, this.precioSalida,
                    this.precioPujaPrevia, this.idUsuarioPujaPrevia, this.precioPujaPreviaUsuario,
                    this.asignacionDirecta, this.envase, this.unidad, this.peso, this.numEjemplares,
                    this.numeroLotes, this.matricula, this.codigo, this.estado, turno.getTamanho(),
                    turno.getZona(), turno.getTipoProveedor(), turno.getUltimoPrecioAsFloat(),
                    especieLote, isCanceladaPorSubastador);

            new ActualizarInfoTurnoTarea(this.estadoSubastaActivity, infoTurnoCVO,
                    actualizarReloj, this.subasta).execute();
        }
    }

    /**
     * Busca las modificaciones de velocidad de reloj mayores al precio anunciado.
     *
     * @param precioAnunciado Precio actual del reloj.
     */
    private void buscarCola(Float precioAnunciado) {

        // Clears the pending change, then takes queue entries from the head while their price is
        // at or above the given price; the last one taken wins. With queued changes at 5.50 and
        // 5.00 and the price at 5.40, only 5.50 is taken; at 4.90 both are, leaving 5.00 pending.
        this.precioActualModificado = null;
        this.velocidadModificada = null;
        this.pasoModificado = null;

        while (this.colaModificaciones != null && !this.colaModificaciones.isEmpty()) {
            ModificacionVelocidad modificacion = this.colaModificaciones.peek();

            if (modificacion.getPrecioActualModificado() >= precioAnunciado) {
                this.precioActualModificado = modificacion.getPrecioActualModificado();
                this.velocidadModificada = modificacion.getVelocidadModificada();
                this.pasoModificado = modificacion.getPasoModificado();
                // The modification sequence moves forward as soon as an entry is taken, even
                // before the clock applies it.
                this.secuenciaModificacion = modificacion.getSecuenciaModificacion();

                this.colaModificaciones.poll();
            } else {
                break;
            }
        }
    }

    /**
     * Inicia el timer conectado al reloj de mano del subastador.
     */
    public void iniciarReloj() {
        // Each call creates a new Timer; callers cancel any previous one first.
        timer = new Timer();

        /**
         * Clase que se ejecuta cada pulso del reloj del subastador.
         */
        class MyTimerTask extends TimerTask {

            public void run() {
                // The checks run in a fixed order on every tick: stop at another user's bid price,
                // pause below a pause price, apply a queued speed change or step down, then the
                // advance-bid check and the display updates.
                if (precioInterpretarPujar != null && Float.compare(precioActual, precioInterpretarPujar) == 0) {
                    if (observadorTurno != null) {
                        observadorTurno.onDeshabilitarBotonPujar();
                    }
                    pararReloj();
                    return;
                }
                
                if (precioInterpretarPausar != null && precioActual < precioInterpretarPausar) {
                    pausar();
                    return;
                }

                //Rellenando en la cola puede haber modificaciones que aplicar. Debemos procesarlas y
                //aplicar el resultado.

                buscarCola(precioActual);
                // A change already reached is applied before stepping: the price jumps to the
                // change price, takes the new step and interval, and a new timer replaces this
                // one. For example, at 5.50 with a new step of 0.05, this tick still steps down to
                // 5.45.
                if (precioActualModificado != null && precioActual <= precioActualModificado) {
                    precioActual = precioActualModificado;
                    paso = pasoModificado;
                    velocidad = velocidadModificada;
    
                    precioActualModificado = null;
                    pasoModificado = null;
                    velocidadModificada = null;

                    // Cancelling the Timer from inside its own task makes this run the last one
                    // for it; the rest of this run still completes.
                    timer.cancel();
                    timer = null;
    
                    iniciarReloj();

                    // Steps down and never goes below 0: 5.00 minus 0.10 gives 4.90, and 0.05
                    // minus 0.10 gives 0. Once the price is 0 this task cancels itself, while the
                    // timer field keeps its value.
                    if (precioActual > 0) {
                        tiempoInicioReloj = Calendar.getInstance();
                        Float precio = round(precioActual - paso,2);

                        if(precio > 0){
                            precioActual = precio;
                        } else {
                            precioActual = 0f;
                        }
                    } else {
                        this.cancel();
                    }
                } else {
                    if (precioActual > 0) {
                        tiempoInicioReloj = Calendar.getInstance();
                        Float precio = round(precioActual - paso,2);

                        if(precio > 0){
                            precioActual = precio;
                        } else {
                            precioActual = 0f;
                        }
                    } else {
                        this.cancel();
                    }

                    // Checks the queue again after stepping, so a change at the new price applies
                    // on this same tick.
                    buscarCola(precioActual);
                    if (precioActualModificado != null && precioActual <= precioActualModificado) {
                        precioActual = precioActualModificado;
                        paso = pasoModificado;
                        velocidad = velocidadModificada;
        
                        precioActualModificado = null;
                        pasoModificado = null;
                        velocidadModificada = null;

                        timer.cancel();
                        timer = null;
        
                        iniciarReloj();
                    }
                }

                // The user's own advance bid has been reached: the resolving notice is shown and
                // this task stops ticking.
                if (precioPujaPreviaUsuario != null && precioActual <= precioPujaPreviaUsuario ) {
                    notificarResolviendoPuja();
                    this.cancel();
                }

                // While the user's own bid is pending, neither the screen nor the observer gets
                // new prices.
                if (estadoSubastaActivity != null && !puja) {
                    new ActualizarPrecioTarea(estadoSubastaActivity, precioActual).execute();
                }

                if (observadorTurno != null && !puja) {
                    observadorTurno.onRelojPrecioTick(precioActual);
                }
            }
        }

        TimerTask tarea = new MyTimerTask();

        timer.scheduleAtFixedRate(tarea, velocidad, velocidad);
    }

    /**
     * Cierra la alerta que está activa en ese momento.
     */
    public void cerrarAlerta() {
        if (estadoSubastaActivity != null) {
            new CerrarAlertasTarea(estadoSubastaActivity).execute();
        }
    }

    /**
     * Goes through Float.toString so the decimal digits shown are rounded rather than the binary
     * value, using HALF_UP: 12.345f gives "12.345" and then 12.35.
     */
    public float round(float value, int places) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        value = bigDecimal.floatValue();
        return value;
    }

    public Long getIdTurno() {
        return idTurno;
    }

    public void setIdTurno(Long idTurno) {
        this.idTurno = idTurno;
    }

    public Subasta getSubasta() {
        return subasta;
    }

    public Long getIdUsuarioGanador() {
        return idUsuarioGanador;
    }

    public void setIdUsuarioGanador(Long idUsuarioGanador) {
        this.idUsuarioGanador = idUsuarioGanador;
    }

    public Long getEsPujaPrevia() {
        return esPujaPrevia;
    }

    public Float getPrecioPujaPrevia() {
        return precioPujaPrevia;
    }

    public void setPrecioPujaPrevia(Float precioPujaPrevia) {
        this.precioPujaPrevia = precioPujaPrevia;
    }

    public String getArteCaptura() {
		return arteCaptura;
	}

	public void setArteCaptura(String arteCaptura) {
		this.arteCaptura = arteCaptura;
	}

    public void setEsPujaPrevia(Long esPujaPrevia) {
        this.esPujaPrevia = esPujaPrevia;
    }

    public void setSubasta(Subasta subasta) {
        this.subasta = subasta;
    }

    public Long getTurnoSubastaActual() {
        return turnoSubastaActual;
    }

    public void setTurnoSubastaActual(Long turnoSubastaActual) {
        this.turnoSubastaActual = turnoSubastaActual;
    }

    public Long getSecuencia() {
        return secuencia;
    }

    public void setSecuencia(Long secuencia) {
        this.secuencia = secuencia;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public String getProcedencia() {
        return procedencia;
    }

    public void setProcedencia(String procedencia) {
        this.procedencia = procedencia;
    }

    public String getCantidad() {
        return cantidad;
    }

    public void setCantidad(String cantidad) {
        this.cantidad = cantidad;
    }

    public Float getPrecioSalida() {
        return precioSalida;
    }

    public void setPrecioSalida(Float precioSalida) {
        this.precioSalida = precioSalida;
    }

    public Float getPaso() {
        return paso;
    }

    public void setPaso(Float paso) {
        this.paso = paso;
    }

    public Integer getVelocidad() {
        return velocidad;
    }

    public void setVelocidad(Integer velocidad) {
        this.velocidad = velocidad;
    }

    public EstadoOperacionSubasta getEstado() {
        return estado;
    }

    /**
     * Unlike the other setters, this one also notifies the observer of the change.
     */
    public void setEstado(EstadoOperacionSubasta estado) {
        this.estado = estado;
        this.notificarCambioDeEstado();
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    /**
     * Read by enviarPujar to compute the elapsed time sent with a bid.
     */
    public Calendar getTiempoInicioReloj() {
        return tiempoInicioReloj;
    }

    public void setTiempoInicioReloj(Calendar tiempoInicioReloj) {
        this.tiempoInicioReloj = tiempoInicioReloj;
    }

    public Float getPrecioActual() {
        return precioActual;
    }

    public void setPrecioActual(Float precioActual) {
        this.precioActual = precioActual;
    }

    public Long getIdUsuarioPujaPrevia() {
        return idUsuarioPujaPrevia;
    }

    public void setIdUsuarioPujaPrevia(Long idUsuarioPujaPrevia) {
        this.idUsuarioPujaPrevia = idUsuarioPujaPrevia;
    }

    public boolean isCanceladaPorSubastador() {
        return isCanceladaPorSubastador;
    }

    public Float getPeso() {
        return peso;
    }

    public void setPeso(Float peso) {
        this.peso = peso;
    }

    public Integer getNumEjemplares() {
        return numEjemplares;
    }

    public void setNumEjemplares(Integer numEjemplares) {
        this.numEjemplares = numEjemplares;
    }

    public Integer getNumeroLotes() {
        return numeroLotes;
    }

    public void setNumeroLotes(Integer numeroLotes) {
        this.numeroLotes = numeroLotes;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getEnvase() {
        return envase;
    }

    public void setEnvase(String envase) {
        this.envase = envase;
    }

    public Long getItemSubasta() {
        return itemSubasta;
    }

    public void setItemSubasta(Long itemSubasta) {
        this.itemSubasta = itemSubasta;
    }

    public Long getAsignacionDirecta() {
        return asignacionDirecta;
    }

    public void setAsignacionDirecta(Long asignacionDirecta) {
        this.asignacionDirecta = asignacionDirecta;
    }

    public EstadoSubastaActivity getEstadoSubastaActivity() {
        return estadoSubastaActivity;
    }

    public void setEstadoSubastaActivity(EstadoSubastaActivity estadoSubastaActivity) {
        this.estadoSubastaActivity = estadoSubastaActivity;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public boolean comprobandoConexion() {
        return comprobandoConexion;
    }

    public boolean getPostPing() {
        return postPing;
    }

    public boolean getPeticionIncorporar() {
        return peticionIncorporar;
    }

    public boolean isTurnoAdmitido() {
        return turnoAdmitido;
    }

    public void setTurnoAdmitido(boolean turnoAdmitido) {
        this.turnoAdmitido = turnoAdmitido;
    }

    public boolean isPujando() {
        return pujando;
    }

    public void setPujando(boolean pujando) {
        this.pujando = pujando;
    }

    public boolean isPujaRecibida() {
        return pujaRecibida;
    }

    public void setPujaRecibida(boolean pujaRecibida) {
        this.pujaRecibida = pujaRecibida;
    }

    public boolean isAbriendoFijarPuja() {
        return abriendoFijarPuja;
    }

    public void setAbriendoFijarPuja(boolean abriendoFijarPuja) {
        // Tells the observer each time the flag changes.
        this.abriendoFijarPuja = abriendoFijarPuja;
        this.notificarCambioAbriendoFijarPujaOErrorPujar();
    }

    public boolean isMostrandoDialogoFijarPuja() {
        return mostrandoDialogoFijarPuja;
    }

    public void setMostrandoDialogoFijarPuja(boolean mostrandoDialogoFijarPuja) {
        this.mostrandoDialogoFijarPuja = mostrandoDialogoFijarPuja;
    }

    public boolean isMostrandoDialogoConfirmacion() {
        return mostrandoDialogoConfirmacion;
    }

    public void setMostrandoDialogoConfirmacion(boolean mostrandoDialogoConfirmacion) {
        this.mostrandoDialogoConfirmacion = mostrandoDialogoConfirmacion;
    }

    public boolean isQuedanMasLotes() {
        return quedanMasLotes;
    }

    public void setQuedanMasLotes(boolean quedanMasLotes) {
        this.quedanMasLotes = quedanMasLotes;
    }

    public Float getPrecioPujaPreviaUsuario() {
        return precioPujaPreviaUsuario;
    }

    public void setPrecioPujaPreviaUsuario(Float precioPujaPreviaUsuario) {
        // Tells the observer of the new advance bid price.
        this.precioPujaPreviaUsuario = precioPujaPreviaUsuario;
        this.notificarCambioPujaPrevia();
    }

    public String getNombreUsuarioGanador() {
        return nombreUsuarioGanador;
    }

    public void setNombreUsuarioGanador(String nombreUsuarioGanador) {
        this.nombreUsuarioGanador = nombreUsuarioGanador;
    }

    public String getNombreClienteGanador() {
        return nombreClienteGanador;
    }

    public void setNombreClienteGanador(String nombreClienteGanador) {
        this.nombreClienteGanador = nombreClienteGanador;
    }

    /**
     * Ignores the echo when no ping is pending, when it names another user, or when the code
     * differs from the pending one, as with an answer to an earlier ping.
     */
    private void comprobarPing(String mensaje) {
        if (!comprobandoConexion) {
            return;
        }

        String[] valores = mensaje.split("_");

        Long idUsuario = Long.valueOf(valores[1]);
        Integer codPing = Integer.valueOf(valores[2]);

        if (!ClienteAndroid.getIdUsuario().equals(idUsuario)) {
            return;
        }

        if (!codPing.equals(this.codPing)) {
            return;
        }

        Long tiempoPing = System.currentTimeMillis() - this.tiempoPing;

        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        if (!ClienteAndroid.getPresencial()) {
        }
        // The ping is ended before the result is evaluated, so a repeated echo with the same code
        // is ignored.
        finalizarPing();

        // A round trip longer than the configured threshold in ms counts as no connection;
        // anything else counts as connected.
        if (tiempoPing > ClienteAndroid.getConfiguracionBD().getMqttPingCompradorAndroid()) {
            cambiarNoConexion();
        } else {
            cambiarConexion();
        }

        if (this.estadoSubastaActivity != null) {
            this.postPing = true;
            estadoSubastaActivity.postPing();
        }
    }

    public void finalizarPing() {
        this.codPing = null;
        this.comprobandoConexion = false;
    }

    public void cambiarConexion() {
        // Connection is back: a client with no state, or one marked NO_CONECTADO, flags a request
        // to rejoin, exposed through getPeticionIncorporar. The state itself is not changed here.
        if (this.estado == null || EstadoOperacionSubasta.NO_CONECTADO.equals(this.estado)) {
            peticionIncorporar = true;
        } else {
            peticionIncorporar = false;
        }

        if (this.estadoSubastaActivity != null) {
            new ActualizarNoConexionTarea(this.estadoSubastaActivity, true).execute();
        }
    }

    public void cambiarNoConexion() {
        // Marks the turn as disconnected, which routes later messages through the catch-up path in
        // procesarMensaje, and reports the poor connection to MQTTSubastaPool.
        this.estado = EstadoOperacionSubasta.NO_CONECTADO;
        this.notificarCambioDeEstado();

        peticionIncorporar = false;

        if (this.estadoSubastaActivity != null) {
            new ActualizarNoConexionTarea(this.estadoSubastaActivity, false).execute();
        }

        MQTTSubastaPool.notificarMalaCalidadConexion();
    }

    /**
     * Shares the lock of interpretaMensaje, so ping state changes never interleave with message
     * handling. It returns false only when a ping request is refused because one is already
     * pending. FINALIZAR_ESPERA treats a ping still unanswered as a lost connection.
     */
    public synchronized boolean barreraPing(OperacionPing operacionPing, String mensaje) {
        switch (operacionPing) {
            case COMPROBAR_PING:
                comprobarPing(mensaje);
                break;

            case PETICION_CALIDAD_CONEXION:
                return peticionCalidadConexion();

            case FINALIZAR_ESPERA:
                if (comprobandoConexion()) {
                    finalizarPing();
                    cambiarNoConexion();
                    if (this.estadoSubastaActivity != null) {
                        this.estadoSubastaActivity.postPing();
                    }
                }
                break;

            case FINALIZAR_PING:
                finalizarPing();
                break;
        }

        return true;
    }

    /**
     * Devuelve si la operación sigue activa.
     * 
     * @return <code>true</code> si está activa. <code>false</code> en caso contrario.
     */
    public boolean esActivo() {
        // Active while there is a state other than DESCARTADO, and lots remain or the auction has
        // no lots. For example, ASIGNADO with no lots left is inactive when especieLote is "1" but
        // active when it is "3".
        return this.estado != null && this.estado != EstadoOperacionSubasta.DESCARTADO &&
            (this.quedanMasLotes || this.esSubastaSinLotes());
    }

    /**
     * Devuelve si la subasta a la que pertenece el turno es sin lotes.
     * @return <code>true</code> si la subasta es sin lotes.
     */
    public boolean esSubastaSinLotes() {
        return this.subasta.getEspecieLote().equals("3");
    }

    /**
     * Only one observer is kept; registering another replaces the previous one.
     */
    public void registrarObservadorTurno(ObservadorTurno observadorTurno) {
        this.observadorTurno = observadorTurno;
    }

    public void eliminarObservadorTurno() {
        this.observadorTurno = null;
    }

    public boolean esFinalizado() {
        // Finished only once lots were assigned and none remain, in an auction that has lots.
        return this.estado != null && this.estado.equals(EstadoOperacionSubasta.ASIGNADO) && !esSubastaSinLotes() && !quedanMasLotes;
    }
	
	
}
