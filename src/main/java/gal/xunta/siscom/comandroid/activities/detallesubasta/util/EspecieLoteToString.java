/*
 * Turns a lot-mode code from "0" to "5" into its localized label, read through the application
 * context's resources. Any other code gives an empty string, and a null code throws
 * `NullPointerException` from `equals`.
 */
package gal.xunta.siscom.comandroid.activities.detallesubasta.util;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

public class EspecieLoteToString {
    public static String toString(String especieLote) {
        if (especieLote.equals("0")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_especie);
        } else if (especieLote.equals("1")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_lote);
        } else if (especieLote.equals("2")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_barco);
        } else if (especieLote.equals("3")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_sinlotes);
        } else if (especieLote.equals("4")) {
            return ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_todo);
        } else if (especieLote.equals("5")) {
            // Code "5" reads its label from a `tipo_subasta` resource rather than an
            // `estadosubasta` one.
            return ClienteAndroid.getContext().getResources().getString(R.string.tipo_subasta_producto);
        }
        return "";
    }
}
