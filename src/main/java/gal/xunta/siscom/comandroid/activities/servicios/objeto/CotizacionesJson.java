package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.util.List;
import java.util.Map;

/**
 * Quotations response: a status code, quotations grouped under string keys, and the combo list
 * for especies.
 */
public class CotizacionesJson {

    private long codigo;
    private Map<String, List<ItemCotizaciones>> cotizaciones;
    private List<ItemCombo> especies;

    public long getCodigo() {
        return codigo;
    }

    public Map<String, List<ItemCotizaciones>> getCotizaciones() {
        return cotizaciones;
    }

    public List<ItemCombo> getEspecies() {
        return especies;
    }

}
