package gal.xunta.siscom.comandroid.activities.servicios.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.servicios.ServiciosActivity;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCotizaciones;
import gal.xunta.siscom.comandroid.activities.servicios.util.TooltipGraficasMarkerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row per species in the activity's itemsCotizaciones, each showing a line chart with one line
 * per selected market (lonja). Selection is kept per adapter position in two maps: the anterior
 * state is what the chart was last drawn with, and the actual state is what the popup checkboxes
 * and the legend show.
 */
public class ListaCotizacionesAdapter extends RecyclerView.Adapter<ListaCotizacionesAdapter.ViewHolder> {
    private final ServiciosActivity mServiciosActivity;
    private final LayoutInflater mLayoutInflater;
    private final String desdeFecha;
    /**
     * Both maps are keyed by adapter position and hold one flag per market in the map's iteration
     * order. They differ only while the selection popup is open and are made equal again on
     * dismiss.
     */
    private final Map<Integer, boolean[]> estadosAnterioresLonjas, estadosActualesLonjas;
    private final int[] coloresGraficas;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView especieTextView;
        LinearLayout leyendaLayout;
        ImageView selectorImageView;
        LinearLayout graficaLayout;

        ViewHolder(View itemView) {
            super(itemView);
            especieTextView = itemView.findViewById(R.id.especieTextView);
            leyendaLayout = itemView.findViewById(R.id.leyendaLayout);
            selectorImageView = itemView.findViewById(R.id.selectorImageView);
            graficaLayout = itemView.findViewById(R.id.graficaLayout);
        }
    }

    public ListaCotizacionesAdapter(Context context,
                                    String desdeFecha) {
        this.mServiciosActivity = (ServiciosActivity) context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.desdeFecha = desdeFecha;
        this.estadosAnterioresLonjas = new HashMap<>();  // El índice del Map es la posición de la especie
        this.estadosActualesLonjas = new HashMap<>();  // El índice del Map es la posición de la especie
        this.coloresGraficas = context.getResources().getIntArray(R.array.colores_graficas);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                         final int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.item_cotizaciones, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder,
                                 final int position) {
        int i = 0;

        // The position is matched by walking the map in iteration order. That order must stay the
        // same between binds, or a position points at another species and its stored selection
        // flags no longer match its markets.
        for (final Map.Entry<String, Map<String, List<ItemCotizaciones>>> entry : mServiciosActivity.itemsCotizaciones.entrySet()) {
            if (position != i++)
                continue;

            final String[] lonjas = entry.getValue().keySet().toArray(new String[0]);
            boolean[] anteriorEstadoLonjas;

            if (!estadosAnterioresLonjas.containsKey(position)) {  // Comprobar si ya se preparó el objeto en memoria para recordar el estado de las lonjas
                // First bind for this position: up to the first three markets are selected. For
                // example, 5 markets give [true, true, true, false, false] and 2 markets give
                // both.
                anteriorEstadoLonjas = new boolean[entry.getValue().size()];

                // En primer lugar, seleccionar como máximo los tres primeros
                for (int j = 0, k = 0; j < anteriorEstadoLonjas.length && k < 3; k++, j++) {
                    anteriorEstadoLonjas[j] = true;
                }

                // Two separate clones, so that editing the actual state never changes the anterior
                // one. The Arrays.equals check on dismiss depends on them being distinct arrays.
                estadosAnterioresLonjas.put(position, anteriorEstadoLonjas.clone());
                estadosActualesLonjas.put(position, anteriorEstadoLonjas.clone());
            }

            holder.especieTextView.setText(entry.getKey());  // Toma como clave el nombre de la especie de pescado

            if (entry.getValue().size() > 1) {  // Hay más de una lonja
                if (holder.selectorImageView.getVisibility() == View.GONE)
                    holder.selectorImageView.setVisibility(View.VISIBLE);

                holder.selectorImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayAdapter<String> lonjasAdapter = new ArrayAdapter<String>(mServiciosActivity, R.layout.item_lonja, lonjas) {
                            @NonNull
                            @Override
                            public View getView(final int itemPosition,
                                                final View convertView,
                                                final ViewGroup parent) {
                                // The cast needs the root of item_lonja to be a CheckBox.
                                // ArrayAdapter fills it as a TextView.
                                final CheckBox view = (CheckBox) super.getView(itemPosition, convertView, parent);

                                // Quitar temporalmente cualquier listener
                                view.setOnCheckedChangeListener(null);

                                // The listener is already detached here, so restoring the stored
                                // state does not write back into it or trigger validation on a
                                // recycled view.
                                view.setChecked(estadosActualesLonjas.get(position)[itemPosition]);
                                // The tag carries the market index for the listener. A reused
                                // convertView may belong to another row, so the index is read from
                                // the tag and not captured.
                                view.setTag(itemPosition);

                                view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                 boolean isChecked) {
                                        boolean[] estado = estadosActualesLonjas.get(position);
                                        estado[(Integer) buttonView.getTag()] = isChecked;

                                        int nSeleccionadas = 0;

                                        for (boolean seleccionada : estado) {
                                            if (seleccionada)
                                                nSeleccionadas++;
                                        }

                                        // The selection must stay between 1 and 20 markets. Legend
                                        // and datasets take colours from coloresGraficas by order
                                        // among selected markets, so that array needs at least as
                                        // many entries as the maximum. The revert below re-enters
                                        // this listener with a valid count, so it only rewrites
                                        // the same value.
                                        if (nSeleccionadas == 0 || nSeleccionadas > 20) {
                                            // Revertir el cambio
                                            buttonView.setChecked(!isChecked);
                                            estado[(Integer) buttonView.getTag()] = !isChecked;

                                            // Mensaje de validación
                                            String mensajeValidacion = nSeleccionadas == 0 ? mServiciosActivity.getString(R.string.seleccion_minima_lonjas) : mServiciosActivity.getString(R.string.seleccion_maxima_lonjas);
                                            Toast.makeText(mServiciosActivity, mensajeValidacion, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                return view;
                            }
                        };

                        final ListPopupWindow listPopupWindow = new ListPopupWindow(mServiciosActivity);
                        listPopupWindow.setAdapter(lonjasAdapter);
                        // The popup is as wide as the widest market row, so no name is cut.
                        listPopupWindow.setWidth(measureContentWidth(lonjasAdapter));
                        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);

                        listPopupWindow.setModal(true);
                        listPopupWindow.setAnchorView(view);
                        listPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(mServiciosActivity, R.drawable.lonjas_list_popup_window_background));

                        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // The legend and chart are redrawn only when the selection
                                // changed, because each redraw restarts the 1000 ms animation.
                                if (!Arrays.equals(estadosAnterioresLonjas.get(position), estadosActualesLonjas.get(position))) {  // El estado de las lonjas cambió
                                    // A fresh clone, so later edits in the popup do not alias the
                                    // drawn state.
                                    estadosAnterioresLonjas.put(position, estadosActualesLonjas.get(position).clone());  // Actualización del estado almacenado de las lonjas

                                    actualizarLeyenda(holder.leyendaLayout, position, lonjas);
                                    crearGrafica(holder.graficaLayout, entry.getValue(), position);
                                }
                            }
                        });

                        listPopupWindow.show();
                    }
                });
            } else {  // Hay una sola lonja
                // Holders are recycled between species, so the selector visibility has to be reset
                // in both directions.
                if (holder.selectorImageView.getVisibility() == View.VISIBLE) {  // Si se asignó la gráfica de otra especie en la cual haya dos o más lonjas
                    holder.selectorImageView.setVisibility(View.GONE);
                }
            }

            actualizarLeyenda(holder.leyendaLayout, position, lonjas);  // Primero actualizar la leyenda de las gráficas
            crearGrafica(holder.graficaLayout, entry.getValue(), position);
            break;
        }
    }

    @Override
    public int getItemCount() {
        return mServiciosActivity.itemsCotizaciones.size();
    }

    /**
     * Actualiza la leyenda para una gráfica específica.
     *
     * @param leyendaLayout LinearLayout de la leyenda.
     * @param posicion Posición en el RecyclerView.
     * @param lonjas Identificadores de las lonjas.
     */
    private void actualizarLeyenda(final LinearLayout leyendaLayout,
                                   final int posicion,
                                   final String[] lonjas) {
        // The legend is rebuilt from scratch on every call.
        if (leyendaLayout.getChildCount() > 0)  // Asegurar que está vacía
            leyendaLayout.removeAllViews();

        final boolean[] seleccionadas = estadosActualesLonjas.get(posicion);
        LinearLayout.LayoutParams layoutParams;

        for (int i = 0, j = 0; i < seleccionadas.length; i++) {
            if (seleccionadas[i]) {
                TextView leyendaTextView = (TextView) LinearLayout.inflate(mServiciosActivity, R.layout.item_leyenda, null);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(i == 0 ? 0 : dpAPx(10.0f), 0, dpAPx(10.0f), 0);

                // mutate() keeps the tint on this entry's drawable and away from others inflated
                // from the same resource. j counts only selected markets, as iColores does in
                // agregarDataSets, so a legend colour matches its line. item_leyenda needs a start
                // compound drawable.
                leyendaTextView.getCompoundDrawablesRelative()[0].mutate().setColorFilter(coloresGraficas[j], PorterDuff.Mode.SRC_IN);
                leyendaTextView.setText(lonjas[i]);

                leyendaLayout.addView(leyendaTextView, layoutParams);
                j++;
            }
        }

        // At least one market is always selected (see the 1–20 rule), so a last child exists. Its
        // right margin is dropped, and its left margin is 0 when it is the only entry.
        TextView ultimoElementoLeyendaLayout = (TextView) leyendaLayout.getChildAt(leyendaLayout.getChildCount() - 1);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(leyendaLayout.getChildCount() == 1 ? 0 : dpAPx(10.0f), 0, 0, 0);
        ultimoElementoLeyendaLayout.setLayoutParams(layoutParams);

        // Devolver el desplazamiento horizontal de la leyenda al inicio
        ((HorizontalScrollView) leyendaLayout.getParent()).scrollTo(0, 0);
    }

    /**
     * Agrega a la gráfica correspondiente los datos seleccionados.
     *
     * @param graficaLayout Layout donde se mostrará la gráfica.
     * @param itemsCotizaciones Lista de ítems con cotizaciones.
     * @param posicion Posición en el RecyclerView.
     */
    private void crearGrafica(final LinearLayout graficaLayout,
                              final Map<String, List<ItemCotizaciones>> itemsCotizaciones,
                              final int posicion) {
        // The layout holds only the chart, so removing child 0 discards the previous one.
        if (graficaLayout.getChildCount() > 0) {
            graficaLayout.removeViewAt(0);
        }

        LineChart lineChart = new LineChart(mServiciosActivity);
        // The height is a third of the screen height in pixels.
        lineChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                mServiciosActivity.getResources().getDisplayMetrics().heightPixels / 3));  // Ajustar altura

        lineChart.animateY(1000);

        // Desactivar el eje derecho y la descripción
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getDescription().setEnabled(false);

        lineChart.setMinOffset(25.0f);
        XAxis ejeX;
        YAxis ejeY;

        ejeX = lineChart.getXAxis();
        ejeX.setAxisLineColor(mServiciosActivity.getResources().getColor(R.color.gris));
        ejeX.setGridColor(mServiciosActivity.getResources().getColor(R.color.gris_claro));
        ejeX.setLabelRotationAngle(-60);
        ejeX.setPosition(XAxis.XAxisPosition.BOTTOM);
        ejeX.setTextColor(mServiciosActivity.getResources().getColor(R.color.gris));

        ejeY = lineChart.getAxisLeft();
        ejeY.setAxisLineColor(mServiciosActivity.getResources().getColor(R.color.gris));
        ejeY.setGridColor(mServiciosActivity.getResources().getColor(R.color.gris_claro));
        ejeY.setTextColor(mServiciosActivity.getResources().getColor(R.color.gris));

        agregarDataSets(itemsCotizaciones, posicion, lineChart);

        graficaLayout.addView(lineChart);
    }

    /**
     * Agrega los dataset a la gráfica especifíca.
     *
     * @param itemsCotizaciones Lista de ítems con cotizaciones.
     * @param posicion Posición en el RecyclerView.
     * @param lineChart Gráfica donde se agregarán los dataset.
     */
    private void agregarDataSets(final Map<String, List<ItemCotizaciones>> itemsCotizaciones,
                                 final int posicion,
                                 final LineChart lineChart) {
        // This is the width of the visible X window, in day positions, once there are enough
        // dates.
        int nLineasPorPantalla = 6;  // Número de líneas visibles por pantalla
        long milisegundosPorDia = 1000 * 60 * 60 * 24;
        long diferenciaMilisegundos = 0;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date desdeDate;

        try {
            desdeDate = simpleDateFormat.parse(desdeFecha);
            // If desdeFecha does not parse, this stays 0 and day numbers count from the epoch.
            // Only their relative order is used after reindexing below.
            diferenciaMilisegundos = desdeDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Item dates use yyyy-MM-dd, while desdeFecha uses dd/MM/yyyy.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date actualDate;
        List<Entry> dataPoints;
        List<ILineDataSet> dataSets = new ArrayList<>();
        int dia;
        int posicionitemsCotizaciones = 0;  // Índice de la lonja; después se reutiliza como posición en el eje X
        int iColores = 0;
        Map<Integer, Long> diasFechas = new HashMap<>();  // Día, fecha
        List<Integer> coloresGraficasUtilizados = new ArrayList<>();  // Colores de las lonjas mostradas

        for (Map.Entry<String, List<ItemCotizaciones>> entradaLonja : itemsCotizaciones.entrySet()) {
            if (estadosAnterioresLonjas.get(posicion)[posicionitemsCotizaciones]) {  // Comprobar si la lonja está seleccionada
                dataPoints = new ArrayList<>();

                for (ItemCotizaciones itemCotizaciones : entradaLonja.getValue()) {
                    try {
                        actualDate = simpleDateFormat.parse(itemCotizaciones.getFecha());

                        // A date already seen (for example, in another market) reuses its stored
                        // day number, so all lines share one X scale.
                        if (diasFechas.containsValue(actualDate.getTime())) {  // Verificar si ya se registró esta fecha
                            dia = 0;

                            for (Map.Entry<Integer, Long> entry : diasFechas.entrySet()) {
                                if (entry.getValue().equals(actualDate.getTime())) {
                                    dia = entry.getKey();
                                    break;
                                }
                            }
                        } else {
                            // Calendar days since desdeFecha, rounded because a day of a clock
                            // change has 23 or 25 hours. For example, an item four days later
                            // gives 4.
                            dia = (int) Math.round((double) (actualDate.getTime() - diferenciaMilisegundos) / milisegundosPorDia);
                            diasFechas.put(dia, actualDate.getTime());
                        }

                        dataPoints.add(new Entry(dia, (float) itemCotizaciones.getPrecioAvg()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                LineDataSet lineDataSet = new LineDataSet(dataPoints, entradaLonja.getKey());  // La clave es la lonja
                lineDataSet.setCircleColor(coloresGraficas[iColores]);
                lineDataSet.setCircleHoleRadius(3.0f);
                lineDataSet.setCircleRadius(6.0f);
                lineDataSet.setColor(coloresGraficas[iColores]);
                lineDataSet.setDrawValues(false);
                lineDataSet.setHighLightColor(coloresGraficas[iColores]);
                lineDataSet.setLineWidth(3.0f);

                coloresGraficasUtilizados.add(coloresGraficas[iColores]);

                dataSets.add(lineDataSet);
                iColores++;
            }

            posicionitemsCotizaciones++;
        }

        // Distinct day numbers, sorted, become consecutive X positions, so days without quotes
        // leave no gaps. For example, days {2, 5, 9} become 0, 1, 2, and diasFechasRedefinidos
        // maps 0, 1, 2 back to those dates.
        Map<Integer, Long> diasFechasOrdenados = new TreeMap<>(diasFechas);  // Ordena por clave los días
        Map<Integer, Long> diasFechasRedefinidos = new HashMap<>();  // Contendrá las fechas según sus nuevas posiciones en el eje X (utilizadas para mostrar fechas)

        for (ILineDataSet iLineDataSet : dataSets) {  // Redefinir días
            for (Entry entry : ((LineDataSet) iLineDataSet).getValues()) {
                posicionitemsCotizaciones = 0;  // Se reinicia para cada punto

                for (Map.Entry<Integer, Long> diaFecha : diasFechasOrdenados.entrySet()) {
                    // The Integer key unboxes and widens to float. This is exact for day counts.
                    if (diaFecha.getKey() == entry.getX()) {
                        entry.setX(posicionitemsCotizaciones);  // Posición del día en el orden cronológico

                        // Agregar la fecha con su nueva posición en el Map que se utilizará para las etiquetas del eje X
                        if (!diasFechasRedefinidos.containsKey(posicionitemsCotizaciones))
                            diasFechasRedefinidos.put(posicionitemsCotizaciones, diaFecha.getValue());

                        break;
                    }

                    posicionitemsCotizaciones++;
                }
            }

            // The dataset cached its min and max when it was built, before the X values changed.
            iLineDataSet.calcMinMax();
        }

        LineData lineData = new LineData(dataSets);
        lineChart.setData(lineData);

        // getXChartMax is the highest position, which is the number of dates minus 1. With 10
        // dates (max 9), 6 positions are shown, scrolled to the latest.
        if (lineChart.getXChartMax() >= nLineasPorPantalla) {  // La cantidad de días es mínimo el indicado por "nLineasPorPantalla"
            lineChart.moveViewToX(lineChart.getXChartMax());  // Mostrar las últimas
            lineChart.setVisibleXRangeMaximum(nLineasPorPantalla);  // Visualizar "nLineasPorPantalla" líneas en pantalla
            lineChart.setVisibleXRangeMinimum(nLineasPorPantalla);
        } else {
            // Ver si tiene un solo día
            if (diasFechasRedefinidos.size() == 1) {
                // With a single date the only X position is 0, so a range of 2–3 is set for the
                // chart's visible X window.
                lineChart.setVisibleXRangeMaximum(3);  // Mostrar como máximo 3 días
                lineChart.setVisibleXRangeMinimum(2);  // Mostrar mínimo 2 días
            } else
                lineChart.setVisibleXRangeMinimum(lineChart.getXChartMax());
        }

        lineChart.invalidate();

        // The chart's own legend is off because leyendaLayout replaces it.
        lineChart.getLegend().setEnabled(false);  // La leyenda se muestra en leyendaLayout

        // Mostrar detalles del punto cuando el usuario toque el punto en el gráfico
        TooltipGraficasMarkerView tooltipGraficasMarkerView = new TooltipGraficasMarkerView(mServiciosActivity, R.layout.tooltip_graficas, coloresGraficasUtilizados);
        tooltipGraficasMarkerView.setChartView(lineChart);
        lineChart.setMarker(tooltipGraficasMarkerView);

        // Asignar las fechas al eje de las coordenadas
        XAxis xAxis = lineChart.getXAxis();
        // Granularity keeps labels on whole positions, so the int cast below hits keys of
        // diasFechasRedefinidos.
        xAxis.setGranularityEnabled(true);

        xAxis.setValueFormatter(
                new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        try {
                            // A position with no date gives null, and unboxing it throws. The
                            // catch turns that into an empty label.
                            Date date = new Date(diasFechasRedefinidos.get((int) value));
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

                            return simpleDateFormat.format(date);
                        } catch (Exception e) {
                            return "";
                        }
                    }
                }
        );
    }

    /**
     * Obtiene el ancho mínimo necesario para mostrar un adaptador.
     *
     * @param listAdapter Adaptador a medir.
     * @return Ancho mínimo necesario para mostrar el adaptador.
     */
    private int measureContentWidth(ListAdapter listAdapter) {
        // Measures every row unconstrained and returns the widest. A row view is reused only while
        // the view type stays the same. The FrameLayout is just a parent for getView.
        int maxWidth = 0;
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = listAdapter.getCount();
        View view = null;
        FrameLayout frameLayout = null;
        int width;
        int previousType = 0;

        for (int i = 0; i < count; i++) {
            final int positionType = listAdapter.getItemViewType(i);

            if (positionType != previousType) {
                previousType = positionType;
                view = null;
            }

            if (frameLayout == null) {
                frameLayout = new FrameLayout(mServiciosActivity);
            }

            view = listAdapter.getView(i, view, frameLayout);
            view.measure(widthMeasureSpec, heightMeasureSpec);

            width = view.getMeasuredWidth();

            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    /**
     * Convierte dp a píxeles del dispositivo.
     *
     * @param dp Valor en dp.
     * @return Píxeles en el dispositivo.
     */
    private int dpAPx(final float dp) {
        // The +0.5 rounds to the nearest pixel. For example, 10 dp at density 2.75 is 27.5 + 0.5 =
        // 28 px.
        return (int) (dp * mServiciosActivity.getResources().getDisplayMetrics().density + 0.5);
    }
}
