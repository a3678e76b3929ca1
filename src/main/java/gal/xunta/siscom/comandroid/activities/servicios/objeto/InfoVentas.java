/*
 * Holds the sales summary of one species within a group: its sale items plus the total amount, the
 * weight and the minimum, average and maximum prices. Amount and price bounds are BigDecimal,
 * while weight and the average are double.
 */
package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.math.BigDecimal;
import java.util.List;

public class InfoVentas {

    private List<ItemVentas> itemsVentas;
    private BigDecimal importe;
    private double peso;
    private BigDecimal precioMin;
    private double precioAvg;
    private BigDecimal precioMax;

    /**
     * Sets only the item list. importe and the price bounds stay null, and peso and precioAvg stay
     * 0.0, until their setters run.
     */
    public InfoVentas(List<ItemVentas> itemsVentas) {
        this.itemsVentas = itemsVentas;
    }

    public List<ItemVentas> getItemsVentas() {
        return itemsVentas;
    }

    public void setItemsVentas(List<ItemVentas> itemsVentas) {
        this.itemsVentas = itemsVentas;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }

    public double getPeso() {
        return peso;
    }

    public void setPeso(double peso) {
        this.peso = peso;
    }

    public BigDecimal getPrecioMin() {
        return precioMin;
    }

    public void setPrecioMin(BigDecimal precioMin) {
        this.precioMin = precioMin;
    }

    public double getPrecioAvg() {
        return precioAvg;
    }

    public void setPrecioAvg(double precioAvg) {
        this.precioAvg = precioAvg;
    }

    public BigDecimal getPrecioMax() {
        return precioMax;
    }

    public void setPrecioMax(BigDecimal precioMax) {
        this.precioMax = precioMax;
    }

}
