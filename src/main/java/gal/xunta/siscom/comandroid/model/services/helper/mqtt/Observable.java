/*
 * Contract for objects that hold one card observer of auction progress and can later drop it.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas.ObservadorProcesoSubasta;

public interface Observable {
    void registrarObservadorTarjeta(ObservadorProcesoSubasta obs);
    void eliminarObservador();
}
