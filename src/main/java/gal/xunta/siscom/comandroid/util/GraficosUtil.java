package gal.xunta.siscom.comandroid.util;

import android.content.Context;

/**
 * Conversions for drawing sizes.
 */
public class GraficosUtil {

    /**
     * Converts density-independent pixels to pixels for the screen of the given context, rounded
     * to the nearest pixel. For example, 10 dp at density 2 gives 20 px.
     */
    public static int dpAPixeles(int dp, Context context) {
        float densidad = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * densidad);
    }
}
