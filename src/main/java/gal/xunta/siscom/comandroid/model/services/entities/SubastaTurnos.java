/*
 * Describes one auction together with its list of turns and its display settings, as a
 * serializable bean of wrapper-typed fields with getter and setter pairs. Dates and times are kept
 * as raw strings and are not parsed here. Every Boolean, Integer and Float field may be null, so a
 * caller that unboxes one, as in if (getInscrito()), gets a NullPointerException when the value is
 * missing.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.io.Serializable;
import java.util.List;

// Información de una subasta y sus turnos
public class SubastaTurnos implements Serializable {
    
    /**
     * Version marker for Java serialization. While it stays at 1L, adding fields keeps older
     * serialized instances readable, and the new fields come back null. Incompatible changes, such
     * as changing a field's type, fail when reading.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The explicit null matches the default for an object field, and the id stays null until setId
     * is called.
     */
    private Long id = null;

    private Long lonjaId;
    private String descripcionSubasta;
    /**
     * Date and time are kept as separate strings in whatever format the source sends, and nothing
     * here validates or combines them.
     */
    private String fecha;
    private String hora;
    /**
     * Java serialization of this object also writes this list, so the list and its TurnoSubasta
     * elements must be serializable, or writing fails with NotSerializableException.
     */
    private List<TurnoSubasta> turnosSubasta;
    /**
     * Auction state as an Integer code. The codes are not defined in this class, and the value may
     * be null.
     */
    private Integer estado;
    private String mecanismoSubasta;
    private String tipoSubasta;
    private String especieLote;
    private String lonjaCasaSubastas;
    private String subastador;
    private Boolean inscrito;
    private Boolean mostrarCliente;
    private Boolean mostrarProveedor;
    private Boolean permitirSeleccionarPesadas;
    /**
     * Multiple for prior bids, as a nullable Float. Nothing here checks that it is positive.
     */
    private Float pujasPreviasMultiplo;
    private Boolean permitirVariosGanadores;
    private Boolean porUnidad;
    private String codigoEdificio;
    private String denominacionEdificio;
    /**
     * Kept as a String here, while ResultadoInscripcionJson carries its session id as a Long, so
     * comparing the two needs a conversion.
     */
    private String idSesion;
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLonjaId() {
        return lonjaId;
    }

    public void setLonjaId(Long lonjaId) {
        this.lonjaId = lonjaId;
    }

    public String getDescripcionSubasta() {
        return descripcionSubasta;
    }

    public void setDescripcionSubasta(String descripcionSubasta) {
        this.descripcionSubasta = descripcionSubasta;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public List<TurnoSubasta> getTurnosSubasta() {
        return turnosSubasta;
    }

    public void setTurnosSubasta(List<TurnoSubasta> turnosSubasta) {
        this.turnosSubasta = turnosSubasta;
    }

    public Integer getEstado() {
        return estado;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }

    public String getMecanismoSubasta() {
        return mecanismoSubasta;
    }

    public void setMecanismoSubasta(String mecanismoSubasta) {
        this.mecanismoSubasta = mecanismoSubasta;
    }

    public String getTipoSubasta() {
        return tipoSubasta;
    }

    public void setTipoSubasta(String tipoSubasta) {
        this.tipoSubasta = tipoSubasta;
    }

    public String getEspecieLote() {
        return especieLote;
    }

    public void setEspecieLote(String especieLote) {
        this.especieLote = especieLote;
    }
    
    public String getLonjaCasaSubastas() {
        return lonjaCasaSubastas;
    }

    public void setLonjaCasaSubastas(String lonjaCasaSubastas) {
        this.lonjaCasaSubastas = lonjaCasaSubastas;
    }
    
    public String getSubastador() {
        return subastador;
    }

    public void setSubastador(String subastador) {
        this.subastador = subastador;
    }

    public Boolean getInscrito() {
        return inscrito;
    }

    public void setInscrito(Boolean inscrito) {
        this.inscrito = inscrito;
    }

    public Boolean getMostrarCliente() {
        return mostrarCliente;
    }

    public void setMostrarCliente(Boolean mostrarCliente) {
        this.mostrarCliente = mostrarCliente;
    }

    public Boolean getMostrarProveedor() {
        return mostrarProveedor;
    }

    public void setMostrarProveedor(Boolean mostrarProveedor) {
        this.mostrarProveedor = mostrarProveedor;
    }


    public Boolean getPermitirSeleccionarPesadas() {
        return permitirSeleccionarPesadas;
    }

    public void setPermitirSeleccionarPesadas(Boolean permitirSeleccionarPesadas) {
        this.permitirSeleccionarPesadas = permitirSeleccionarPesadas;
    }

    public Float getPujasPreviasMultiplo() {
        return pujasPreviasMultiplo;
    }

    public void setPujasPreviasMultiplo(Float pujasPreviasMultiplo) {
        this.pujasPreviasMultiplo = pujasPreviasMultiplo;
    }

    public Boolean getPermitirVariosGanadores() {
        return permitirVariosGanadores;
    }

    public void setPermitirVariosGanadores(Boolean permitirVariosGanadores) {
        this.permitirVariosGanadores = permitirVariosGanadores;
    }

    public Boolean getPorUnidad() {
        return porUnidad;
    }

    public void setPorUnidad(Boolean porUnidad) {
        this.porUnidad = porUnidad;
    }

    public String getCodigoEdificio() {
        return codigoEdificio;
    }

    public void setCodigoEdificio(String codigoEdificio) {
        this.codigoEdificio = codigoEdificio;
    }

    public String getDenominacionEdificio() {
        return denominacionEdificio;
    }

    public void setDenominacionEdificio(String denominacionEdificio) {
        this.denominacionEdificio = denominacionEdificio;
    }

    public String getIdSesion() {
        return idSesion;
    }

    public void setIdSesion(String idSesion) {
        this.idSesion = idSesion;
    }
    
    /**
     * Static accessor for the serialization constant. It always returns 1L and does not depend on
     * any instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
