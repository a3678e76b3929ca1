/*
 * Shows sales data as a list of collapsible groups. Each row is one key of the activity's
 * infosVentas map, with its header text, and under it one card per species entry showing amount,
 * weight and minimum, average and maximum prices. Each holder inflates enough cards for the
 * largest group, and binding fills the first cards and hides the rest. The expanded or collapsed
 * state of each row lives in a boolean array that is shared with the activity. Tapping a card's
 * info icon saves that array and the scroll position into the activity, stores a DetalleVentas and
 * asks the activity to load its detail state.
 */
package gal.xunta.siscom.comandroid.activities.servicios.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.servicios.ServiciosActivity;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.DetalleVentas;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.InfoVentas;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class ListaVentasAdapter extends RecyclerView.Adapter<ListaVentasAdapter.ViewHolder> {

    private final ServiciosActivity mServiciosActivity;
    private final LayoutInflater mLayoutInflater;
    /**
     * Holds one flag per group row, where true means expanded. It is indexed by adapter position,
     * so it needs one entry per group in infosVentas.
     */
    private final boolean[] estadoCabeceras;
    /**
     * Set only in onAttachedToRecyclerView. The info-icon handler reads it to capture the scroll
     * position.
     */
    private RecyclerView recyclerView;

    /**
     * The context is cast straight to ServiciosActivity, whose fields carry both the data and the
     * saved list state.
     */
    public ListaVentasAdapter(Context context) {
        mServiciosActivity = (ServiciosActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
        // A saved array from the activity is reused as it is; otherwise every group starts
        // expanded.
        if (mServiciosActivity.estadoCabecerasVentas == null) {
            estadoCabeceras = new boolean[mServiciosActivity.infosVentas.size()];
            Arrays.fill(estadoCabeceras, true);
        } else estadoCabeceras = mServiciosActivity.estadoCabecerasVentas;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView adds the view itself.
        View view = mLayoutInflater.inflate(R.layout.item_desplegable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Rescatar la entrada de InfoVentas de la posición actual:
        int posicionActual = 0;
        Map.Entry<String, Map<String, InfoVentas>> entradaActual = null;
        // A map has no index access, so the entry is found by counting entries in iteration order.
        // This relies on infosVentas iterating in the same order on every pass.
        for (Map.Entry<String, Map<String, InfoVentas>> entrada : mServiciosActivity.infosVentas.entrySet()) {
            if (position == posicionActual) {
                entradaActual = entrada;
                holder.cabeceraTextView.setText(entrada.getKey());
                break;
            }
            posicionActual++;
        }
        // A position past the end of the map leaves the holder unchanged.
        if (entradaActual == null) {
            return;
        }
        posicionActual = 0; // Reutilizar el contador para los elementos de la cabecera.
        // Holders are recycled between groups, so the icon and visibility are reset from the
        // stored flag on every bind.
        if (estadoCabeceras[position]) {
            holder.iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_up);
            holder.itemsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_down);
            holder.itemsLayout.setVisibility(View.GONE);
        }
        // Stores the position on the container, so the holder's click handler knows which flag in
        // estadoCabeceras to flip.
        holder.itemsLayout.setTag(position);
        // The constructor inflated as many cards as the largest group has entries, so card i can
        // take the i-th species entry.
        for (Map.Entry<String, InfoVentas> entradaInfoVentasActual : entradaActual.getValue().entrySet()) {
            InfoVentas infoVentas = entradaInfoVentasActual.getValue();
            // Inicializar las vistas donde colocar los datos de ventas:
            CardView itemActual = (CardView) holder.itemsLayout.getChildAt(posicionActual);
            TextView especieTextView = itemActual.findViewById(R.id.especieTextView);
            ImageView informacionImageView = itemActual.findViewById(R.id.informacionImageView);
            TextView importeTextView = itemActual.findViewById(R.id.importeTextView);
            TextView pesoTextView = itemActual.findViewById(R.id.pesoTextView);
            TextView precioMinTextView = itemActual.findViewById(R.id.precioMinTextView);
            TextView precioAvgTextView = itemActual.findViewById(R.id.precioAvgTextView);
            TextView precioMaxTextView = itemActual.findViewById(R.id.precioMaxTextView);
            // Colocar los datos de ventas:
            especieTextView.setText(entradaInfoVentasActual.getKey());
            // The listener reads its DetalleVentas from the view's tag, so the tag set below
            // decides which species is opened.
            informacionImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mServiciosActivity.estadoCabecerasVentas = estadoCabeceras;
                    // The cast requires the list to use a LinearLayoutManager.
                    mServiciosActivity.posicionScrollVentas = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    View vistaPrimerElemento = recyclerView.getChildAt(0);
                    // The offset is the first child's top edge minus the top padding. For example,
                    // top 20 px with padding 32 px gives -12; with no children the offset is 0.
                    mServiciosActivity.offsetScrollVentas = vistaPrimerElemento != null
                            ? (vistaPrimerElemento.getTop()) - recyclerView.getPaddingTop()
                            : 0;
                    mServiciosActivity.detalleVentas = (DetalleVentas) view.getTag();
                    mServiciosActivity.cargarEstado(ServiciosActivity.Estado.DETALLE_VENTAS);
                }
            });
            // The group key is passed as lonja and the species key as especie.
            informacionImageView.setTag(new DetalleVentas(entradaActual.getKey(), entradaInfoVentasActual.getKey(), entradaInfoVentasActual.getValue().getItemsVentas()));
            // Rounded half up to two places, then formatted with the unit text appended. For
            // example, 1234.567 becomes "1.234,57" followed by the item_importe string.
            importeTextView.setText(obtenerTextoAMostrar(redondearValorNumerico(infoVentas.getImporte()), mServiciosActivity.getString(R.string.item_importe)));
            pesoTextView.setText(obtenerTextoAMostrar(redondearValorNumerico(BigDecimal.valueOf(infoVentas.getPeso())), mServiciosActivity.getString(R.string.item_peso)));
            precioMinTextView.setText(formatearValorNumerico(redondearValorNumerico(infoVentas.getPrecioMin())));
            // The double average skips redondearValorNumerico, so the formatter's default
            // half-even rounding applies. For example, 2.125 shows as "2,12", where half up would
            // give "2,13".
            precioAvgTextView.setText(formatearValorNumerico(infoVentas.getPrecioAvg()));
            precioMaxTextView.setText(formatearValorNumerico(redondearValorNumerico(infoVentas.getPrecioMax())));
            float marginTopIV = posicionActual == 0 ? 7.5f : 5f;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are converted from dp to pixels. At density 2.0 the sides become 5 px and
            // the first card's top margin becomes 15 px.
            lp.setMargins(dpAPx(2.5f), dpAPx(marginTopIV), dpAPx(2.5f), dpAPx(5f));
            itemActual.setLayoutParams(lp);
            // Shows again any card that an earlier, smaller group had hidden.
            itemActual.setVisibility(View.VISIBLE);
            posicionActual++;
        }
        // Cards beyond this group's species count are hidden, because the holder carries cards for
        // the largest group.
        int contador = holder.itemsLayout.getChildCount();
        if (contador > posicionActual) {
            for (int i = posicionActual; i < contador; i++) {
                holder.itemsLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns one row per group key, not one per species.
        return mServiciosActivity.infosVentas.size();
    }

    /**
     * Builds the header and the card container once per holder. The holder is also the header's
     * click listener, so it toggles expansion itself.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout desplegableLayout, itemsLayout;
        TextView cabeceraTextView;
        ImageView iconoCabeceraImageView;

        ViewHolder(View v) {
            super(v);
            // Inicializar vistas:
            desplegableLayout = v.findViewById(R.id.desplegableLayout);
            cabeceraTextView = v.findViewById(R.id.cabeceraTextView);
            iconoCabeceraImageView = v.findViewById(R.id.iconoCabeceraImageView);
            itemsLayout = v.findViewById(R.id.itemsLayout);
            // Establecer su elevación en cero:
            ViewCompat.setElevation((CardView) desplegableLayout.getParent().getParent(), 0f);
            // Escuchador de pulsaciones en la cabecera:
            desplegableLayout.setOnClickListener(this);
            // Calcular el número máximo de información de ventas por especie para los grupos biológicos
            // y lonjas:
            int maxInfoVentasPorEspecie = 0;
            // The card count is fixed when the holder is created, from the sizes of the inner maps
            // at that moment.
            for (Map.Entry<String, Map<String, InfoVentas>> infoVentasGrupoBiologicoLonjaActual : mServiciosActivity.infosVentas.entrySet()) {
                int numeroInfoVentasActual = infoVentasGrupoBiologicoLonjaActual.getValue().size();
                if (numeroInfoVentasActual > maxInfoVentasPorEspecie) {
                    maxInfoVentasPorEspecie = numeroInfoVentasActual;
                }
            }
            // Inflar las vistas de tipo CardView en el contenedor intermedio según el máximo número de
            // información de ventas por especie entre todos los grupos biológicos y lonjas:
            for (int i = 0; i < maxInfoVentasPorEspecie; i++) {
                // Inflated with no parent, so the layout's own root params are not applied.
                // onBindViewHolder sets LayoutParams on each card before showing it.
                @SuppressLint("InflateParams") View itemVentasView = CardView.inflate(mServiciosActivity, R.layout.item_ventas, null);
                itemsLayout.addView(itemVentasView);
            }
        }

        /**
         * Toggles only this view and its flag, without notifying the adapter, so no rebind
         * happens.
         */
        @Override
        public void onClick(View view) {
            // Invertir el estado de visibilidad del contenedor de los CardViews al hacer clic
            // en la cabecera de los grupos biológicos y lonjas:
            if (itemsLayout.getVisibility() == View.VISIBLE) {
                iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_down);
                itemsLayout.setVisibility(View.GONE);
                // Writing the flag keeps the state for when this group is bound into another
                // holder after scrolling.
                estadoCabeceras[(Integer) itemsLayout.getTag()] = false;
            } else {
                iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_up);
                itemsLayout.setVisibility(View.VISIBLE);
                estadoCabeceras[(Integer) itemsLayout.getTag()] = true;
            }
        }
    }

    /**
     * Formats the number with two decimals and appends the unit text after a space. For example,
     * 12.5 with the unit "kg" gives "12,50 kg".
     */
    private String obtenerTextoAMostrar(final double valorNumerico, final String textoVinculado) {
        return String.format("%s %s", formatearValorNumerico(valorNumerico), textoVinculado);
    }

    /**
     * Rounds half up to two decimals; for example, 2.345 becomes 2.35. A null argument throws
     * NullPointerException.
     */
    private double redondearValorNumerico(final BigDecimal valorNumerico) {
        return valorNumerico.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Uses German separators, a dot for thousands and a comma for decimals, with exactly two
     * decimals; for example, 1234.5 becomes "1.234,50". A new formatter is built on each call.
     */
    private String formatearValorNumerico(final double valorNumerico) {
        NumberFormat numberFormat =  NumberFormat.getInstance(Locale.GERMAN);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat.format(valorNumerico);
    }

    private int dpAPx(final float dp) {
        final float ratioDensidad = mServiciosActivity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 2.5 dp at density 1.5 is 3.75, which gives 4 px.
        return (int) (dp * ratioDensidad + 0.5);
    }

}
