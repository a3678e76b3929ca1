/*
 * Describes one purchase line: lonja, species, client and date as text, weight and average price
 * as double, price bounds and amount as BigDecimal, and a lot count. Three nested comparators
 * order items by lonja, species or client.
 */
package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.math.BigDecimal;
import java.util.Comparator;

public class ItemCompras {

    private String lonja, especie, cliente, fecha;
    private double peso, precioAvg;
    private BigDecimal precioMax, precioMin, importe;
    private long num_lotes;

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

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public double getPeso() {
        return peso;
    }

    public void setPeso(double peso) {
        this.peso = peso;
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

    public BigDecimal getPrecioMin() {
        return precioMin;
    }

    public void setPrecioMin(BigDecimal precioMin) {
        this.precioMin = precioMin;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }

    public long getNum_lotes() {
        return num_lotes;
    }

    public void setNum_lotes(long num_lotes) {
        this.num_lotes = num_lotes;
    }

    /**
     * Uses String.compareTo, so the order follows UTF-16 code units and is case-sensitive: "Zeta"
     * sorts before "alfa". A null lonja on either item throws NullPointerException.
     */
    public static class LonjaComparator implements Comparator<ItemCompras> {
        @Override
        public int compare(ItemCompras o1, ItemCompras o2) {
            return o1.getLonja().compareTo(o2.getLonja());
        }
    }

    /**
     * Applies the same text ordering to especie. There is no tie-break, so with a stable sort,
     * items with equal species keep their earlier relative order.
     */
    public static class EspecieComparator implements Comparator<ItemCompras> {
        @Override
        public int compare(ItemCompras o1, ItemCompras o2) {
            return o1.getEspecie().compareTo(o2.getEspecie());
        }
    }

    /**
     * Applies the same rule to cliente; equal clients compare as 0.
     */
    public static class ClienteComparator implements Comparator<ItemCompras> {
        @Override
        public int compare(ItemCompras o1, ItemCompras o2) {
            return o1.getCliente().compareTo(o2.getCliente());
        }
    }

}
