/*
 * Shows the activity's shopping data, a map of outer keys to inner keys to lists of ItemCompras,
 * as a RecyclerView list with one row per inner group, in map iteration order. The constructor
 * counts the rows and, when the first and last group positions differ, sets up a per-row expand
 * state and header texts. Each ViewHolder pre-inflates as many item cards as the largest group
 * needs. onBindViewHolder finds its row by walking the nested maps again, fills the header, grays
 * the leading segments it shares with the row above, and fills, spaces and hides item cards, while
 * onClick toggles a row and records it in the shared expand state.
 */
package gal.xunta.siscom.comandroid.activities.servicios.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.servicios.ServiciosActivity;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCompras;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Row order and row count rely on itemsCompras iterating in the same order in the constructor and
 * in each bind, since both find rows by walking it.
 */
public class ListaComprasAdapter extends RecyclerView.Adapter<ListaComprasAdapter.ViewHolder> {

    private final ServiciosActivity mServiciosActivity;
    private final LayoutInflater mLayoutInflater;

    /**
     * When the two positions are equal, rows are flat cards with no header; otherwise they are
     * collapsible, and posicionUltimoGrupo also picks the field shown on each item card.
     */
    private final int posicionPrimerGrupo;
    private final int posicionUltimoGrupo;
    /**
     * Total inner groups across all outer entries, computed once in the constructor and returned
     * by getItemCount; for example, outer entries with 2 and 3 inner keys give 5 rows.
     */
    private int numeroItems;
    /**
     * Expanded flag per row index, allocated only in collapsible mode; it starts all true so every
     * row opens expanded, and it outlives ViewHolder recycling.
     */
    private boolean[] estadoCabeceras;
    private List<String> textoCabeceras;

