/*
 * Listener for changes in the auctions and turns being followed; TarjetaTurno calls
 * onDatoTurnoCambiado with itself whenever its data or flags change.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas;

import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;

public interface ObservadorProcesoSubasta {

    void onNuevaSubastaAnadida(SubastaThread subastaThread);

    void onNuevoTurnoIniciado(OperacionTurno operacionTurno);

    void onSubastaEliminada(long idSubasta);

    void onDatoTurnoCambiado(TarjetaTurno tarjetaTurno);

    void onMalaCalidadConexion();

}
