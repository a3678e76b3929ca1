/*
 * Data holder whose price, quantity and minimum quantity are stored as whole numbers and divided
 * by 100 on request. ganadora is a primitive that starts false, while every other field starts
 * null.
 */
package gal.xunta.siscom.comandroid.v2.entities;

public class PujaPrevia {

    private Long id = null;
    private String usuario = null;
    private Long precio = null;
    private Long cantidad = null;
    private Long cantidadMinima = null;
    private boolean ganadora = false;
    
    public Long getId() { return this.id; }
    public void setId(Long id) { this.id = id; }
    
    public String getUsuario() { return this.usuario; }
    public void setUsuario(String usuario) { this.usuario = usuario; }    
    
    public Long getPrecio() { return this.precio; }
    public void setPrecio(Long precio) { this.precio = precio; }
    /**
     * A precio of 1999 gives 19.99. Calling this getter, or either of the other two AsFloat
     * getters, before the matching setter throws NullPointerException on unboxing.
     */
    public Float getPrecioAsFloat() { return this.precio.floatValue()/100; }
    
    public Long getCantidad() { return this.cantidad; }
    public void setCantidad(Long cantidad) { this.cantidad = cantidad; }
    public Float getCantidadAsFloat() { return this.cantidad.floatValue()/100; }
    
    public Long getCantidadMinima() { return this.cantidadMinima; }
    public void setCantidadMinima(Long cantidadMinima) { this.cantidadMinima = cantidadMinima; }
    public Float getCantidadMinimaAsFloat() { return this.cantidadMinima.floatValue()/100; }
    
    public boolean isGanadora() { return this.ganadora; }
    public void setGanadora(boolean ganadora) { this.ganadora = ganadora; }
}
