/*
 * Holds the state of the current auction turn in one mutable object: the lot, fishing gear,
 * origin, quantity, prices, packaging, unit, weight, counts, vessel registration, status and
 * auction type. It only stores values and checks nothing. The constructor fills every field at
 * once, and the getters and setters read or replace single fields later. Numeric fields are boxed
 * types, so each can be null. Callers that unbox them, for arithmetic or comparison, must check
 * for null first, or the unboxing throws a NullPointerException. The one primitive field,
 * isCanceladaPorSubastador, is false unless set.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;

public class InfoTurnoCVO {


    /**
     * Identifier of the auction turn this state describes. It is kept as a Long and may be null.
     */
    private Long turnoSubastaActual;
    private String lote;
    /**
     * The constructor fills this from artePesca, and it is read and written through getArteCaptura
     * and setArteCaptura, so its name matches neither.
     */
    private String arte;
    private String procedencia;
    /**
     * The quantity is a String, not a number, so it is stored and returned exactly as given.
     */
    private String cantidad;
    private Float precioActual;
    private Float precioSalida;
    private Float precioPujaPrevia;
    private Long idUsuarioPrevia;
    /**
     * No setter exists for this field; it changes only by building a new object through the
     * constructor.
     */
    private Float precioPujaPreviaUsuario;
    private Long asignacionDirecta;
    private String envase;
    private String unidad;
    /**
     * Weight as a Float. Only weight, prices and counts are numeric here; quantity, unit and
     * packaging stay as text.
     */
    private Float peso;
    private Integer numEjemplares;
    private Integer numeroLotes;
    private String matricula;
    private String codigo;
    /**
     * The operation status as an EstadoOperacionSubasta value, passed through without any check.
     */
    private EstadoOperacionSubasta estado;
    private String tamanho;
    private String zona;
    private String tipoProveedor;
    private Float ultimoPrecio;
    /**
     * tipoSubasta uses EspecieLoteEnum, the enum that SubastaNotificaciones checks for SIN_LOTES
     * and PRODUCTO to decide whether lot details are shown.
     */
    private EspecieLoteEnum tipoSubasta;
    /**
     * A primitive flag, so it can never be null and is false unless set.
     */
    private boolean isCanceladaPorSubastador;

    /**
     * Arguments are positional, and many share a type (String, Float, Long). A swapped pair still
     * compiles and silently lands in the wrong field. Some parameter names differ from the fields
     * they fill: artePesca fills arte, cantidade fills cantidad, precioRealSalida fills
     * precioSalida, unidade fills unidad and numeroEjemplares fills numEjemplares.
     */
    public InfoTurnoCVO(Long turnoSubastaActual, String lote, String artePesca, String procedencia,
                        String cantidade, Float precioActual, Float precioRealSalida, Float precioPujaPrevia,
                        Long idUsuarioPrevia, Float precioPujaPreviaUsuario, Long asignacionDirecta,
                        String envase, String unidade, Float peso, Integer numeroEjemplares,
                        Integer numeroLotes, String matricula, String codigo, EstadoOperacionSubasta estado,
                        String tamanho, String zona, String tipoProveedor, Float ultimoPrecio,
                        EspecieLoteEnum tipoSubasta, boolean isCanceladaPorSubastador) {
        this.turnoSubastaActual = turnoSubastaActual;
        this.lote = lote;
        this.arte = artePesca;
        this.procedencia = procedencia;
        this.cantidad = cantidade;
        this.precioActual = precioActual;
        this.precioSalida = precioRealSalida;
        this.precioPujaPrevia = precioPujaPrevia;
        this.idUsuarioPrevia = idUsuarioPrevia;
        this.precioPujaPreviaUsuario = precioPujaPreviaUsuario;
        this.asignacionDirecta = asignacionDirecta;
        this.envase = envase;
        this.unidad = unidade;
        this.peso = peso;
        this.numEjemplares = numeroEjemplares;
        this.numeroLotes = numeroLotes;
        this.matricula = matricula;
        this.codigo = codigo;
        this.estado = estado;
        this.tamanho = tamanho;
        this.zona = zona;
        this.tipoProveedor = tipoProveedor;
        this.ultimoPrecio = ultimoPrecio;
        this.tipoSubasta = tipoSubasta;
        this.isCanceladaPorSubastador = isCanceladaPorSubastador;
    }

    public Long getTurnoSubastaActual() {
        return turnoSubastaActual;
    }

    public void setTurnoSubastaActual(Long turnoSubastaActual) {
        this.turnoSubastaActual = turnoSubastaActual;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    /**
     * The getter is named after capture gear while the field is called arte, so search for both
     * names when renaming.
     */
    public String getArteCaptura() {
        return arte;
    }

    public void setArteCaptura(String arte) {
        this.arte = arte;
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

    public Float getPrecioActual() {
        return precioActual;
    }

    public void setPrecioActual(Float precioActual) {
        this.precioActual = precioActual;
    }

    public Float getUltimoPrecio() {
        return ultimoPrecio;
    }

    public void setUltimoPrecio(Float ultimoPrecio) {
        this.ultimoPrecio = ultimoPrecio;
    }

    public Float getPrecioSalida() {
        return precioSalida;
    }

    public void setPrecioSalida(Float precioSalida) {
        this.precioSalida = precioSalida;
    }

    public Float getPrecioPujaPrevia() {
        return precioPujaPrevia;
    }

    public void setPrecioPujaPrevia(Float precioPujaPrevia) {
        this.precioPujaPrevia = precioPujaPrevia;
    }

    public Long getIdUsuarioPrevia() {
        return idUsuarioPrevia;
    }

    public void setIdUsuarioPrevia(Long idUsuarioPrevia) {
        this.idUsuarioPrevia = idUsuarioPrevia;
    }

    /**
     * Read-only from outside: the value can only come from the constructor.
     */
    public Float getPrecioPujaPreviaUsuario() {
        return precioPujaPreviaUsuario;
    }

    public Long getAsignacionDirecta() {
        return asignacionDirecta;
    }

    public void setAsignacionDirecta(Long asignacionDirecta) {
        this.asignacionDirecta = asignacionDirecta;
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

    public EstadoOperacionSubasta getEstado() {
        return estado;
    }

    public void setEstado(EstadoOperacionSubasta estado) {
        this.estado = estado;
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

    public String getTamanho() {
        return tamanho;
    }

    public void setTamanho(String tamanho) {
        this.tamanho = tamanho;
    }

    public String getZona() {
        return zona;
    }

    public void setZona(String zona) {
        this.zona = zona;
    }

    public String getTipoProveedor() {
        return tipoProveedor;
    }

    public void setTipoProveedor(String tipoProveedor) {
        this.tipoProveedor = tipoProveedor;
    }

    public EspecieLoteEnum getTipoSubasta() {
        return tipoSubasta;
    }

    public void setTipoSubasta(EspecieLoteEnum tipoSubasta) {
        this.tipoSubasta = tipoSubasta;
    }

    public boolean isCanceladaPorSubastador() {
        return isCanceladaPorSubastador;
    }

    /**
     * The setter drops the "is" prefix that the field and getter use.
     */
    public void setCanceladaPorSubastador(boolean canceladaPorSubastador) {
        isCanceladaPorSubastador = canceladaPorSubastador;
    }
}
