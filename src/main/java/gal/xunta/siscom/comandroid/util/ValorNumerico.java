/*
 * Formats a float with German separators and exactly two decimals, so 1234.5 gives "1.234,50".
 */
package gal.xunta.siscom.comandroid.util;

import java.text.NumberFormat;
import java.util.Locale;

public class ValorNumerico {

    public static String formatear(float valorNumerico){
        NumberFormat formatter = NumberFormat.getInstance(Locale.GERMAN);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return formatter.format(valorNumerico);
    }

}
