/*
 * Shows the value of a highlighted chart point as a tooltip. Each time a point is highlighted,
 * refreshContent tints the outer background with the colour of that point's data set, paints the
 * inner background white, and writes the Y value with two decimals. getOffset then centres the
 * tooltip horizontally just above the point.
 */
package gal.xunta.siscom.comandroid.activities.servicios.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import gal.xunta.siscom.comandroid.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class TooltipGraficasMarkerView extends MarkerView {
    private final Context context;
    private final LinearLayout tooltipGraficasLayout;
    private final LinearLayout tooltipGraficasAuxLayout;
    private final TextView valorTextView;
    /**
     * Indexed by the highlight's data set index, so it needs at least one colour per data set.
     * Otherwise get throws IndexOutOfBoundsException.
     */
    private final List<Integer> coloresGraficasUtilizados;

    public TooltipGraficasMarkerView(Context context, int layoutResource, List<Integer> coloresGraficasUtilizados) {
        super(context, layoutResource);
        this.context = context;
        this.coloresGraficasUtilizados = coloresGraficasUtilizados;
        this.tooltipGraficasLayout = findViewById(R.id.tooltipGraficasLayout);
        this.tooltipGraficasAuxLayout = findViewById(R.id.tooltipGraficasAuxLayout);
        this.valorTextView = findViewById(R.id.valorTextView);
    }

    @Override
    public void refreshContent(final Entry e, final Highlight highlight) {
        // A fresh drawable is built on every refresh. mutate() gives each copy its own state, so
        // the colour filter on one copy does not tint other drawables loaded from the same
        // resource.
        final Drawable drawable = VectorDrawableCompat.create(context.getResources(),
                R.drawable.tooltip_graficas_background, null);
        drawable.mutate().setColorFilter(coloresGraficasUtilizados.get(highlight.getDataSetIndex()), PorterDuff.Mode.SRC_IN);
        final Drawable drawableAux = VectorDrawableCompat.create(context.getResources(),
                R.drawable.tooltip_graficas_background, null);
        drawableAux.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        this.tooltipGraficasLayout.setBackground(drawable);
        this.tooltipGraficasAuxLayout.setBackground(drawableAux);
        this.valorTextView.setText(formatearValorNumerico(e.getY()));
        // Called last because MarkerView.refreshContent measures and lays out the view. The width
        // and height that getOffset reads then reflect the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts left by half the width and up by the full height, so the tooltip sits centred
        // above the point. For example, 120x60 gives (-60, -60), and an odd width such as 121
        // gives -60 through integer division.
        return new MPPointF(-getWidth() / 2, -getHeight());
    }

    // region Metodos privados
    /**
     * Formatea un valor numérico con dos decimales según la configuración regional alemana
     * @param valorNumerico valor numérico a formatear
     * @return el valor numérico en formato String
     */
    private String formatearValorNumerico(double valorNumerico) {
        // The German locale uses a comma as the decimal separator and a dot for grouping, so
        // 1234.5 becomes "1.234,50" and 3 becomes "3,00".
        NumberFormat format = NumberFormat.getInstance(Locale.GERMAN);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(valorNumerico);
    }
    // endregion
}
