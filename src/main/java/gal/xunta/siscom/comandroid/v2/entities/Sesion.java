package gal.xunta.siscom.comandroid.v2.entities;

import java.io.Serializable;

/**
 * Clase que define una sesión de subastas. Serializable because it travels in the "sesion" extra
 * of DetalleSesionActivity.
 */
public class Sesion implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identificador de la sesión; its MQTT topic is "s" + id.
     */
    private Long id;
    public Long getId() {
        return this.id;
    }

    /**
     * Lonja en la que se celebra la sesión.
     */
    private Long lonjaId;
    public Long getLonjaId() {
        return this.lonjaId;
    }

    private String nombre;
    public String getNombre() {
        return this.nombre;
    }

    private String hora;
    public String getHora() {
        return this.hora;
    }

    /**
     * Denominación de la casa de subastas.
     */
    private String lonjaCasaSubastas;
    public String getLonjaCasaSubastas() {
        return this.lonjaCasaSubastas;
    }

    /**
     * 0 no iniciada, 1 en curso; any other value is a finished session.
     */
    private Integer estado;
    public Integer getEstado() {
        return this.estado;
    }

    /**
     * Indica si el usuario está inscrito en la sesión.
     */
    private Boolean inscrito;
    public Boolean getInscrito() {
        return this.inscrito;
    }
}
