package gal.xunta.siscom.comandroid.model.services.helper.rest;

import gal.xunta.siscom.comandroid.model.services.CompradorService;

/**
 * Contiene los datos necesarios para consultar el histórico de subastas al servidor
 *
 */
public class ConsultaHistorico {

    /**
     * Plain holder; every field stays null until set, and a null field is left out of the query.
     */
    private String usuario;
    private CompradorService.AuthToken contrasena;
    /** Fechas en formato d/m/yyyy */
    private String fechaInicio;
    private String fechaFin;
    private String especie;
    /** Estado del filtro (0 a 3), enviado como "estado" */
    private Integer confirmada;
    private Integer pagina;
    private Integer contador;

    public String getUsuario() {
        return usuario;
    }
    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }
    public CompradorService.AuthToken getContrasena() {
        return contrasena;
    }
    public void setContrasena(CompradorService.AuthToken contrasena) {
        this.contrasena = contrasena;
    }
    public String getFechaInicio() {
        return fechaInicio;
    }
    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }
    public String getFechaFin() {
        return fechaFin;
    }
    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }
    public String getEspecie() {
        return especie;
    }
    public void setEspecie(String especie) {
        this.especie = especie;
    }
    public Integer getConfirmada() {
        return confirmada;
    }
    public void setConfirmada(Integer confirmada) {
        this.confirmada = confirmada;
    }
    public Integer getPagina() {
        return pagina;
    }
    public void setPagina(Integer pagina) {
        this.pagina = pagina;
    }
    public Integer getContador() {
        return contador;
    }
    public void setContador(Integer contador) {
        this.contador = contador;
    }
}
