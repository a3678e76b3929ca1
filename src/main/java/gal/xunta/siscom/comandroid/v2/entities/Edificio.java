package gal.xunta.siscom.comandroid.v2.entities;

/**
 * Clase que define un edificio (lonja) de subastas.
 *
 */
public class Edificio {

    /**
     * Constructor de la clase.
     */
    public Edificio(
        String codigo,
        String denominacion
    ) {
        this.codigo = codigo;
        this.denominacion = denominacion;
    }

    /**
     * Código del edificio; "-1" stands for every building in the search dialog.
     */
    private String codigo;
    public String getCodigo() {
        return this.codigo;
    }

    /**
     * Denominación del edificio.
     */
    private String denominacion;
    public String getDenominacion() {
        return this.denominacion;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
       // The denominacion is the label the spinner shows.
       return this.denominacion;
    }
}
