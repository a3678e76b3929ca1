/*
 * Replaces every underscore with a hyphen, so "A_B" becomes "A-B"; null or empty input is returned
 * unchanged.
 */
package gal.xunta.siscom.comandroid.model.services.entities.helper;

import android.text.TextUtils;

public class JsonHelper {
    public static String normalizarCadena(String modalidadSubasta) {
        if (!TextUtils.isEmpty(modalidadSubasta))
            modalidadSubasta = modalidadSubasta.replace("_", "-");
        return modalidadSubasta;
    }
}
