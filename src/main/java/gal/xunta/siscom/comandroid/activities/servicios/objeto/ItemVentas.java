package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * A single sale line: its price and its weight.
 */
public class ItemVentas {

    private BigDecimal precio;
    private double peso;

    public BigDecimal getPrecio() {
        return precio;
    }

    public double getPeso() {
        return peso;
    }

    /**
     * Puts the highest price first, so a sorted list starts with the maximum and ends with the
     * minimum.
     */
    public static class PrecioComparator implements Comparator<ItemVentas> {
        @Override
        public int compare(ItemVentas o1, ItemVentas o2) {
            return o2.getPrecio().compareTo(o1.getPrecio());
        }
    }

}
