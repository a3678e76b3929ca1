/*
 * Data holder for one bid, filled either field by field after the empty constructor or all at once
 * through the thirteen-argument constructor. The amount and the assigned weight are stored as
 * whole numbers and divided by 100 in the two AsFloat getters. Every other getter returns its
 * field unchanged. Date and time are kept as Strings, so no parsing or format check happens here.
 */
package gal.xunta.siscom.comandroid.v2.entities;

public class Puja {

    private String hora;
    private String fecha;
    private String especie;
    private Long puja;
    private Boolean confirmada;
    private String lotesAsignados;
    private Integer pesoAsignado;
    private Boolean previa;
    private String subasta;
    private String subastador;
    private String denominacionLonjaVendeduria;
    private String denominacionEdificio;
    private Long turnoSubastaId;
    
    /**
     * Sets every field to null explicitly, which matches Java's default. Each getter therefore
     * returns null until its setter runs, and both AsFloat getters throw NullPointerException
     * until then.
     */
    public Puja() {
        this.hora = null;
        this.fecha = null;
        this.especie = null;
        this.puja = null;
        this.confirmada = null;
        this.lotesAsignados = null;
        this.pesoAsignado = null;
        this.previa = null;
        this.subasta = null;
        this.subastador = null;
        this.denominacionLonjaVendeduria = null;
        this.denominacionEdificio = null;
        this.turnoSubastaId = null;
    }
    
    /**
     * Arguments are assigned strictly by position. Several neighbouring parameters share the
     * String type, so swapping two of them still compiles and stores the values in the wrong
     * fields.
     */
    public Puja(String hora, String fecha, String especie, Long puja, Boolean confirmada,
            String lotesAsignados, Integer pesoAsignado, Boolean previa, String subasta, String subastador, 
            String denominacionLonjaVendeduria, String denominacionEdificio,
            Long turnoSubastaId) {
        this.hora = hora;
        this.fecha = fecha;
        this.especie = especie;
        this.puja = puja;
        this.confirmada = confirmada;
        this.lotesAsignados = lotesAsignados;
        this.pesoAsignado = pesoAsignado;
        this.previa = previa;
        this.subasta = subasta;
        this.subastador = subastador;
        this.denominacionLonjaVendeduria = denominacionLonjaVendeduria;
        this.denominacionEdificio = denominacionEdificio;
        this.turnoSubastaId = turnoSubastaId;
    }

    public String getHora() {
        return this.hora;
    }
    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getFecha() {
        return this.fecha;
    }
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getEspecie() {
        return this.especie;
    }
    public void setEspecie(String especie) {
        this.especie = especie;
    }

    public Long getPuja() {
        return this.puja;
    }
    
    public void setPuja(Long puja) {
        this.puja = puja;
    }
    
    /**
     * Divides the stored whole number by 100, treating it as hundredths: a puja of 350 gives 3.5.
     * Unboxing a null puja throws NullPointerException. A float holds only about seven significant
     * digits, so very large amounts are rounded.
     */
    public Float getPujaAsFloat() {
        return this.puja.floatValue()/100;
    }

    public Boolean getConfirmada() {
        return this.confirmada;
    }
    public void setConfirmada(Boolean confirmada) {
        this.confirmada = confirmada;
    }

    public String getLotesAsignados() {
        return this.lotesAsignados;
    }
    public void setLotesAsignados(String lotesAsignados) {
        this.lotesAsignados = lotesAsignados;
    }

    public Integer getPesoAsignado() {
        return this.pesoAsignado;
    }
    
    public void setPesoAsignado(Integer pesoAsignado) {
        this.pesoAsignado = pesoAsignado;
    }
    
    /**
     * Uses the same scaling as the bid amount: a pesoAsignado of 12345 gives 123.45. A null weight
     * throws NullPointerException.
     */
    public Float getPesoAsignadoAsFloat() {
        return this.pesoAsignado.floatValue()/100;
    }

    public Boolean getPrevia() {
        return this.previa;
    }
    public void setPrevia(Boolean previa) {
        this.previa = previa;
    }

    public String getSubasta() {
        return this.subasta;
    }
    public void setSubasta(String subasta) {
        this.subasta = subasta;
    }
    public String getSubastador() {
        return this.subastador;
    }
    public void setSubastador(String subastador) {
        this.subastador = subastador;
    }
    
    /**
     * @return the denominacionLonjaVendeduria
     */
    public String getDenominacionLonjaVendeduria() {
        return denominacionLonjaVendeduria;
    }

    /**
     * @param denominacionLonjaVendeduria the denominacionLonjaVendeduria to set
     */
    public void setDenominacionLonjaVendeduria(String denominacionLonjaVendeduria) {
        this.denominacionLonjaVendeduria = denominacionLonjaVendeduria;
    }

    /**
     * @return the denominacionEdificio
     */
    public String getDenominacionEdificio() {
        return denominacionEdificio;
    }

    /**
     * @param denominacionEdificio the denominacionEdificio to set
     */
    public void setDenominacionEdificio(String denominacionEdificio) {
        this.denominacionEdificio = denominacionEdificio;
    }
    
    /**
     * @return the turnoSubastaId
     */
    public Long getTurnoSubastaId() {
        return turnoSubastaId;
    }
    
    /**
     * @param turnoSubastaId the turnoSubastaId to set
     */
    public void setTurnoSubastaId(Long turnoSubastaId) {
        this.turnoSubastaId = turnoSubastaId;
    }
}
