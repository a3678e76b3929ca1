/*
 * Holds the display state of one auction turn card, built from an OperacionTurno and kept in step
 * with it. The constructor copies auction and turn data, derives the state for the current user
 * and fills in missing numeric values, writing computed ones back into the shared OperacionTurno.
 * After that, the ObservadorTurno callbacks and the two public bid actions update fields on the
 * card and flags on the OperacionTurno. Each of them ends by passing the card to the registered
 * ObservadorProcesoSubasta through onDatoTurnoCambiado, if one is registered.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.Observable;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

/**
 * Plain setters only store values and never notify the observer; only the callbacks and bid
 * actions trigger a redraw.
 */
public class TarjetaTurno implements ObservadorTurno, Observable {

    private String nombreSubasta;
    private String nombreLonja;
    private String nombreSubastador;
    private String nombreUsuarioGanador; // Ganador tarjeta solo
    private String nombreClienteGanador; // Ganador tarjeta solo
    private boolean subastaSinLotes;
    private boolean subastaPorProducto;
    private long idSubasta;
    private long idTurno;
    private String especie;
    private String producto;
    private String nombreBarco;
    private String peso;
    /**
     * Public and also reachable through getUnidad and setUnidad; getPeso appends it after the
     * formatted weight.
     */
    public String unidad;
    private Integer numEjemplares;
    private String lotes;
    private Float precio;
    /**
     * Set by setearEstado and onEstadoCambiado, both of which store a win by another user as
     * GANADOR_OTRO instead of GANADOR.
     */
    private EstadoOperacionSubasta estado;
    private boolean tarjetaColapsada;
    private boolean mostrandoPujaPrevia;
    private boolean turnoGanado;
    private boolean eliminada;
    /**
     * True from onConfirmarORetirar until the next onEstadoCambiado or
     * onErrorRetirarOConfirmarPuja; while it is true, price ticks do not set pujando.
     */
    private boolean confirmandoORetirando;
    /**
     * Shared object: the constructor writes missing weight, specimen, lot and price values into
     * it, and the callbacks set its pujando and pujaRecibida flags.
     */
    private OperacionTurno operacionTurno;
    private String envase;
    /**
     * Only one listener is kept; registering another replaces it, and while it is null
     * notifications are dropped.
     */
    private ObservadorProcesoSubasta observador;

    /**
     * operacionTurno is assigned first because setearEstado and setDatosVariables both read it,
     * and the turn looked up by getIdTurno must exist in the subasta or reading its fields fails.
     */
    public TarjetaTurno(OperacionTurno operacionTurno) {
        this.operacionTurno = operacionTurno;

        nombreSubasta = operacionTurno.getSubasta().getDescripcionSubasta();
        nombreLonja = operacionTurno.getSubasta().getLonjaCasaSubastas();
        nombreSubastador = operacionTurno.getSubasta().getSubastador();
        setearEstado();
        nombreUsuarioGanador = operacionTurno.getNombreUsuarioGanador();
        nombreClienteGanador = operacionTurno.getNombreClienteGanador();
        EspecieLoteEnum especieLote = EspecieLoteEnum.get(operacionTurno.getSubasta().getEspecieLote());
        // Both flags compare the same enum value, so at most one of them is true.
        subastaSinLotes = especieLote.equals(EspecieLoteEnum.SIN_LOTES);
        subastaPorProducto = especieLote.equals(EspecieLoteEnum.PRODUCTO);
        idSubasta = operacionTurno.getSubasta().getId();
        idTurno = operacionTurno.getIdTurno();
        TurnoSubasta turno = operacionTurno.getSubasta().getTurno(operacionTurno.getIdTurno());
        especie = turno.getEspecie();
        producto = turno.getProducto();
        nombreBarco = turno.getBarco();
        unidad = turno.getUnidad();
        envase = turno.getEnvase();
        setDatosVariables();
        // Marcamos el turno como ganado si el ganador es el usuario actual
        if (estado != null && estado.equals(EstadoOperacionSubasta.GANADOR) &&
                ClienteAndroid.getIdUsuario().equals(operacionTurno.getIdUsuarioGanador())) {
            // setearEstado has already turned another user's win into GANADOR_OTRO, so GANADOR
            // only remains here when the winner id matches the current user.
            this.turnoGanado = true;
        }
    }

