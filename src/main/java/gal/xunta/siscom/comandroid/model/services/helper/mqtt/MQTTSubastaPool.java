/*
 * Keeps one shared, insertion-ordered registry of SubastaThread objects keyed by auction id, and
 * walks across them to find the next or previous active turn. crearThreadSubasta builds each
 * thread from either a REST lookup or data it is given. It picks the local or the remote generic
 * MQTT client by comparing the client's building id with the auction's, subscribes to the auction
 * id as topic, registers one OperacionTurno per turn, adds the thread to the map and then
 * initialises its turns. Navigation follows the map's iteration order, which reordenarSubastas
 * replaces to match a supplied list. A single static observer receives new-auction and
 * bad-connection notices.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.ObservadorProcesoSubasta;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastaTurnos;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MQTTSubastaPool {

    /**
     * Created lazily by getInstance and set back to null by limpiar.
     */
    private static MQTTSubastaPool instancia = null;
    private static ObservadorProcesoSubasta observador = null;
    /**
     * The LinkedHashMap's insertion order defines which auction counts as next or previous during
     * navigation.
     */
    private Map<Long, SubastaThread> mapaSubastas = new LinkedHashMap<>();

    /**
     * Builds the instance on the first call, and again on the first call after limpiar has cleared
     * it.
     */
    private static MQTTSubastaPool getInstance() {
        if (instancia != null) {
            return instancia;
        }
        instancia = new MQTTSubastaPool();
        return instancia;
    }

    private MQTTSubastaPool() { }

    /**
     * The first thread registered for an id wins; a later call with the same id is ignored and its
     * thread is not stored.
     */
    public static synchronized void anadir(Long idSubasta, SubastaThread subasta) {
        if (!getInstance().mapaSubastas.containsKey(idSubasta)) {
            getInstance().mapaSubastas.put(idSubasta, subasta);
        }
    }

    public static synchronized void eliminar(Long idSubasta) {
        getInstance().mapaSubastas.remove(idSubasta);
    }

    public static synchronized SubastaThread obtener(Long idSubasta) {
        return getInstance().mapaSubastas.get(idSubasta);
    }

    /**
     * Removes every key, then nulls both the map and the instance, so the next accessor call
     * starts from a fresh empty pool.
     */
    public static synchronized void limpiar() {
        List<Long> lista = new ArrayList<>(getInstance().mapaSubastas.keySet());
        for (Long clave : lista) {
            getInstance().mapaSubastas.remove(clave);
        }
        getInstance().mapaSubastas = null;
        instancia = null;
    }

    /**
     * Returns a copy in map order, so callers can iterate it while the pool changes.
     */
    public static synchronized ArrayList<SubastaThread> listaSubastas() {
        return new ArrayList<>(getInstance().mapaSubastas.values());
    }

    /**
     * With no current auction, obtener(null) gives null and indexOf gives -1, so the search starts
     * at index 0. If the pool is empty, -1 equals size-1 and the result is null.
     */
    public static OperacionTurno obtenerPrimerTurno() {
        Subasta subasta = MQTTSubastaPool.obtenerSiguienteSubastaActiva(null);
        if (subasta == null) {
            return null;
        } else {
            Object[] ret = MQTTSubastaPool.obtenerSiguienteTurnoActivo(subasta.getId(), null);
            if (ret == null) {
                return null;
            } else {
                // ret holds {Subasta, OperacionTurno}; index 1 is the turn operation.
                return (OperacionTurno) ret[1];
            }
        }
    }

    public static void crearThreadSubasta(Long idSubasta) {
        try {
            SubastaTurnos subastaTurnos = obtenerSubasta(idSubasta);
            SubastaThread subastaThread;
            if (subastaTurnos != null) {
                // Local only when both building ids are non-null and equal; any null selects the
                // remote client.
                Boolean local = ClienteAndroid.getEdificioId() != null
                        && subastaTurnos.getCodigoEdificio() != null
                        && ClienteAndroid.getEdificioId().equals(subastaTurnos.getCodigoEdificio())? true: false;
                if (local) {
                    subastaThread = new SubastaThread(
                            ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal(),
                            subastaTurnos.getId()
                    );
                } else {
                    subastaThread = new SubastaThread(
                            ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto(),
                            subastaTurnos.getId()
                    );
                }
                // The topic is the auction id in decimal, so auction 42 subscribes to "42".
                subastaThread.getClienteMqtt().suscribeTema(String.valueOf(subastaTurnos.getId()));
                OperacionTurno operacionTurno;
                for (TurnoSubasta turnoSubasta : subastaTurnos.getTurnosSubasta()) {
                    operacionTurno = new OperacionTurno(ClienteAndroid.getUsuario(), new Subasta(subastaTurnos), turnoSubasta);
                    // A turn whose state is 1 starts as EN_MARCHA; any other state leaves the
                    // state OperacionTurno was built with.
                    if (turnoSubasta.getEstado().equals(1)) {
                        operacionTurno.setEstado(EstadoOperacionSubasta.EN_MARCHA);
                    }
                    subastaThread.anadirOperacionTurno(turnoSubasta.getId(), operacionTurno);
                }
                // Registered before the observer is notified, so a lookup through obtener during
                // the notification finds this thread.
                MQTTSubastaPool.anadir(subastaTurnos.getId(), subastaThread);
                notificarNuevaSubasta(subastaThread);
                subastaThread.inicializarTurnos(subastaTurnos.getTurnosSubasta());
            }
        } catch (ConexionMqttException e) {
            // If the exception is thrown before anadir, nothing is registered and the error is
            // only printed.
            e.printStackTrace();
        }
    }

    private static void notificarNuevaSubasta(SubastaThread subasta) {
        // The static field is read once into a local, so clearing the observer between the check
        // and the call cannot cause a call on null.
        ObservadorProcesoSubasta obs = observador;
        if (obs != null) {
            obs.onNuevaSubastaAnadida(subasta);
        }
    }

    public static void notificarMalaCalidadConexion() {
        ObservadorProcesoSubasta obs = observador;
        if (obs != null) {
            obs.onMalaCalidadConexion();
        }
    }

    /**
     * Goes through a snapshot copy of the registered threads, asking each one in map order.
     */
    public static void intentarIncorporarTurnos() {
        for (SubastaThread subastaThread : listaSubastas()) {
            subastaThread.intentarIncorporarTurnos();
        }
    }

    /**
     * Builds the thread from data already loaded, with no REST call. Unlike the other overload, it
     * neither notifies the observer nor sets EN_MARCHA from the turn state.
     */
    public static void crearThreadSubasta(Subasta subasta, List<TurnoSubasta> listaTurnos) {
        try {
            Boolean local = ClienteAndroid.getEdificioId() != null
                    && subasta.getCodigoEdificio() != null
                    && ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio())? true: false;
            SubastaThread subastaThread;
            if (local) {
                subastaThread = new SubastaThread(
                        ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal(),
                        subasta.getId()
                );
            } else {
                subastaThread = new SubastaThread(
                        ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto(),
                        subasta.getId()
                );
            }
            subastaThread.getClienteMqtt().suscribeTema(String.valueOf(subasta.getId()));
            OperacionTurno operacionTurno;
            for (TurnoSubasta turnoSubasta : listaTurnos) {
                operacionTurno = new OperacionTurno(ClienteAndroid.getUsuario(), subasta, turnoSubasta);
                subastaThread.anadirOperacionTurno(turnoSubasta.getId(), operacionTurno);
            }
            MQTTSubastaPool.anadir(subasta.getId(), subastaThread);
            subastaThread.inicializarTurnos(listaTurnos);
        } catch (ConexionMqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads every auction with turns for the current user and token and returns the one whose
     * id equals idSubasta. Returns null if none matches, the list is null or the REST call fails.
     */
    public static SubastaTurnos obtenerSubasta(Long idSubasta) {
        List<SubastaTurnos> listaSubastasComp = null;
        ConsultaSubasta parametrosBusqueda = new ConsultaSubasta();
        parametrosBusqueda.setUsuario(ClienteAndroid.getUsuario());
        parametrosBusqueda.setContrasena(ClienteAndroid.getTokenAutenticacion());
        parametrosBusqueda.setInscritas(true);
        try {
            listaSubastasComp = ClienteAndroid.getServicio().obtenerSubastasConTurnos(
                    ClienteAndroid.getUsuario(),
                    ClienteAndroid.getTokenAutenticacion()
            );
            if (listaSubastasComp != null) {
                for (SubastaTurnos subastaTurnos : listaSubastasComp) {
                    if (subastaTurnos.getId().equals(idSubasta)) {
                        return subastaTurnos;
                    }
                }
            }
        } catch (ConexionRestException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object[] obtenerSiguiente(Long idSubasta, Long idTurno) {
        return obtenerSiguienteTurnoActivo(idSubasta, idTurno);
    }

    public static Object[] obtenerAnterior(Long idSubasta, Long idTurno) {
        return obtenerAnteriorTurnoActivo(idSubasta, idTurno);
    }

    /**
     * Returns {Subasta, OperacionTurno} for the next active turn after idTurno in this auction.
     * When none is left, it moves to the next active auction and restarts there with a null turn
     * id, repeating until a turn is found or no auction remains. idSubasta must be registered.
     */
    private static Object[] obtenerSiguienteTurnoActivo(Long idSubasta, Long idTurno) {
        SubastaThread subasta = obtener(idSubasta);
        OperacionTurno operacionTurno = subasta.obtenerSiguienteTurnoActivo(idTurno);
        if (operacionTurno != null) {
            return new Object[]{
                    subasta.getOperacionTurno(operacionTurno.getIdTurno()).getSubasta(),
                    operacionTurno
            };
        }
        Subasta siguienteSubasta = obtenerSiguienteSubastaActiva(idSubasta);
        if (siguienteSubasta == null) {
            return null;
        }
        return obtenerSiguienteTurnoActivo(siguienteSubasta.getId(), null);
    }

    /**
     * Mirror of the forward search: the previous active turn here, or else a restart with a null
     * turn id in the previous active auction.
     */
    private static Object[] obtenerAnteriorTurnoActivo(Long idSubasta, Long idTurno) {
        SubastaThread subasta = MQTTSubastaPool.obtener(idSubasta);
        OperacionTurno operacionTurno = subasta.obtenerAnteriorTurnoActivo(idTurno);
        if (operacionTurno != null) {
            return new Object[]{
                    subasta.getOperacionTurno(operacionTurno.getIdTurno()).getSubasta(),
                    operacionTurno
            };
        }
        Subasta anteriorSubasta = obtenerAnteriorSubastaActiva(idSubasta);
        if (anteriorSubasta == null) {
            return null;
        }
        return obtenerAnteriorTurnoActivo(anteriorSubasta.getId(), null);
    }

    /**
     * Scans forward in map order and skips auctions whose first operation is null, DESCARTADO or
     * not active. Example: with threads [A,B,C] and a start at A, if B's first operation is
     * DESCARTADO and C's is active, the result is C's Subasta.
     */
    private static Subasta obtenerSiguienteSubastaActiva(Long idSubasta) {
        SubastaThread thread = MQTTSubastaPool.obtener(idSubasta);
        List<SubastaThread> lista = MQTTSubastaPool.listaSubastas();
        int indice = lista.indexOf(thread);
        // The last auction has no successor; this also covers an empty pool, where indexOf gives
        // -1 and size-1 is also -1.
        if (indice == lista.size() - 1) {
            return null;
        } else {
            SubastaThread siguienteSubasta = lista.get(++indice);
            OperacionTurno operacionTurno = siguienteSubasta.getPrimerOperacionTurno();
            if (operacionTurno == null) {
                return obtenerSiguienteSubastaActiva(siguienteSubasta.getIdSubasta());
            } else if (operacionTurno.getEstado() == null
                    || !operacionTurno.getEstado().equals(EstadoOperacionSubasta.DESCARTADO)) {
                if (operacionTurno.esActivo()) {
                    return operacionTurno.getSubasta();
                } else {
                    return obtenerSiguienteSubastaActiva(siguienteSubasta.getIdSubasta());
                }
            }
            // Reached only when the first operation is DESCARTADO.
            return obtenerSiguienteSubastaActiva(siguienteSubasta.getIdSubasta());
        }
    }

    /**
     * The backward scan checks the last operation and only whether it is active; reaching index 0
     * means there is no earlier auction.
     */
    private static Subasta obtenerAnteriorSubastaActiva(Long idSubasta) {
        SubastaThread thread = MQTTSubastaPool.obtener(idSubasta);
        List<SubastaThread> lista = MQTTSubastaPool.listaSubastas();
        int indice = lista.indexOf(thread);
        if (indice == 0) {
            return null;
        } else {
            SubastaThread anteriorSubasta = lista.get(--indice);
            OperacionTurno operacionTurno = anteriorSubasta.getUltimaOperacionTurno();
            if (operacionTurno != null && operacionTurno.esActivo()) {
                return operacionTurno.getSubasta();
            } else {
                return obtenerAnteriorSubastaActiva(anteriorSubasta.getIdSubasta());
            }
        }
    }

    /**
     * Rebuilds the map in the order of listaSubastas, keeping only auctions marked inscrito that
     * already have a thread. Any other registered thread leaves the pool. obtener locks the same
     * class monitor, and because the lock is reentrant the nested call does not block.
     */
    public static synchronized void reordenarSubastas(List<Subasta> listaSubastas) {
        SubastaThread subasta;
        Map<Long, SubastaThread> nuevoMapaSubastas = new LinkedHashMap<>();
        for (Subasta nuevaSubasta : listaSubastas) {
            if (nuevaSubasta.getInscrito()) {
                subasta = obtener(nuevaSubasta.getId());
                if (subasta != null) {
                    nuevoMapaSubastas.put(subasta.getIdSubasta(), subasta);
                    // Each kept thread reorders its own turns to match the new list.
                    subasta.reordenarTurnos(nuevaSubasta.getTurnosSubasta());
                }
            }
        }
        // The swap happens only after the loop, so each obtener inside the loop still reads the
        // old map.
        getInstance().mapaSubastas = nuevoMapaSubastas;
    }

    /**
     * Only one observer is kept; registering replaces the previous one.
     */
    public static void registrarObservador(ObservadorProcesoSubasta obs) {
        observador = obs;
    }

    public static void eliminarObservador() {
        observador = null;
    }

}
