/*
 * Holds one quoted average price for a lonja, a species and a date, with a comparator that orders
 * quotes by their date text.
 */
package gal.xunta.siscom.comandroid.activities.servicios.objeto;

import java.util.Comparator;

public class ItemCotizaciones {

    private String lonja, especie, fecha;
    private double precioAvg;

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

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public double getPrecioAvg() {
        return precioAvg;
    }

    public void setPrecioAvg(double precioAvg) {
        this.precioAvg = precioAvg;
    }

    /**
     * Compares fecha as plain text, so the order is chronological only if the text puts year,
     * month and day in that order with fixed widths.
     */
    public static class FechaComparator implements Comparator<ItemCotizaciones> {
        @Override
        public int compare(ItemCotizaciones o1, ItemCotizaciones o2) {
            return o1.getFecha().compareTo(o2.getFecha());
        }
    }

}
