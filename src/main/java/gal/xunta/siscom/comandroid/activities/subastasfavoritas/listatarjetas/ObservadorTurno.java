/*
 * Callbacks that push live turn updates to a card: clock price ticks, disabling the bid button,
 * full state changes with weight, counts, price and winner names, previous-bid changes, confirm or
 * withdraw errors and plain redraw requests.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas;

import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;

public interface ObservadorTurno {

    void onRelojPrecioTick(Float nuevoPrecio);

    void onDeshabilitarBotonPujar();

    void onEstadoCambiado(EstadoOperacionSubasta estadoSubasta,
                          Float peso,
                          Integer numEjemplares,
                          Integer numeroLotes,
                          Float precio,
                          String nombreUsuario,
                          String nombreCliente);

    void onPujaPreviaCambiada(Float precioPujaPrevia);

    void onErrorRetirarOConfirmarPuja();

    void onNotificarCambioAObservador();

}
