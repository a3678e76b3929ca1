/*
 * Turns an auction state code from "0" to "3" into its localized label, read through the
 * application context's resources. An unknown code gives an empty string, and a null code throws
 * `NullPointerException`.
 */
package gal.xunta.siscom.comandroid.activities.detallesubasta.util;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

public class EstadoSubastaToString {
    public static final String toString(String estadoSubasta) {
        if (estadoSubasta.equals("0")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_no_iniciada);
        } else if (estadoSubasta.equals("1")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_iniciada);
        } else if (estadoSubasta.equals("2")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_acabada);
        } else if (estadoSubasta.equals("3")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_estado_historico);
        }
        return "";
    }
}
