package gal.xunta.siscom.comandroid.v2.entities;

/**
 * Clase que define un cliente.
 *
 */
public class Cliente {

    /**
     * Constructor de la clase.
     */
    public Cliente(
        Long id,
        Long lonjaId,
        String denominacionSocial
    ) {
        this.id = id;
        this.lonjaId = lonjaId;
        this.denominacionSocial = denominacionSocial;
    }

    /**
     * Constructor vacío de la clase.
     */
    public Cliente() {
        this.id = null;
        this.lonjaId = null;
        this.denominacionSocial = null;
    }

    /**
     * Identificador del cliente.
     */
    private Long id;
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Lonja a la que pertenece el comprador.
     */
    private Long lonjaId;
    public Long getLonjaId() {
        return this.lonjaId;
    }
    public void setLonjaId(Long lonjaId) {
        this.lonjaId = lonjaId;
    }
    
    /**
     * Entidad del comprador.
     */
    private Long entidadId;
    /**
     * No constructor sets entidadId, so it stays null until setEntidadId is called.
     */
    public Long getEntidadId() {
        return this.entidadId;
    }
    public void setEntidadId(Long entidadId) {
        this.entidadId = entidadId;
    }
    /**
     * Denominación social del cliente.
     */
    private String denominacionSocial;
    public String getDenominacionSocial() {
        return this.denominacionSocial;
    }
    public void setDenominacionSocial(String denominacionSocial) {
        this.denominacionSocial = denominacionSocial;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
       // Returns the denominacion social as the display text. The result is null when that field
       // is unset.
       return this.denominacionSocial;
    }
}
