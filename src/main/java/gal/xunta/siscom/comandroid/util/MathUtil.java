/*
 * Checks whether the cents of a bid are a multiple of a given step.
 */
package gal.xunta.siscom.comandroid.util;

public class MathUtil {
    public static boolean esMultiplo(Float valorPrepujarF, Float pujasPreviasMultiplo){
        double parteDecimal = valorPrepujarF - Math.floor(valorPrepujarF);

        // Only two decimals of the fractional part count, and the integer part is ignored.
        double cantidadDecimales = Math.round(parteDecimal*100);

        double multiploMilesimas = (pujasPreviasMultiplo *1000);
        double decimalesMilesimas = (cantidadDecimales /100)*1000;
        // Example: value 12.35 and step 0.05 give 35 cents, so 350 % 50 == 0 and the result is
        // true.
        return decimalesMilesimas%multiploMilesimas == 0;
    }
}
