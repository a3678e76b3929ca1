/*
 * Mutable holder for one speed change: the modified step, speed and current price, plus a sequence
 * number that identifies the change. The constructor stores all four values as given, with no
 * checks, and any of them may be null since they are boxed. The setters overwrite single fields
 * afterwards and apply no validation, so callers must keep the values consistent themselves.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

public class ModificacionVelocidad {

    private Float pasoModificado;
    private Integer velocidadModificada;
    private Float precioActualModificado;
    private Long secuenciaModificacion;

    public ModificacionVelocidad(Float pasoModificado, Integer velocidadModificada, Float precioActualModificado, Long secuenciaModificacion) {
        this.pasoModificado = pasoModificado;
        this.velocidadModificada = velocidadModificada;
        this.precioActualModificado = precioActualModificado;
        this.secuenciaModificacion = secuenciaModificacion;
    }

    public Float getPasoModificado() {
        return pasoModificado;
    }

    public void setPasoModificado(Float pasoModificado) {
        this.pasoModificado = pasoModificado;
    }

    public Integer getVelocidadModificada() {
        return velocidadModificada;
    }

    public void setVelocidadModificada(Integer velocidadModificada) {
        this.velocidadModificada = velocidadModificada;
    }

    public Float getPrecioActualModificado() {
        return precioActualModificado;
    }

    public void setPrecioActualModificado(Float precioActualModificado) {
        this.precioActualModificado = precioActualModificado;
    }

    public Long getSecuenciaModificacion() {
        return secuenciaModificacion;
    }

    public void setSecuenciaModificacion(Long secuenciaModificacion) {
        this.secuenciaModificacion = secuenciaModificacion;
    }
}
