package gal.xunta.siscom.comandroid.activities.estadosubasta.util;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

/**
 * Maps the auction type code to its display text.
 */
public class TipoSubastaToString {

	/**
	 * Obtiene el string correspondiente al tipo de subasta presencial o no presencial.
	 * @param tipoSubasta El tipo de subasta segun identificador (0,1)
	 * @return tipo de subasta presencial o no presencial, o cadena vacia si no se reconoce.
	 */
	public static final String toString(String tipoSubasta) {

		// A null code throws here; only "0" and "1" are recognised, any other code yields an empty
		// string.
		if (tipoSubasta.equals("0")) {		
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_tipo_presencial);
		}else if (tipoSubasta.equals("1")) {
			return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_tipo_no_presencial);
		}
		return "";
	}
	
}
