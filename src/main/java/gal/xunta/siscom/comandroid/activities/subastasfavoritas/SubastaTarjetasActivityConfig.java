/*
 * Keeps one lazily created, shared configuration for a screen of cards: whether turns pending
 * start are shown, the card order as a list of ids, and each card's collapsed flag keyed by id.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubastaTarjetasActivityConfig {

    private static SubastaTarjetasActivityConfig subastaTarjetasActivityConfig;


    private boolean mostrarTurnosPendientesDeIniciar;
    private List<Long> ordenTarjetas = new ArrayList<>();
    private Map<Long, Boolean> colapsoTarjetas = new HashMap<>();

    private SubastaTarjetasActivityConfig() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * settings last as long as the class stays loaded.
     */
    public static SubastaTarjetasActivityConfig getInstance() {
        if (subastaTarjetasActivityConfig == null) {
            subastaTarjetasActivityConfig = new SubastaTarjetasActivityConfig();
        }
        return subastaTarjetasActivityConfig;
    }


    public boolean isMostrarTurnosPendientesDeIniciar() {
        return mostrarTurnosPendientesDeIniciar;
    }

    public void setMostrarTurnosPendientesDeIniciar(boolean mostrarTurnosPendientesDeIniciar) {
        this.mostrarTurnosPendientesDeIniciar = mostrarTurnosPendientesDeIniciar;
    }

    /**
     * Returns the live list itself, so a caller's changes alter the shared configuration directly;
     * getColapsoTarjetas does the same with its map.
     */
    public List<Long> getOrdenTarjetas() {
        return ordenTarjetas;
    }

    public void setOrdenTarjetas(List<Long> ordenTarjetas) {
        this.ordenTarjetas = ordenTarjetas;
    }

    public Map<Long, Boolean> getColapsoTarjetas() {
        return colapsoTarjetas;
    }

    public void setColapsoTarjetas(Map<Long, Boolean> colapsoTarjetas) {
        this.colapsoTarjetas = colapsoTarjetas;
    }
}
