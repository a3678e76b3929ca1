/*
 * Holds a sales response: a numeric code and description, sale items grouped under string keys,
 * and the lonja and biological-group option lists as ItemCombo entries. Getters and setters pass
 * references straight through, and unset fields stay null, or 0 for codigo.
 */
package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.util.List;
import java.util.Map;

public class VentasJson {

    private long codigo;
    private String descripcion;
    private Map<String, List<ItemVentas>> ventas;
    private List<ItemCombo> lonjas, gruposBiologicos;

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

    public Map<String, List<ItemVentas>> getVentas() {
        return ventas;
    }

    public void setVentas(Map<String, List<ItemVentas>> ventas) {
        this.ventas = ventas;
    }

    public List<ItemCombo> getLonjas() {
        return lonjas;
    }

    public void setLonjas(List<ItemCombo> lonjas) {
        this.lonjas = lonjas;
    }

    public List<ItemCombo> getGruposBiologicos() {
        return gruposBiologicos;
    }

    public void setGruposBiologicos(List<ItemCombo> gruposBiologicos) {
        this.gruposBiologicos = gruposBiologicos;
    }

}
