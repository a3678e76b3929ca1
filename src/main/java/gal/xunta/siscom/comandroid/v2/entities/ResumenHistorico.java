/*
 * Data holder for a set of totals: counters such as pujas, pujasGanadasConfirmadas,
 * pujasGanadasRetiradas, especiesDiferentes and lotesAsignados, plus pesoAsignado and
 * totalCantidadPujada. Values are only stored and returned. The class computes none of them and
 * does not check that they agree with each other.
 */
package gal.xunta.siscom.comandroid.v2.entities;

public class ResumenHistorico {

    private Long pujas;
    private Long pujasGanadasConfirmadas;
    private Long pujasGanadasRetiradas;
    private Long especiesDiferentes;
    private Long lotesAsignados;
    private Long pesoAsignado;
    private Long totalCantidadPujada;
    
    /**
     * Every field starts null, so each getter returns null and getPesoAsignadoAsFloat throws
     * NullPointerException until a setter or the full constructor supplies a value.
     */
    public ResumenHistorico() {
        this.pujas = null;
        this.pujasGanadasConfirmadas = null;
        this.pujasGanadasRetiradas = null;
        this.especiesDiferentes = null;
        this.lotesAsignados = null;
        this.pesoAsignado = null;
        this.totalCantidadPujada = null;
    }
    
    /**
     * The seven Long parameters are assigned by position, so passing them in a different order
     * still compiles and stores them in the wrong fields.
     */
    public ResumenHistorico(Long pujas,
                Long pujasGanadasConfirmadas,
                Long pujasGanadasRetiradas,
                Long especiesDiferentes,
                Long lotesAsignados,
                Long pesoAsignado,
                Long totalCantidadPujada) {
        
        this.pujas = pujas;
        this.pujasGanadasConfirmadas = pujasGanadasConfirmadas;
        this.pujasGanadasRetiradas = pujasGanadasRetiradas;
        this.especiesDiferentes = especiesDiferentes;
        this.lotesAsignados = lotesAsignados;
        this.pesoAsignado = pesoAsignado;
        this.totalCantidadPujada = totalCantidadPujada;
    }
    
    public Long getPujas() { return this.pujas; }
    public void setPujas(Long pujas) { this.pujas = pujas; }
    
    public Long getPujasGanadasConfirmadas() { return this.pujasGanadasConfirmadas; }
    public void setPujasGanadasConfirmadas(Long pujasGanadasConfirmadas) { this.pujasGanadasConfirmadas = pujasGanadasConfirmadas; }
    
    public Long getPujasGanadasRetiradas() { return this.pujasGanadasRetiradas; }
    public void setPujasGanadasRetiradas(Long pujasGanadasRetiradas) { this.pujasGanadasRetiradas = pujasGanadasRetiradas; }
    
    public Long getEspeciesDiferentes() { return this.especiesDiferentes; }
    public void setEspeciesDiferentes(Long especiesDiferentes) { this.especiesDiferentes = especiesDiferentes; }
    
    public Long getLotesAsignados() { return this.lotesAsignados; }
    public void setLotesAsignados(Long lotesAsignados) { this.lotesAsignados = lotesAsignados; }
    
    public Long getPesoAsignado() { return this.pesoAsignado; }
    public void setPesoAsignado(Long pesoAsignado) { this.pesoAsignado = pesoAsignado; }
    /**
     * This is the only scaled getter: pesoAsignado is divided by 100, so 250075 gives 2500.75.
     * totalCantidadPujada has no such getter and is returned unscaled.
     */
    public Float getPesoAsignadoAsFloat() { return this.pesoAsignado.floatValue()/100; }
    
    public Long getTotalCantidadPujada() { return this.totalCantidadPujada; }
    public void setTotalCantidadPujada(Long totalCantidadPujada) { this.totalCantidadPujada = totalCantidadPujada; }
}
