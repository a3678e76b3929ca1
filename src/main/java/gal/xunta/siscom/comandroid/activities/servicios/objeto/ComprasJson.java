/*
 * Holds a purchases response: a numeric code and description, purchase items grouped under string
 * keys, and the lonja and species option lists as ItemCombo entries. Getters return the stored
 * references, and each field stays null, or 0 for codigo, until its setter runs.
 */
package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.util.List;
import java.util.Map;

public class ComprasJson {

    private long codigo;
    private String descripcion;
    private Map<String, List<ItemCompras>> compras;
    private List<ItemCombo> lonjas, especies;

    public long getCodigo() {
        return codigo;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public Map<String, List<ItemCompras>> getCompras() {
        return compras;
    }

    public void setCompras(Map<String, List<ItemCompras>> compras) {
        this.compras = compras;
    }

    public List<ItemCombo> getLonjas() {
        return lonjas;
    }

    public void setLonjas(List<ItemCombo> lonjas) {
        this.lonjas = lonjas;
    }

    public List<ItemCombo> getEspecies() {
        return especies;
    }

    public void setEspecies(List<ItemCombo> especies) {
        this.especies = especies;
    }

}
