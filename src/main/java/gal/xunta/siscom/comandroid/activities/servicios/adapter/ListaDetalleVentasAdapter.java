/*
 * Builds a single card listing one sale detail, read from the activity's detalleVentas: a header
 * with getLonja, the species and a table with one striped row per sale item showing weight, price
 * and amount (price times weight). The ViewHolder adds the inner detail card once, and each bind
 * clears and refills that card's rows, so rebinding never duplicates them. Every number is rounded
 * to two decimals half-up and then printed with German separators.
 */
package gal.xunta.siscom.comandroid.activities.servicios.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.servicios.ServiciosActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class ListaDetalleVentasAdapter extends RecyclerView.Adapter<ListaDetalleVentasAdapter.ViewHolder> {
    private final ServiciosActivity mServiciosActivity;
    private final LayoutInflater mLayoutInflater;

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView cabeceraTextView;
        LinearLayout itemsLayout;

        ViewHolder(View itemView) {
            super(itemView);

            final LinearLayout desplegableLayout = itemView.findViewById(R.id.desplegableLayout);

            cabeceraTextView = itemView.findViewById(R.id.cabeceraTextView);
            itemsLayout = itemView.findViewById(R.id.itemsLayout);

            // The CardView is reached as the grandparent of desplegableLayout, so this cast
            // depends on that nesting in item_desplegable.
            ViewCompat.setElevation((CardView) desplegableLayout.getParent().getParent(), 0.0f);  // Quitar la elevación del CardView del desplegable
            final View view = CardView.inflate(mServiciosActivity, R.layout.item_detalle_ventas, null);

            // Added exactly once per holder; onBindViewHolder relies on it being child 0 of
            // itemsLayout.
            itemsLayout.addView(view);
        }
    }

    /**
     * The context must be a ServiciosActivity, otherwise this cast throws ClassCastException; the
     * activity's detalleVentas and cargarEstado are used later.
     */
    public ListaDetalleVentasAdapter(Context context) {
        this.mServiciosActivity = (ServiciosActivity) context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                         final int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.item_desplegable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder,
                                 final int position) {
        // Position is ignored because all content comes from the activity's single detalleVentas
        // object.
        holder.cabeceraTextView.setText(mServiciosActivity.detalleVentas.getLonja());

        final CardView view = (CardView) holder.itemsLayout.getChildAt(0);
        final ImageView volverImageView = view.findViewById(R.id.volverImageView);
        final TextView especieTextView = view.findViewById(R.id.especieTextView);
        final LinearLayout itemsVentasLayout = view.findViewById(R.id.itemsVentasLayout);

        volverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is delegated to the activity by switching its state to VENTAS.
                mServiciosActivity.cargarEstado(ServiciosActivity.Estado.VENTAS);
            }
        });

        // Especie
        especieTextView.setText(mServiciosActivity.detalleVentas.getEspecie());

        // Items
        TextView pesoTextView, precioTextView, importeTextView;
        View viewCelda;

        // Las celdas de un enlace anterior se quitan, para no repetirlas
        itemsVentasLayout.removeAllViews();

        // Even indices get white and odd ones light grey, so rows 0, 1, 2 alternate white, grey,
        // white.
        for (int i = 0; i < mServiciosActivity.detalleVentas.getItemsVentas().size(); i++) {
            viewCelda = LinearLayout.inflate(mServiciosActivity, R.layout.celdas_detalle_ventas, null);  // Una vista nueva por cada celda

            if (i % 2 == 0)  // "i" comienza desde cero
                viewCelda.setBackgroundColor(Color.WHITE);
            else
                viewCelda.setBackgroundColor(ContextCompat.getColor(mServiciosActivity, R.color.gris_claro));

            pesoTextView = viewCelda.findViewById(R.id.pesoTextView);
            precioTextView = viewCelda.findViewById(R.id.precioTextView);
            importeTextView = viewCelda.findViewById(R.id.importeTextView);

            pesoTextView.setText(formatearValorNumerico(redondearValorNumerico(BigDecimal.valueOf(mServiciosActivity.detalleVentas.getItemsVentas().get(i).getPeso()))));
            precioTextView.setText(formatearValorNumerico(redondearValorNumerico(mServiciosActivity.detalleVentas.getItemsVentas().get(i).getPrecio())));
            // The amount is multiplied from the unrounded price and weight and only then rounded,
            // so price 2.345 and weight 2 give 4.690, shown as 4,69, while the price cell shows
            // 2,35.
            importeTextView.setText(formatearValorNumerico(redondearValorNumerico(mServiciosActivity.detalleVentas.getItemsVentas().get(i).getPrecio().multiply(BigDecimal.valueOf(mServiciosActivity.detalleVentas.getItemsVentas().get(i).getPeso())))));

            itemsVentasLayout.addView(viewCelda);
        }

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are converted from dp on every bind, so they follow the current screen density.
        layoutParams.setMargins(dpAPx(2.5f), dpAPx(7.5f), dpAPx(2.5f), dpAPx(5.0f));

        view.setLayoutParams(layoutParams);
    }

    /**
     * Redondear el valor numérico.
     *
     * @param valorNumerico Valor numérico a redondear.
     * @return Valor numérico redondeado a dos dígitos.
     */
    private double redondearValorNumerico(final BigDecimal valorNumerico) {
        // HALF_UP on an exact BigDecimal rounds a trailing 5 away from zero, for example 1.005 to
        // 1.01, before converting to double for formatting.
        return valorNumerico.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Formatear el valor numérico.
     *
     * @param valorNumerico Valor numérico a formatear.
     * @return Valor numérico formateado.
     */
    private String formatearValorNumerico(final double valorNumerico) {
        // A new formatter is made per call; with both digit limits at 2, 1234.5 becomes
        // "1.234,50".
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMAN);  // Formato numérico alemán (la coma "," es el separador decimal y el punto "." separa los miles en bloques separados por tres dígitos)

        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        return numberFormat.format(valorNumerico);
    }

    /**
     * Convierte dp a píxeles del dispositivo.
     *
     * @param dp Valor en dp.
     * @return Píxeles en el dispositivo.
     */
    private int dpAPx(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 2.5 dp
        // at density 2.75 gives 7.375, which becomes 7.
        return (int) (dp * mServiciosActivity.getResources().getDisplayMetrics().density + 0.5);
    }

    @Override
    public int getItemCount() {
        // Exactly one item is always reported, since the adapter shows only the one detail held by
        // the activity.
        return 1;
    }
}
