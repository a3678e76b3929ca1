/*
 * Holds one bid placed by another user in an upcoming auction, with its identifiers, quantity,
 * price, minimum quantity and winning flag. Amounts are stored as whole Long values, and the
 * AsFloat getters divide them by 100, while the plain getters and setters expose the raw values.
 * The empty constructor sets every field to null, so the float getters must not be called before
 * the amounts are set.
 */
package gal.xunta.siscom.comandroid.model.services.entities;

/**
 * Se usa para las pujas que <u>no son</u> del usuario que aparecen en una subasta próxima
 */
public class OtraPujaPreviaJson {
    private Long id;
    private Long usuarioId;
    private String usuario;
    private Long cantidad;
    private Long precio;
    private Long cantidadMinima;
    private Boolean ganadora;
    private Long clienteId;
    
    /**
     * Constructor con atributos
     */
    public OtraPujaPreviaJson(Long id, Long usuarioId, String usuario, Long cantidad, Long precio, Long cantidadMinima, Boolean ganadora, Long clienteId) {
        this.id = id;
        this.usuarioId = usuarioId;
        this.usuario = usuario;
        this.cantidad = cantidad;
        this.precio = precio;
        this.cantidadMinima = cantidadMinima;
        this.ganadora = ganadora;
        this.clienteId = clienteId;
    }
    
    /**
     * Constructor vacío
     */
    public OtraPujaPreviaJson() {
        this.id = null;
        this.usuarioId = null;
        this.usuario = null;
        this.cantidad = null;
        this.precio = null;
        this.cantidadMinima = null;
        this.ganadora = null;
        this.clienteId = null;
    }
    
    //getters y setters
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
    
    public Long getUsuarioId() {
        return usuarioId;
    }

    public void setUsuarioId(Long usuarioId) {
        this.usuarioId = usuarioId;
    }

    public String getUsuario() {
        return usuario;
    }
    
    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }
    
    public Long getCantidad() {
        return cantidad;
    }

    public Float getCantidadAsFloat() {
         // Unboxes cantidad and divides it by 100f, so 1250 gives 12.5. A null cantidad throws
         // NullPointerException during unboxing.
         return cantidad / 100f;
    }

    public void setCantidad(Long cantidad) {
        this.cantidad = cantidad;
    }
    
    public Long getPrecio() {
        return precio;
    }

    public Float getPrecioAsFloat() {
        // Uses the same scaling by 100, so a price of 399 yields about 3.99. A null price throws
        // NullPointerException.
        return precio / 100f;
    }

    public void setPrecio(Long precio) {
        this.precio = precio;
    }
    
    public Long getCantidadMinima() {
        return cantidadMinima;
    }

    public Float getCantidadMinimaAsFloat() {
        // Scales the minimum quantity the same way. A float keeps only about seven significant
        // digits, so very large Long values lose precision.
        return cantidadMinima / 100f;
    }

    public void setCantidadMinima(Long cantidadMinima) {
        this.cantidadMinima = cantidadMinima;
    }

    public Boolean getGanadora() {
        return ganadora;
    }

    public void setGanadora(Boolean ganadora) {
        this.ganadora = ganadora;
    }
    
    public Long getClienteId() {
        return clienteId;
    }

    public void setClienteId(Long clienteId) {
        this.clienteId = clienteId;
    }
}
