/*
 * Carries what the detail view of one species needs: the group key as lonja, the species name and
 * its sale items. The constructor keeps the given list itself rather than a copy, so later changes
 * to that list show through getItemsVentas.
 */
package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.util.List;

public class DetalleVentas {

    private String lonja;
    private String especie;
    private List<ItemVentas> itemsVentas;

    public DetalleVentas(String lonja, String especie, List<ItemVentas> itemsVentas) {
        this.lonja = lonja;
        this.especie = especie;
        this.itemsVentas = itemsVentas;
    }

    public String getLonja() {
        return lonja;
    }

    public void setLonja(String lonja) {
        this.lonja = lonja;
    }

    public String getEspecie() {
        return especie;
    }

    public void setEspecie(String especie) {
        this.especie = especie;
    }

    public List<ItemVentas> getItemsVentas() {
        return itemsVentas;
    }

    public void setItemsVentas(List<ItemVentas> itemsVentas) {
        this.itemsVentas = itemsVentas;
    }
}
