/*
 * InputFilter for numeric text fields that checks each edit by building the text the field would
 * hold afterwards and matching it against a pattern: positive integers without leading zero, or,
 * with the int constructor, decimals with comma or dot and a bounded number of decimals. A
 * matching value must also fit in an int once multiplied by 100. The first filter call, and the
 * first after setFiltroInicial(true), skips these checks; on decimal fields it strips dots from
 * the incoming text.
 */
package gal.xunta.siscom.comandroid.activities.validador;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class FiltroEntradaNumerica implements InputFilter {

    private final static int INTEGER = 1;
    private final static int DECIMAL = 0;
    private final int tipo;
    private final Pattern pattern;
    private boolean filtroInicial = true;

    public FiltroEntradaNumerica() {
        tipo=INTEGER;
        // Example: "7" and "120" match, "0" and "07" do not, so an integer field never accepts
        // zero.
        pattern = Pattern.compile("^[1-9][0-9]*$");
    }

    public FiltroEntradaNumerica(int cantidadMaximaDecimales) {
        tipo = DECIMAL;
        // With 2 decimals: "0", "3,", "3.5" and "12,34" match; "00", "05" and "1,234" do not.
        pattern = Pattern.compile("^(?:0|[1-9][0-9]*)(?:[,.][0-9]{0,"+ cantidadMaximaDecimales +"})?$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        // One-shot flag: cleared here so every later call goes through the checks.
        if (filtroInicial) {
            filtroInicial = false;
            if (tipo == DECIMAL) {

                /* En el primer filtrado de un campo decimal se eliminan los puntos del texto recibido. */

                String textoInicial = source.toString();
                if(textoInicial.contains(".")) {
                    return textoInicial.replace(".","");
                }
            }
            // Returning null tells Android to keep the source text unchanged.
            return null;
        } else {
            // Rebuilds the text the edit would produce, e.g. dest "12" with "5" typed at position
            // 1 gives "152".
            StringBuilder builder = new StringBuilder(dest);
            String substitution = source.subSequence(start, end).toString();
            builder.replace(dstart, dend, substitution);
            String entrada = builder.toString();

            if (pattern.matcher(entrada).matches()) {
                String entradaNumerica = entrada;
                if(DECIMAL == tipo && entrada.contains(",")) {
                    // BigDecimal only parses a dot as separator, so "3,5" becomes "3.5" before the
                    // range check.
                    entradaNumerica = entrada.replace(",",".");
                }

                BigDecimal bigValue = new BigDecimal(entradaNumerica);
                BigDecimal hundred = new BigDecimal(100);
                BigDecimal result = bigValue.multiply(hundred);
                try {
                    // longValue truncates the decimals and parseInt throws above 2147483647, so
                    // the largest accepted value is 21474836.47; "21474837" gives 2147483700 and
                    // is refused.
                    Integer.parseInt(String.valueOf(result.longValue()));
                    if (source.equals(".")) {
                        // A single typed dot is shown as a comma in the field.
                        return ",";
                    } else {
                        return null; // Permite valor válido
                    }
                } catch (NumberFormatException nfe) {
                    Log.e("FiltroEntradaNumerica", "El valor introducido supera el límite establecido");
                    // An empty replacement drops the typed characters, leaving the field as it
                    // was.
                    return "";
                }
            } else {
                /* Escenario 0: borrado de texto */
                if (start == end) {
                    // start == end means the source is empty, i.e. a deletion that left invalid
                    // text; deleting the only character is allowed, otherwise the removed
                    // characters are returned and put back. Example: integer field "10", deleting
                    // "1" would leave "0", so "1" is reinserted.
                    return (dest.length() == 1) ? null : dest.subSequence(dstart, dend);
                } else { // Escenario 1: texto no válido, se rechaza
                    return "";
                }
            }
        }
    }

    /* Permite volver a activar el tratamiento del filtrado inicial */
    public void setFiltroInicial(boolean filtroInicial) {
        // Setting true makes the next filter call take the initial, unchecked path again.
        this.filtroInicial = filtroInicial;
    }
}
