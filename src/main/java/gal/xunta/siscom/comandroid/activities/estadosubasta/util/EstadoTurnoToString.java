package gal.xunta.siscom.comandroid.activities.estadosubasta.util;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;

/**
 * Clase que se encarga de obtener el nombre del estado. Los estados indican el estado en el que
 * se encuentra el usuario en la subasta.
 */
public class EstadoTurnoToString {

	/**
	 * Obtiene el nombre de los estados.
	 * Los estados indican el estado en el que se encuentra el usuario.
	 *
	 * @param estado
	 * La constante que indica el estado. Las constantes estan definidas en la enumeracion EstadoOperacionSubasta.
	 * @param isCanceladaPorSubastador
	 * Indica si la puja ha sido cancelada por el subastador.
	 * @return El nombre del estado.
	 */
	public static final String toString(EstadoOperacionSubasta estado, boolean isCanceladaPorSubastador) {

		// Compares with equals on estado, so a null state throws NullPointerException instead of
		// returning the empty string. Texts come from the application context resources, so they
		// follow the device language.
		if (estado.equals(EstadoOperacionSubasta.ASIGNADO)){
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_asignado);
		}else if (estado.equals(EstadoOperacionSubasta.ASIGNANDO_LOTES)){
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_asignando_lotes);
		}else if (estado.equals(EstadoOperacionSubasta.DESCARTADO)) {
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_descartado);
		}else if (estado.equals(EstadoOperacionSubasta.EN_MARCHA)) {
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_en_marcha);
		}else if (estado.equals(EstadoOperacionSubasta.GANADOR)) {
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_ganador);
		}else if(estado.equals(EstadoOperacionSubasta.NO_INICIADO)) {
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_no_iniciado);
		}else if (estado.equals(EstadoOperacionSubasta.PARADO_PRECIO_MINIMO)){
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_parado_precio_minimo);
		}else if (estado.equals(EstadoOperacionSubasta.PARADO_SUBASTADOR)){
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_parado_subastador);
		}else if (estado.equals(EstadoOperacionSubasta.PENDIENTE_ADMINSION)) {
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_pendiente_admision);
		}else if (estado.equals(EstadoOperacionSubasta.PUJA_RETIRADA)) {
			// Only the withdrawn-bid state looks at isCanceladaPorSubastador; every other state
			// ignores the flag.
			if (isCanceladaPorSubastador){
				return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_puja_retirada_por_subastador);
			}else {
				return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_puja_retirada);
			}
		}else if(estado.equals(EstadoOperacionSubasta.GANADOR_OTRO)){
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_puja_ganada_por_otro);
		}else if(estado.equals(EstadoOperacionSubasta.NO_CONECTADO)){
			// NO_CONECTADO maps to the short form of the not-connected message.
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_no_conectado_mensaje_pequeno);
		}
		// Any state not listed above, including values added later to the enumeration, yields an
		// empty string, so callers get no label for it.
		return "";
	}

	/**
	 * Obtiene el mensaje diciendole al usuario que ha sido asignado a la subasta pero no sabe todavia los lotes que tiene.
	 * @return mensaje que indica asignado sin lotes
	 */
	public static String toStringAsignadoSinLotes() {
		// Kept apart from toString because the ASIGNADO state alone does not tell whether the lots
		// are known; the caller picks which text to show.
		return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_asignado_sin_lotes);
	}
}
