/*
 * Holds one auction's settings and its list of turns as a serializable value object. It can be
 * built empty, from 21 individual values, or from a SubastaTurnos. Built from a SubastaTurnos, it
 * takes that object's scalar values, sets turnos to the size of its turn list and keeps that list.
 * getTurno then finds a turn in the list by id. Otherwise the getters and setters pass values
 * through unchanged, and nothing keeps turnos in step with turnosSubasta once either is set again.
 */
package gal.xunta.siscom.comandroid.v2.entities;

import gal.xunta.siscom.comandroid.model.services.entities.SubastaTurnos;

import java.io.Serializable;
import java.util.List;

/**
 * Every field is a wrapper type, so any of them can be null; a caller that unboxes getInscrito()
 * or getPorUnidad() into a primitive gets a NullPointerException when the value was never set.
 */
public class Subasta implements Serializable {

    /**
     * Because the id is fixed at 1, serialized instances still load after fields are added or
     * removed; fields missing from the stream stay null.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long lonjaId;
    private String descripcionSubasta;
    private String fecha;
    private String hora;
    /**
     * Set from the turn list size only by the SubastaTurnos constructor; setTurnosSubasta does not
     * update it, so the two can differ.
     */
    private Integer turnos; // Cantidad de turnos
    private Integer estado;
    private String mecanismoSubasta;
    private String tipoSubasta;
    private String especieLote;
    private String lonjaCasaSubastas;
    private String subastador;
    private Boolean inscrito;
    private String codigoEdificio;
    private String denominacionEdificio;
    private Boolean mostrarCliente;
    private Boolean mostrarProveedor;
    private Boolean permitirSeleccionarPesadas;
    private Float pujasPreviasMultiplo;
    private Boolean permitirVariosGanadores;
    private Boolean porUnidad;

    /**
     * No constructor sets this; only setIdSesion gives it a value, so it is null after
     * construction.
     */
    private String idSesion;

    /**
     * Left null by the no-argument and 21-argument constructors; only the SubastaTurnos
     * constructor or setTurnosSubasta fill it, and getTurno needs it non-null.
     */
    private List<TurnoSubasta> turnosSubasta;

    /**
     * Each assignment restates the null that Java already gives object fields; idSesion and
     * turnosSubasta are not listed but are null as well.
     */
    public Subasta() {
        this.id = null;
        this.lonjaId = null;
        this.descripcionSubasta = null;
        this.fecha = null;
        this.hora = null;
        this.turnos = null;
        this.estado = null;
        this.mecanismoSubasta = null;
        this.tipoSubasta = null;
        this.especieLote = null;
        this.lonjaCasaSubastas = null;
        this.subastador = null;
        this.inscrito = null;
        this.codigoEdificio = null;
        this.denominacionEdificio = null;
        this.mostrarCliente = null;
        this.mostrarProveedor = null;
        this.permitirSeleccionarPesadas = null;
        this.pujasPreviasMultiplo = null;
        this.permitirVariosGanadores = null;
        this.porUnidad = null;
    }

    /**
     * Stores each argument as given, with no checks; turnosSubasta and idSesion stay null.
     */
    public Subasta(Long id, Long lonjaId, String descripcionSubasta, String fecha, String hora, Integer turnos, Integer estado, String mecanismoSubasta, String tipoSubasta, String especieLote, String lonjaCasaSubastas, String subastador, Boolean inscrito, String codigoEdificio, String denominacionEdificio, Boolean mostrarCliente, Boolean mostrarProveedor, Boolean permitirSeleccionarPesadas, Float pujasPreviasMultiplo, Boolean permitirVariosGanadores, Boolean porUnidad) {
        this.id = id;
        this.lonjaId = lonjaId;
        this.descripcionSubasta = descripcionSubasta;
        this.fecha = fecha;
        this.hora = hora;
        this.turnos = turnos;
        this.estado = estado;
        this.mecanismoSubasta = mecanismoSubasta;
        this.tipoSubasta = tipoSubasta;
        this.especieLote = especieLote;
        this.lonjaCasaSubastas = lonjaCasaSubastas;
        this.subastador = subastador;
        this.inscrito = inscrito;
        this.codigoEdificio = codigoEdificio;
        this.denominacionEdificio = denominacionEdificio;
        this.mostrarCliente = mostrarCliente;
        this.mostrarProveedor = mostrarProveedor;
        this.permitirSeleccionarPesadas = permitirSeleccionarPesadas;
        this.pujasPreviasMultiplo = pujasPreviasMultiplo;
        this.permitirVariosGanadores = permitirVariosGanadores;
        this.porUnidad = porUnidad;
    }

    /**
     * The source must be non-null and its getTurnosSubasta() must return a non-null list, or the
     * size() call throws NullPointerException before any field is set. Example: a source with 3
     * turns gives turnos = 3.
     */
    public Subasta(SubastaTurnos subasta) {
        this(
                subasta.getId(),
                subasta.getLonjaId(),
                subasta.getDescripcionSubasta(),
                subasta.getFecha(),
                subasta.getHora(),
                Integer.valueOf(subasta.getTurnosSubasta().size()),
                subasta.getEstado(),
                subasta.getMecanismoSubasta(),
                subasta.getTipoSubasta(),
                subasta.getEspecieLote(),
                subasta.getLonjaCasaSubastas(),
                subasta.getSubastador(),
                subasta.getInscrito(),
                subasta.getCodigoEdificio(),
                subasta.getDenominacionEdificio(),
                subasta.getMostrarCliente(),
                subasta.getMostrarProveedor(),
                subasta.getPermitirSeleccionarPesadas(),
                subasta.getPujasPreviasMultiplo(),
                subasta.getPermitirVariosGanadores(),
                subasta.getPorUnidad());
        // Keeps the list reference the getter returns; no copy is made here, so later changes to
        // that list show through getTurnosSubasta(), while turnos keeps the count taken at
        // construction.
        this.turnosSubasta = subasta.getTurnosSubasta();
    }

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

    public Integer getTurnos() {
        return turnos;
    }

    public void setTurnos(Integer turnos) {
        this.turnos = turnos;
    }

    /**
     * Linear scan that returns the first turn whose id equals idTurno, or null if none matches.
     * Long.equals compares by value, so ids match even outside the small range where boxed Longs
     * are shared. A null idTurno matches nothing and yields null; a null turnosSubasta list, or a
     * turn with a null id, throws NullPointerException.
     */
    public TurnoSubasta getTurno(Long idTurno) {
        for (TurnoSubasta ts : this.turnosSubasta) {
            if (ts.getId().equals(idTurno)) {
                return ts;
            }
        }
        return null;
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

    /**
     * Converts the stored especieLote string through EspecieLoteEnum.get on every call; nothing is
     * cached, so a later setEspecieLote takes effect at once.
     */
    public EspecieLoteEnum getEspecieLoteEnum() {
        return EspecieLoteEnum.get(this.especieLote);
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
     * Returns the stored list itself, so a caller that modifies it changes this auction's turns.
     */
    public List<TurnoSubasta> getTurnosSubasta() {
        return turnosSubasta;
    }

    /**
     * Replaces the list without recomputing turnos.
     */
    public void setTurnosSubasta(List<TurnoSubasta> turnosSubasta) {
        this.turnosSubasta = turnosSubasta;
    }
}