    public ListaComprasAdapter(Context context, int primerGrupo, int ultimoGrupo) {
        // The context is cast, so it must be a ServiciosActivity; its itemsCompras map and
        // formatearFecha are used throughout.
        mServiciosActivity = (ServiciosActivity) context;
        mLayoutInflater = LayoutInflater.from(context);

        posicionPrimerGrupo = primerGrupo;
        posicionUltimoGrupo = ultimoGrupo;

        for (Map.Entry<String, Map<String, List<ItemCompras>>> entry : mServiciosActivity.itemsCompras.entrySet()) {
            // Contar el numero de desplegables
            numeroItems += entry.getValue().size();
        }

        // With equal positions neither array is created, and the click listener, the header
        // coloring and the expand-state reads that use them are never reached.
        if (primerGrupo != ultimoGrupo) {
            estadoCabeceras = new boolean[numeroItems];
            Arrays.fill(estadoCabeceras, true);

            textoCabeceras = new ArrayList<>();

            // The header of every row, in row order, so a row bound before the rows above it
            // still finds the previous header. Built as onBindViewHolder builds it.
            for (Map.Entry<String, Map<String, List<ItemCompras>>> entry : mServiciosActivity.itemsCompras.entrySet()) {
                for (String claveInterior : entry.getValue().keySet()) {
                    // Group position 0 means the outer key is reformatted with formatearFecha,
                    // using the same arguments as at bind time so the texts compare equal.
                    final String cabecera = primerGrupo == 0 ? mServiciosActivity.formatearFecha(entry.getKey(), "/_-", true) : entry.getKey();
                    // An empty inner key adds no suffix; for example, outer A with inner keys ""
                    // and X gives headers A and A - X.
                    textoCabeceras.add(claveInterior.isEmpty() ? cabecera : cabecera + " - " + claveInterior);
                }
            }
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout desplegableLayout;
        TextView cabeceraTextView;
        ImageView iconoCabeceraImageView;
        LinearLayout itemsLayout;

        ViewHolder(View itemView) {
            super(itemView);

            desplegableLayout = itemView.findViewById(R.id.desplegableLayout);
            cabeceraTextView = itemView.findViewById(R.id.cabeceraTextView);
            iconoCabeceraImageView = itemView.findViewById(R.id.iconoCabeceraImageView);
            itemsLayout = itemView.findViewById(R.id.itemsLayout);

            // Assumes item_desplegable nests desplegableLayout two levels inside a CardView; the
            // cast fails otherwise.
            CardView itemCardView = (CardView) desplegableLayout.getParent().getParent();

            // Flat cards keep the default elevation, while collapsible cards drop it, and only
            // collapsible cards get the header click listener.
            if (posicionPrimerGrupo == posicionUltimoGrupo) { // CardView no desplegable
                ViewCompat.setElevation(itemCardView, mServiciosActivity.getResources().getDimension(R.dimen.cardview_default_elevation));
            } else { // CardView desplegable
                ViewCompat.setElevation(itemCardView, 0);

                desplegableLayout.setOnClickListener(this);
            }

            // Calcular el numero maximo de items de un CardView
            int numeroMaximoItemsCardView = 0;
            // The maximum is taken over all groups so one holder can be bound to any row without
            // inflating more cards; for example, groups of 2, 5 and 3 items give 5 cards per
            // holder.
            for (Map.Entry<String, Map<String, List<ItemCompras>>> entry : mServiciosActivity.itemsCompras.entrySet()) {
                Map<String, List<ItemCompras>> gruposInterior = entry.getValue();

                for (Map.Entry<String, List<ItemCompras>> entryInterior : gruposInterior.entrySet()) {
                    int numeroItemsCardView = entryInterior.getValue().size();

                    if (numeroItemsCardView > numeroMaximoItemsCardView) {
                        numeroMaximoItemsCardView = numeroItemsCardView;
                    }
                }
            }

            // Generar CardItems
            for (int i = 0; i < numeroMaximoItemsCardView; i++) {
                // Inflated with no parent, so the card keeps default layout params unless bind
                // replaces them.
                View cardViewItem = CardView.inflate(mServiciosActivity, R.layout.item_compras, null);
                itemsLayout.addView(cardViewItem);
            }
        }

        @Override
        public void onClick(View v) {
            if (itemsLayout.getVisibility() == View.VISIBLE) {
                iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_down);
                itemsLayout.setVisibility(View.GONE);

                // The tag is the adapter position stored at bind, so the next bind of this row, in
                // any holder, shows the same state.
                estadoCabeceras[(Integer) itemsLayout.getTag()] = false;
            } else {
                iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_up);
                itemsLayout.setVisibility(View.VISIBLE);

                estadoCabeceras[(Integer) itemsLayout.getTag()] = true;
            }
        }
    }

    @Override
    public ListaComprasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_desplegable, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListaComprasAdapter.ViewHolder holder, final int position) {
        final StringBuilder textoCabeceraDesplegables = new StringBuilder();
        // Running row index; the walk must follow the constructor's order so that i matches the
        // indexes of textoCabeceras and estadoCabeceras.
        int i = 0;

        for (Map.Entry<String, Map<String, List<ItemCompras>>> entry : mServiciosActivity.itemsCompras.entrySet()) {
            Map<String, List<ItemCompras>> gruposInterior = entry.getValue();

            for (Map.Entry<String, List<ItemCompras>> entryInterior : gruposInterior.entrySet()) {
                if (position == i) {
                    // Obtener cabecera
                    if (posicionPrimerGrupo == 0 && posicionUltimoGrupo != 0) {
                        // Same header rule as the constructor: a reformatted date for group 0 in
                        // collapsible mode, the raw outer key otherwise, and nothing when the
                        // positions are equal.
                        textoCabeceraDesplegables
                                .append(mServiciosActivity
                                        .formatearFecha(entry.getKey(), "/_-", true));
                    } else if (posicionPrimerGrupo != posicionUltimoGrupo) {
                        textoCabeceraDesplegables.append(entry.getKey());
                    }

                    if (textoCabeceraDesplegables.length() == 0) { // Si ninguno de los primeros grupos esta visible, ocultar el CardView desplegable
                        holder.desplegableLayout.setVisibility(View.GONE);
                    } else {
                        if (!entryInterior.getKey().isEmpty()) {
                            textoCabeceraDesplegables.append(" - ");
                            textoCabeceraDesplegables.append(entryInterior.getKey());

                            // Rows after the first get the segments they share with the previous
                            // row's header grayed; row 0 has no row above it.
                            if (position > 0) {
                                holder.cabeceraTextView.setText(Html.fromHtml(colorearTextoCabecera(textoCabeceraDesplegables.toString(), position)));
                            }
                        }

                        if (position == 0 || entryInterior.getKey().isEmpty()) { // Texto de cabecera sin colorear
                            holder.cabeceraTextView.setText(textoCabeceraDesplegables.toString());
                        }

                        // Reapplied on every bind because a recycled holder keeps the previous
                        // row's visibility and icon.
                        if (estadoCabeceras[position]) {
                            holder.iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_up);
                            holder.itemsLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.iconoCabeceraImageView.setImageResource(R.drawable.ic_caret_down);
                            holder.itemsLayout.setVisibility(View.GONE);
                        }

                        holder.itemsLayout.setTag(position);
                    }

                    // Items
                    int j = 0;
                    // j is declared outside the loop so that the hiding loop below starts right
                    // after the last filled card.
                    for (; j < entryInterior.getValue().size(); j++) {
                        ItemCompras itemCompras = entryInterior.getValue().get(j);
                        // Child j exists because every holder has as many cards as the largest
                        // group.
                        CardView cardItem = (CardView) holder.itemsLayout.getChildAt(j);

                        TextView grupoTextView = cardItem.findViewById(R.id.grupoTextView);
                        TextView importeTextView = cardItem.findViewById(R.id.importeTextView);
                        TextView numLotesTextView = cardItem.findViewById(R.id.numLotesTextView);
                        TextView pesoTextView = cardItem.findViewById(R.id.pesoTextView);
                        TextView precioMaxTextView = cardItem.findViewById(R.id.precioMaxTextView);
                        TextView precioAvgTextView = cardItem.findViewById(R.id.precioAvgTextView);
                        TextView precioMinTextView = cardItem.findViewById(R.id.precioMinTextView);

                        // The last group position picks each card's label: 0 a reformatted date, 1
                        // lonja, 2 especie, any other value cliente.
                        switch (posicionUltimoGrupo) {
                            case 0:
                                grupoTextView.setText(mServiciosActivity
                                        .formatearFecha(itemCompras.getFecha(),
                                                "/_-",
                                                true));
                                break;
                            case 1:
                                grupoTextView.setText(itemCompras.getLonja());
                                break;
                            case 2:
                                grupoTextView.setText(itemCompras.getEspecie());
                                break;
                            default:
                                grupoTextView.setText(itemCompras.getCliente());
                        }

                        // Each number is rounded to two decimals half-up and then printed with
                        // German separators; for example, an importe of 1234.567 becomes 1234.57
                        // and then "1.234,57" followed by the item_importe text.
                        importeTextView.setText(obtenerTextoAMostrar(redondearValorNumerico(itemCompras.getImporte()), mServiciosActivity.getString(R.string.item_importe)));
                        numLotesTextView.setText(String.valueOf(itemCompras.getNum_lotes()));
                        // Peso and the average price are doubles, wrapped in BigDecimal to reuse
                        // the same rounding.
                        pesoTextView.setText(formatearValorNumerico(redondearValorNumerico(BigDecimal.valueOf(itemCompras.getPeso()))));
                        precioMaxTextView.setText(formatearValorNumerico(redondearValorNumerico(itemCompras.getPrecioMax())));
                        precioAvgTextView.setText(formatearValorNumerico(redondearValorNumerico(BigDecimal.valueOf(itemCompras.getPrecioAvg()))));
                        precioMinTextView.setText(formatearValorNumerico(redondearValorNumerico(itemCompras.getPrecioMin())));

                        // Cards after the first get 5dp on top, and a collapsible row's first card
                        // gets 7.5dp below its header; a flat row's first card is marked -1 so its
                        // layout params are left as they are.
                        float dpMarginTop = 5f;

                        if (j == 0) { // Primer elemento
                            if (posicionPrimerGrupo != posicionUltimoGrupo) { // Si es un CardView desplegable
                                dpMarginTop = 7.5f;
                            } else { // CardView no desplegable
                                dpMarginTop = -1f;
                            }
                        }

                        if (dpMarginTop != -1f) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(dpAPx(2.5f), dpAPx(dpMarginTop), dpAPx(2.5f), dpAPx(5f));
                            cardItem.setLayoutParams(layoutParams);
                        }

                        // Shown again because a recycled holder may have hidden this card for a
                        // shorter group.
                        cardItem.setVisibility(View.VISIBLE);
                    }

                    // The holder's full card count, used to hide the leftovers; for example, 5
                    // cards and a group of 2 hides cards 2 to 4.
                    int numeroMaximoItemsCardView = holder.itemsLayout.getChildCount();

                    if (numeroMaximoItemsCardView > j) { // El numero de items generados para crear el CardView es mayor al de los items de la categoria
                        for (; j < numeroMaximoItemsCardView; j++) { // Ocultar los items que no se rellenan en el CardView
                            View cardViewItem = holder.itemsLayout.getChildAt(j);

                            cardViewItem.setVisibility(View.GONE);
                        }
                    }

                    // Stops once the bound row is filled, so the rest of the map is not walked.
                    return;
                }

                i++;
            }
        }
    }

    @Override
    public int getItemCount() {
        return numeroItems;
    }

    private String colorearTextoCabecera(String textoCabeceraDesplegables, int posicion) {
        // Needs posicion >= 1; the constructor stores the header of every row. Callers only reach
        // this with position > 0.
        final String textoCabeceraAEvaluar = textoCabeceras.get(posicion - 1);
        // Splitting on " - " yields the outer key and inner-key segments; the last segment is
        // never compared, so it always falls in the white part.
        final String[] splits = textoCabeceraDesplegables.split(" - ");
        final StringBuilder textoCabeceraComparado = new StringBuilder();

        // Grows the shared prefix one segment at a time while the previous header still starts
        // with it; for example, previous "A - X" and current "A - Y" give a gray "A - " and a
        // white "Y", while previous "B - X" leaves the gray part empty.
        for (int i = 0; i < splits.length - 1; i++) {
            if (textoCabeceraAEvaluar
                    .startsWith(String.format("%s%s - ", textoCabeceraComparado, splits[i]))
            ) {
                textoCabeceraComparado.append(splits[i]);
                textoCabeceraComparado.append(" - ");
            } else {
                break;
            }
        }

        // The prefix is built from the current text's own leading segments, so its length marks
        // where the white remainder starts in the substring call.
        return String.format("<font color=%s>%s</font><font color=%s>%s</font>",
                // Primera parte (iguales con la cabecera superior)
                obtenerColorHexadecimal(mServiciosActivity.getResources().getColor(R.color.gris_claro)),
                textoCabeceraComparado.toString(),

                // Segunda parte (solo perteneciente a la presente cabecera)
                obtenerColorHexadecimal(Color.WHITE),
                textoCabeceraDesplegables
                        .substring(textoCabeceraComparado.length())
        );
    }

    private String obtenerColorHexadecimal(int colorEntero) {
        // Drops the alpha byte and pads to six uppercase hex digits; for example, Color.WHITE,
        // 0xFFFFFFFF, gives #FFFFFF for the font color attribute.
        return String.format("#%06X", (0xFFFFFF & colorEntero));
    }

    private double redondearValorNumerico(BigDecimal valorNumerico) {
        // HALF_UP works on the decimal value, so 2.345 becomes 2.35 and -2.345 becomes -2.35.
        return valorNumerico.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private String formatearValorNumerico(double valorNumerico) {
        // The German locale groups with dots and uses a comma for decimals, and exactly two
        // fraction digits are printed, so 1234.5 shows as 1.234,50; a new formatter is created on
        // each call.
        NumberFormat formateador = NumberFormat.getInstance(Locale.GERMAN);

        formateador.setMinimumFractionDigits(2);
        formateador.setMaximumFractionDigits(2);

        return formateador.format(valorNumerico);
    }

    private String obtenerTextoAMostrar(double valorNumerico, String textoVinculadoAlValor) {
        // Joins the formatted number and the label with one space.
        return String.format("%s %s", formatearValorNumerico(valorNumerico), textoVinculadoAlValor);
    }

    private int dpAPx(float valorDp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive input; for
        // example, 2.5dp at density 3.0 gives 7.5 + 0.5 = 8 px.
        return (int) ((valorDp * mServiciosActivity.getResources().getDisplayMetrics().density) + 0.5);
    }
}
