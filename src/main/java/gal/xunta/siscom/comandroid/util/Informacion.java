/*
 * Builds the short quantity and price labels shown for an auction lot, and totals the specimens in
 * a list of lots. A lot is shown by specimen count when the auction is by lot with a positive
 * count, or when it is priced per unit; otherwise by lot count and container.
 */
package gal.xunta.siscom.comandroid.util;

import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.LoteTurno;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.math.BigDecimal;
import java.util.List;

public class Informacion {

    public static String obtenerIndicadorNumEjemplaresOLotesEnvase(Subasta subasta, int totalEjemplares, String totalLotes, String envase){

        // && binds tighter than ||, so this reads (LOTE and count > 0) or per unit. A per-unit
        // auction with 0 specimens still prints "0 uds".
        if (subasta.getEspecieLoteEnum()==EspecieLoteEnum.LOTE && totalEjemplares > 0 ||
                subasta.getPorUnidad()){

            return formatearNumEjemplares(totalEjemplares);
        }else{

            return String.format("%s %s",totalLotes,envase);
        }

    }

    public static String obtenerIndicadorCantidad(Subasta subasta, int totalEjemplares, String peso, String unidad, String totalLotes, String envase){

        if (subasta.getEspecieLoteEnum()==EspecieLoteEnum.LOTE && totalEjemplares > 0 ||
                subasta.getPorUnidad()){

            // Example: "3 uds / 12,5 kg" on this branch against "12,5 kg / 4 cajas" on the other,
            // with peso and unidad passed in already formatted.
            return String.format("%s / %s %s", formatearNumEjemplares(totalEjemplares), peso, unidad);
        }else{

            return String.format("%s %s / %s %s", peso, unidad,totalLotes,envase);
        }

    }

    public static String obtenerIndicadorUnidad(boolean porUnidad, String envase){
        String divisa = "\u20AC";
        // Gives "€/ud" when per unit, else the container, such as "€/caja".
        String unidad = porUnidad ? "ud" : envase;
        return String.format("%s/%s",divisa,unidad);
    }

    public static int obtenerNumEjemplaresTotal(List<LoteTurno> lotes){
        BigDecimal totalEjemplares = BigDecimal.ZERO;
        for(LoteTurno loteTurno: lotes){
            totalEjemplares=totalEjemplares.add(loteTurno.getNumEjemplares());
        }
        // intValue drops any fractional part of the sum, and an empty list gives 0.
        return totalEjemplares.intValue();
    }

    private static String formatearNumEjemplares(int totalEjemplares){
        // Only exactly 1 uses the singular: 1 gives "1 ud", 0 and 2 give "0 uds" and "2 uds".
        String uds = totalEjemplares == 1 ? "ud" : "uds";
        return String.format("%d %s",totalEjemplares,uds);
    }
}