    /**
     * Maps the incoming state for this user: a missing state becomes PENDIENTE_ADMINSION, and
     * GANADOR becomes GANADOR_OTRO when the winner id is null or differs from
     * ClienteAndroid.getIdUsuario(); any other state is kept. For example a winner id of 7 and a
     * user id of 12 give GANADOR_OTRO.
     */
    private void setearEstado() {
        EstadoOperacionSubasta estadoMqtt = operacionTurno.getEstado();
        if (estadoMqtt != null) {

            Long idUsuarioGanador = operacionTurno.getIdUsuarioGanador();
            //Convertir mqtt a ganador otro si el ganador no es el usuario actual
            if (estadoMqtt.equals(EstadoOperacionSubasta.GANADOR) &&
                    idUsuarioGanador != ClienteAndroid.getIdUsuario() &&
                    (idUsuarioGanador == null || !idUsuarioGanador.equals(ClienteAndroid.getIdUsuario()))) {
                estado = EstadoOperacionSubasta.GANADOR_OTRO;
            } else {
                estado = estadoMqtt;
            }

        } else {
            estado = EstadoOperacionSubasta.PENDIENTE_ADMINSION;
        }
    }

    public String getNombreSubasta() {
        return nombreSubasta;
    }

    public void setNombreSubasta(String nombreSubasta) {
        this.nombreSubasta = nombreSubasta;
    }

    public String getNombreLonja() {
        return nombreLonja;
    }

    public void setNombreLonja(String nombreLonja) {
        this.nombreLonja = nombreLonja;
    }

    public String getNombreSubastador() {
        return nombreSubastador;
    }

    public void setNombreSubastador(String nombreSubastador) {
        this.nombreSubastador = nombreSubastador;
    }

    public String getEspecie() {
        return especie;
    }

    public void setEspecie(String especie) {
        this.especie = especie;
    }

    public String getProducto() {
        return producto;
    }

    public void setProducto(String producto) {
        this.producto = producto;
    }

    public String getNombreBarco() {
        return nombreBarco;
    }

    public void setNombreBarco(String nombreBarco) {
        this.nombreBarco = nombreBarco;
    }

    /**
     * Returns the formatted weight followed by a space and the unit, so setPeso expects the number
     * text only.
     */
    public String getPeso() {
        return peso + " " + unidad;
    }

    public void setPeso(String peso) {
        this.peso = peso;
    }

    public Integer getNumEjemplares() {
        return numEjemplares;
    }

    public void setNumEjemplares(Integer numEjemplares) {
        this.numEjemplares = numEjemplares;
    }

    public String getLotes() {
        return lotes;
    }

    public void setLotes(String lotes) {
        this.lotes = lotes;
    }

    public Float getPrecio() {
        return precio;
    }

    public void setPrecio(Float precio) {
        this.precio = precio;
    }

    public EstadoOperacionSubasta getEstado() {
        return estado;
    }

    public void setEstado(EstadoOperacionSubasta estado) {
        this.estado = estado;
    }

    public boolean isTarjetaColapsada() {
        return tarjetaColapsada;
    }

    public void setTarjetaColapsada(boolean tarjetaColapsada) {
        this.tarjetaColapsada = tarjetaColapsada;
    }


    public boolean isMostrandoPujaPrevia() {
        return mostrandoPujaPrevia;
    }

    public void setMostrandoPujaPrevia(boolean mostrandoPujaPrevia) {
        this.mostrandoPujaPrevia = mostrandoPujaPrevia;
    }

    public boolean isSubastaSinLotes() {
        return subastaSinLotes;
    }

    public void setSubastaSinLotes(boolean subastaSinLotes) {
        this.subastaSinLotes = subastaSinLotes;
    }

    public boolean isSubastaPorProducto() {
        return subastaPorProducto;
    }

    public void setSubastaPorProducto(boolean subastaPorProducto) {
        this.subastaPorProducto = subastaPorProducto;
    }

    public long getIdSubasta() {
        return idSubasta;
    }

    public void setIdSubasta(long idSubasta) {
        this.idSubasta = idSubasta;
    }

