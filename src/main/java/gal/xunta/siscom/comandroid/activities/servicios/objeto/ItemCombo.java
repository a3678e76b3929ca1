package gal.xunta.siscom.comandroid.activities.servicios.objeto;

/**
 * One option of a filter combo (lonja, especie, grupo biológico): its id and its name.
 */
public class ItemCombo {

    private Long id;
    private String nombre;

    public Long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

}
