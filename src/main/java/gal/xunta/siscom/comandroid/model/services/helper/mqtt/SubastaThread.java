/*
 * Tracks the turns of one auction and routes its incoming MQTT text messages to them. Each message
 * is split on "_" and its first token is the type. PING goes to every turn. PANEL, CERRAR,
 * EXPULSAR and NOTIFICAR go to the first turn. Any other type names a turn id in its second token,
 * and INICIAR or INFOTURNO for an unknown id builds that turn through a REST query before
 * notifying the optional observer. The map's order defines first, last, next and previous, and
 * reordenarTurnos can replace that order.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.ObservadorProcesoSubasta;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SubastaThread {

    /**
     * Null until registrarObservador is called; every notification checks for null, so messages
     * are still processed with no listener attached.
     */
    private ObservadorProcesoSubasta observador;
    private ClienteMQTT clienteMqtt;
    /**
     * The LinkedHashMap keeps insertion order, or the order last set by reordenarTurnos, and every
     * positional lookup in this class depends on it.
     */
    private LinkedHashMap<Long, OperacionTurno> operacionTurnoMap;

    private Long idSubasta;

    public SubastaThread(ClienteMQTT clienteMqtt, Long idSubasta) {
        this.clienteMqtt = clienteMqtt;
        this.operacionTurnoMap = new LinkedHashMap<>();
        this.idSubasta = idSubasta;
    }

    /**
     * Putting an id that is already present replaces its operation but keeps its original position
     * in the order.
     */
    public synchronized void anadirOperacionTurno(Long turnoId, OperacionTurno op){
        operacionTurnoMap.put(turnoId, op);
    }

    public OperacionTurno getOperacionTurno(Long turnoId){
        return operacionTurnoMap.get(turnoId);
    }

    public ClienteMQTT getClienteMqtt() {
        return clienteMqtt;
    }

    public void setClienteMqtt(ClienteMQTT clienteMqtt) {
        this.clienteMqtt = clienteMqtt;
    }

    public Long getIdSubasta() {
        return idSubasta;
    }

    public void setIdSubasta(Long idSubasta) {
        this.idSubasta = idSubasta;
    }

    /**
     * Returns the turn that is first in map order, or null when no turn is registered.
     */
    public OperacionTurno getPrimerOperacionTurno(){
        if(operacionTurnoMap.entrySet().size() > 0)
            return operacionTurnoMap.entrySet().iterator().next().getValue();
        return null;
    }

    public OperacionTurno getUltimaOperacionTurno(){
        // Reaching the last value means copying all values into a list, so this costs time
        // proportional to the number of turns.
        int size = operacionTurnoMap.entrySet().size();
        if(size > 0)
            return new ArrayList<>(operacionTurnoMap.values()).get(size - 1);
        return null;
    }

    public void interpretarMensaje(String mensaje) {

        // Example: "INICIAR_42" gives type INICIAR and, for non-special types, turn 42. A
        // non-numeric second token makes Long.parseLong throw NumberFormatException, and a message
        // with no "_" throws ArrayIndexOutOfBoundsException.
        String tipoMensaje = mensaje.split("_")[0];

        if (tipoMensaje.equals("PING")) {
            for (OperacionTurno operacionTurno : operacionTurnoMap.values()) {
                operacionTurno.interpretaMensaje(mensaje);
            }
        }else{
            OperacionTurno operacionTurno = null;
            // Special types carry no turn id. If the map is empty, operacionTurno stays null and
            // the message is dropped.
            if (this.esMensajeEspecial(tipoMensaje)) {
                operacionTurno = getPrimerOperacionTurno();
            } else {

                Long idTurno = Long.parseLong(mensaje.split("_")[1]);
                operacionTurno = operacionTurnoMap.get(idTurno);

                //No existe la operacion en SubastaThread
                if (tipoMensaje.equals("INICIAR")){
                    // INICIAR creates the turn over REST only when it is unknown. It notifies the
                    // observer even when the turn already existed, and then falls through so the
                    // turn also interprets the message.
                    if (operacionTurno == null){
                        operacionTurno  = crearTurno(idTurno);
                    }
                    if (operacionTurno != null)
                        this.notificarObservador(operacionTurno);
                }
                // An INFOTURNO for an unknown turn rebuilds it, sends the incorporation request
                // and notifies the observer. It returns without passing the message on, while a
                // known turn falls through and interprets it normally.
                if (tipoMensaje.equals("INFOTURNO") && operacionTurno == null ){
                    OperacionTurno recrearTurno = recrearTurno(mensaje);
                    if (recrearTurno != null) {
                        recrearTurno.enviarIncorporar(recrearTurno.getIdTurno());
                        notificarObservador(recrearTurno);
                    }
                    return;
                }

            }

            // CERRAR is a special type, so the removal and session-change steps run before the
            // first turn interprets the message.
            if(tipoMensaje.equals("CERRAR")){
                notificarEliminacionSubasta(idSubasta);
            }

            if (operacionTurno != null) {
                operacionTurno.interpretaMensaje(mensaje);
            }
        }
    }

    private OperacionTurno recrearTurno(String mensaje) {

        String[] split = mensaje.split("_");

        Long idTurno = Long.parseLong(split[1]);
        // The fourth token is divided by 100, so "INFOTURNO_7_x_1250_3" gives turn 7, weight 12.5
        // and 3 lots; the third token is not read.
        Float peso = Float.valueOf(split[3]) / 100;
        Integer numeroLotes = Integer.valueOf(split[4]);

        // crearTurno already registers the new turn in the map, so only the weight and lot count
        // are set here.
        OperacionTurno operacionTurno = crearTurno(idTurno);
        if (operacionTurno != null){
            operacionTurno.setNumeroLotes(numeroLotes);
            operacionTurno.setPeso(peso);
            return operacionTurno;
        }
        return null;
    }

    public void notificarEliminacionSubasta(Long idSubasta) {
        if(observador != null){
            observador.onSubastaEliminada(idSubasta);
        }
        // Every turn gets procesarCambioDeSesion, including turns the observer may have already
        // been told about.
        for(OperacionTurno op : operacionTurnoMap.values()) {
            op.procesarCambioDeSesion();
        }
    }

    private void notificarObservador(OperacionTurno operacionTurno) {
        if(observador != null){
           this.observador.onNuevoTurnoIniciado(operacionTurno);
        }
    }

    /**
     * Runs the service query synchronously on the calling thread with the current user and token,
     * then builds the turn from the first auction returned. It returns null, leaving the map
     * unchanged, when the result is empty or a ConexionRestException occurs.
     */
    private OperacionTurno crearTurno(Long idTurno){
        ConsultaSubasta consultaSubasta = new ConsultaSubasta();
        consultaSubasta.setUsuario(ClienteAndroid.getUsuario());
        consultaSubasta.setContrasena(ClienteAndroid.getTokenAutenticacion());
        consultaSubasta.setSubastaId(idSubasta);

        try {
            List<Subasta> subastas = ClienteAndroid.getServicio().obtenerSubastas(consultaSubasta).getSubastas();

            if (subastas != null && !subastas.isEmpty()){
                OperacionTurno op  = new OperacionTurno(ClienteAndroid.getUsuario(),subastas.get(0), idTurno);
                anadirOperacionTurno(idTurno, op);
                return op;
            }
        } catch (ConexionRestException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean esMensajeEspecial(String tipoMensaje) {
        return tipoMensaje.equals("PANEL") || tipoMensaje.equals("CERRAR") ||
                tipoMensaje.equals("EXPULSAR") || tipoMensaje.equals("NOTIFICAR");
    }

    /**
     * With a null id, this returns the first active turn in map order; if none is active, it falls
     * back to the first turn of the pool's entry for this auction. Otherwise it scans forward from
     * the given turn, so for [A inactive, B active, C active], starting at A gives B and starting
     * at C gives null.
     */
    public OperacionTurno obtenerSiguienteTurnoActivo(Long turnoId ) {
        OperacionTurno op = this.operacionTurnoMap.get(turnoId);

        ArrayList<OperacionTurno> arrayOperaciones = new ArrayList<>(this.operacionTurnoMap.values());
        if (turnoId == null) {
            OperacionTurno turnoIniciado = MQTTSubastaPool.obtener(this.idSubasta).getPrimerOperacionTurno();
            for (int i = 0; i < arrayOperaciones.size(); i++){
                if (arrayOperaciones.get(i).esActivo()){
                    turnoIniciado = arrayOperaciones.get(i);
                    break;
                }
            }
            return turnoIniciado;
        }
        int indice = arrayOperaciones.indexOf(op);

        do {
            indice++;
            if (indice >= arrayOperaciones.size()){
                return null;
            }
        }while (!arrayOperaciones.get(indice).esActivo());
        return arrayOperaciones.get(indice);
    }

    /**
     * With a null id, the scan runs backwards for the last active turn. If none is active, it
     * returns the element at index 0, the last one examined, and it returns null on an empty map.
     * Otherwise it returns the nearest active turn before the given one.
     */
    public OperacionTurno obtenerAnteriorTurnoActivo(Long turnoId) {
        OperacionTurno op = this.operacionTurnoMap.get(turnoId);
        ArrayList<OperacionTurno> arrayOperaciones = new ArrayList<>(this.operacionTurnoMap.values());
        if (turnoId == null) {
            OperacionTurno turnoIniciado = null;
            for (int i = arrayOperaciones.size() - 1; i >= 0; i--){
                turnoIniciado = arrayOperaciones.get(i);
                if (turnoIniciado.esActivo()){
                    return turnoIniciado;
                }
            }
            return turnoIniciado;
        }
        int indice = arrayOperaciones.indexOf(op);
        for(int i = indice - 1; i >= 0; i--){
           if (arrayOperaciones.get(i).esActivo()){
               return arrayOperaciones.get(i);
           }
        }
        return null;
    }

    /**
     * Every listed turn id must already be in the map; an unknown id makes operacionTurno null and
     * the call throws NullPointerException.
     */
    public void inicializarTurnos(List<TurnoSubasta> turnos){
        OperacionTurno operacionTurno;
        for (TurnoSubasta turno : turnos){
            operacionTurno = this.operacionTurnoMap.get(turno.getId());
            operacionTurno.enviarIncorporar(operacionTurno.getIdTurno());
        }
    }

    public void intentarIncorporarTurnos(){
        for(OperacionTurno turno : this.operacionTurnoMap.values()){
            // Turns already admitted are skipped, so calling this repeatedly only re-sends
            // requests that are still pending.
            if(!turno.isTurnoAdmitido()){
                turno.enviarIncorporar(turno.getIdTurno());
            }
        }
    }

    private OperacionTurno obtenerOperacionTurno(Long idTurno){
        return this.operacionTurnoMap.get(idTurno);
    }

    public List<OperacionTurno> obtenerListaOperacioTurnos() {
        return new ArrayList<>(this.operacionTurnoMap.values());
    }


    // Reconstruye el mapa en el orden de la lista; los turnos sin operacion se descartan
    public synchronized void reordenarTurnos(List<TurnoSubasta> turnos) {
        LinkedHashMap<Long,OperacionTurno> nuevoMapOperacionTurno = new LinkedHashMap<>();
        OperacionTurno op;
        for(TurnoSubasta turno : turnos){
            op = obtenerOperacionTurno(turno.getId());

            if (op != null) {
                // If a turn appears twice in the list, it keeps the position of its first
                // appearance.
                nuevoMapOperacionTurno.put(op.getIdTurno(), op);
            }
        }
        // The map reference is swapped in a single assignment, so readers see either the old order
        // or the new one.
        this.operacionTurnoMap = nuevoMapOperacionTurno;
    }

    /**
     * Only one observer is held; registering another replaces the previous one.
     */
    public void registrarObservador(ObservadorProcesoSubasta observador) {
        this.observador = observador;
    }

    public void eliminarObservador() {
        this.observador = null;
    }

}
