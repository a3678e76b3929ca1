package gal.xunta.siscom.comandroid.util;

public class MathUtil {
    public static boolean esMultiplo(Float valorPrepujarF, Float pujasPreviasMultiplo){
        double parteDecimal = valorPrepujarF - Math.floor(valorPrepujarF);

        double cantidadDecimales = Math.round(parteDecimal*100);

        double amount = (pujasPreviasMultiplo *1000);
        double duration = (cantidadDecimales /100)*1000;
        return duration%amount == 0;
    }
}