    public long getIdTurno() {
        return idTurno;
    }

    public void setIdTurno(long idTurno) {
        this.idTurno = idTurno;
    }

    public boolean isTurnoGanado() {
        return turnoGanado;
    }

    public void setTurnoGanado(boolean turnoGanado) {
        this.turnoGanado = turnoGanado;
    }

    public OperacionTurno getOperacionTurno() {
        return operacionTurno;
    }

    public void setOperacionTurno(OperacionTurno operacionTurno) {
        this.operacionTurno = operacionTurno;
    }

    public String getEnvase() {
        return envase;
    }

    public void setEnvase(String envase) {
        this.envase = envase;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public boolean isEliminada() {
        return eliminada;
    }

    public void setEliminada(boolean eliminada) {
        this.eliminada = eliminada;
    }

    public boolean isConfirmandoORetirando() {
        return confirmandoORetirando;
    }

    public void setConfirmandoORetirando(boolean confirmandoORetirando) {
        this.confirmandoORetirando = confirmandoORetirando;
    }

    /**
     * Read live from operacionTurno rather than cached on the card, which is why
     * onPujaPreviaCambiada only needs to notify.
     */
    public Float getPujaPrevia() {
        return operacionTurno.getPrecioPujaPreviaUsuario();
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
     * For weight, specimen count, lot count and price, takes the value already on operacionTurno;
     * when it is null, computes it from the TurnoSubasta and stores it back, so later cards built
     * from the same operacionTurno reuse it instead of recomputing.
     */
    private void setDatosVariables() {

        TurnoSubasta turno = operacionTurno.getSubasta().getTurno(operacionTurno.getIdTurno());

        // ==== Peso
        if (operacionTurno.getPeso() != null) {
            this.peso = ValorNumerico.formatear(operacionTurno.getPeso());
        } else {
            // cantidad is treated as hundredths: 1250 gives 12.5; intValue drops any fraction
            // before the division.
            float pesoCalculado = turno.getCantidad().intValue() / (float) 100;
            this.peso = ValorNumerico.formatear(pesoCalculado);
            operacionTurno.setPeso(pesoCalculado);
        }

        // ==== Num ejemplares
        if (operacionTurno.getNumEjemplares() != null) {
            numEjemplares = operacionTurno.getNumEjemplares();
        } else {
            // Counted by Informacion from the turn's lot list.
            int numEjemplaresTotal = Informacion.obtenerNumEjemplaresTotal(turno.getLotesTurno());
            numEjemplares = numEjemplaresTotal;
            operacionTurno.setNumEjemplares(numEjemplaresTotal);
        }
        // ==== Num lotes
        if (operacionTurno.getNumeroLotes() != null) {
            lotes = operacionTurno.getNumeroLotes().toString();
        } else {
            int numLotes = turno.getLotes();
            lotes = String.valueOf(numLotes);
            operacionTurno.setNumeroLotes(numLotes);
        }
        // ==== Precio
        if (operacionTurno.getPrecioActual() != null) {
            precio = operacionTurno.getPrecioActual();
        } else {
            if (turno.getUltimoPrecioAsFloat() != null) { // Si hay ultimo precio se puja sobre el
                precio = turno.getUltimoPrecioAsFloat();
            } else {
                precio = turno.getPrecioInicialAsFloat();
            }
            // Stored back like the other defaults, whichever of the two prices was chosen.
            operacionTurno.setPrecioActual(precio);
        }
    }

    /**
     * Updates the price on each clock tick. When the user has a previous bid, the new price has
     * reached or gone below it and no confirm or withdraw is in progress, the turn is flagged as
     * bidding: with a previous bid of 3.00, a tick of 3.10 changes nothing, while 3.00 or 2.95
     * sets pujando. The flag is never cleared here; onEstadoCambiado clears it.
     */
    @Override
    public void onRelojPrecioTick(Float nuevoPrecio) {
        precio = nuevoPrecio;
        if(
            operacionTurno.getPrecioPujaPreviaUsuario() != null &&
            precio <= operacionTurno.getPrecioPujaPreviaUsuario() &&
            !confirmandoORetirando
        ){
            operacionTurno.setPujando(true);
        }
        notificarObservador();
    }

    /**
     * Records on operacionTurno that a bid was received and notifies; no field of the card itself
     * changes.
     */
    @Override
    public void onDeshabilitarBotonPujar() {
        operacionTurno.setPujaRecibida(true);
        notificarObservador();
    }

    /**
     * Replaces the card's variable data with the values of a state change. A new GANADOR state is
     * split by winner id: the current user gets turnoGanado true and anyone else is stored as
     * GANADOR_OTRO. Both checks need a previous estado, so with a null estado GANADOR is kept as
     * it is and turnoGanado becomes false.
     */
    @Override
    public void onEstadoCambiado(EstadoOperacionSubasta estadoSubasta, Float peso, Integer numEjemplares, Integer numeroLotes, Float precio, String nombreUsuario, String nombreCliente) {
        // Convertimos disparo por mqtt de estado ganador
        // o de turno anterior en ganador a otro usuario comprobando el id
        this.turnoGanado = this.estado != null && estadoSubasta.equals(EstadoOperacionSubasta.GANADOR) &&
                ClienteAndroid.getIdUsuario().equals(operacionTurno.getIdUsuarioGanador());
        boolean convertirAGanadorOtro = this.estado != null && estadoSubasta.equals(EstadoOperacionSubasta.GANADOR) &&
                        !ClienteAndroid.getIdUsuario().equals(operacionTurno.getIdUsuarioGanador());
        if(turnoGanado || convertirAGanadorOtro){
            this.precio = operacionTurno.getPrecioActual();
        }
        // Convert to ganador otro
        estadoSubasta = convertirAGanadorOtro ? EstadoOperacionSubasta.GANADOR_OTRO : estadoSubasta;
        // Any state change ends a pending bid and a pending confirm or withdraw, so both flags
        // reset here.
        operacionTurno.setPujando(false);
        confirmandoORetirando = false;
        this.estado = estadoSubasta;
        // unidad is not touched, so getPeso keeps the unit taken in the constructor.
        this.peso = ValorNumerico.formatear(peso);
        this.numEjemplares = numEjemplares;
        // A null lot count stays null instead of becoming text.
        this.lotes = numeroLotes != null ? numeroLotes.toString() : null;
        this.precio = precio;
        nombreUsuarioGanador = nombreUsuario;
        nombreClienteGanador = nombreCliente;
        notificarObservador();

    }

    /**
     * The argument is not stored: getPujaPrevia reads the value from operacionTurno, so only a
     * redraw is needed.
     */
    @Override
    public void onPujaPreviaCambiada(Float nuevoPrecioPujaPrevia) {
        notificarObservador();
    }

    @Override
    public void onNotificarCambioAObservador() {
        notificarObservador();
    }

    /**
     * Clears the flag set by onConfirmarORetirar so price ticks can again mark the turn as
     * bidding.
     */
    @Override
    public void onErrorRetirarOConfirmarPuja() {
        confirmandoORetirando = false;
        notificarObservador();
    }

    /**
     * Keeps a single observer; a later call replaces the earlier one.
     */
    @Override
    public void registrarObservadorTarjeta(ObservadorProcesoSubasta observadorProcesoSubasta) {
        // Registra observador que implementa la interfaz al metodo notificar
        this.observador = observadorProcesoSubasta;
    }

    @Override
    public void eliminarObservador() {
        this.observador = null;
    }

    /**
     * Does nothing when no observer is registered, so callbacks before registration or after
     * eliminarObservador have no visible effect beyond their field changes.
     */
    private void notificarObservador() {
        if (observador != null) {
            observador.onDatoTurnoCambiado(this);
        }
    }

    /**
     * Marks the turn as bidding straight after the user's own bid; only onEstadoCambiado clears it
     * again.
     */
    public void onPujaRealizada() {
        // modificar estados y notificar
        operacionTurno.setPujando(true);
        notificarObservador();
    }

    /**
     * Sets the flag that stops onRelojPrecioTick from setting pujando until onEstadoCambiado or
     * onErrorRetirarOConfirmarPuja clears it.
     */
    public void onConfirmarORetirar() {
        // modificar estados y notificar
        this.confirmandoORetirando = true;
        notificarObservador();
    }
}
