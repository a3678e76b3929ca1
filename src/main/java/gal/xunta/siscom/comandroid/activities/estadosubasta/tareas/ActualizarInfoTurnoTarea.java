/*
 * Refreshes the auction status screen from one turn snapshot. The constructor stores the activity,
 * an InfoTurnoCVO, a clock flag and an optional Subasta. doInBackground only republishes the
 * snapshot, so onProgressUpdate writes the views on the UI thread. The header (building,
 * description with date and time, auctioneer, auction type, species) is painted only when a
 * Subasta is present, and the turn panel only when the snapshot has a current turn. Most empty
 * turn values are shown as "-". The current price, the unit labels and the lot value are left
 * unchanged when their data is absent.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.detallesubasta.util.EspecieLoteToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.EstadoTurnoToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.TipoSubastaToString;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

public class ActualizarInfoTurnoTarea extends AsyncTask<Void, InfoTurnoCVO, Void> {

    private EstadoSubastaActivity actividad;
    private InfoTurnoCVO infoTurno;
    /**
     * When false, a price in the snapshot is not written to the price view, while every other
     * field still refreshes.
     */
    private Boolean actualizarReloj;
    /**
     * May be null. Then the header is skipped, the lot value and unit labels stay as they were,
     * the supplier fields show "-" and the species "3" pseudo-state is never used.
     */
    private Subasta subasta;

    public ActualizarInfoTurnoTarea(EstadoSubastaActivity actividad, InfoTurnoCVO
            infoTurno, Boolean actualizarReloj, Subasta subasta) {
        this.actividad = actividad;
        this.infoTurno = infoTurno;
        this.actualizarReloj = actualizarReloj;
        this.subasta = subasta;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // There is no background work. Publishing the stored snapshot only moves the view updates
        // onto the UI thread.
        publishProgress(infoTurno);
        return null;
    }

    @Override
    protected void onProgressUpdate(InfoTurnoCVO... infoTurno) {

        //Pintamos datos generales en la cabecera.
        if (subasta != null) {
            // The description's background uses colorEnCurso for an on-site auction and
            // colorRetirada for a remote one.
            int colorEnCurso = ClienteAndroid.getContext().getResources().getColor(R.color.subasta_encurso);
            int colorRetirada = ClienteAndroid.getContext().getResources().getColor(R.color.puja_retirada);

            TextView lonjaValor = actividad.findViewById(R.id.estadoSubastaLonjaValor);
            TextView subastaValor = actividad.findViewById(R.id.estadoSubastaSubastaValor);
            TextView subastadorValor = actividad.findViewById(R.id.estadoSubastaSubastadorValor);
            TextView tipoSubastaValor = actividad.findViewById(R.id.estadoSubastaTipoSubastaValor);
            TextView especieLoteValor = actividad.findViewById(R.id.estadoSubastaEspecieLote);

            lonjaValor.setText(subasta.getDenominacionEdificio());
            // Date and time share one pair of parentheses. With description D, date F and time H
            // the text becomes "D (F H)". With only H it is "D (H)", and with neither no
            // parentheses are added.
            String descripcionSubasta = subasta.getDescripcionSubasta();
            boolean hayFechaOHora = false;
            if ((subasta.getFecha() != null) && (subasta.getFecha().length() > 0)) {
                descripcionSubasta += " (" + subasta.getFecha();
                hayFechaOHora = true;
            }
            if ((subasta.getHora() != null) && (subasta.getHora().length() > 0)) {
                descripcionSubasta += (hayFechaOHora ? " " : " (") + subasta.getHora();
                hayFechaOHora = true;
            }
            if (hayFechaOHora) {
                descripcionSubasta += ")";
            }
            // The auction counts as on-site only when the client's stored building id is set and
            // equals the auction's building code. A null id always gives the remote text.
            if ((ClienteAndroid.getEdificioId() != null) && (ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio()))) {
                descripcionSubasta += " " + ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_presencial);
                subastaValor.setBackgroundColor(colorEnCurso);
            } else {
                descripcionSubasta += " " + ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_no_presencial);
                subastaValor.setBackgroundColor(colorRetirada);
            }
            subastaValor.setText(descripcionSubasta);
            // The auctioneer name goes on the first line, and the house string formatted with
            // getLonjaCasaSubastas goes on the second.
            subastadorValor.setText(subasta.getSubastador() + "\n" + ClienteAndroid.getContext().getResources().getString(R.string.comun_casa,
                    subasta.getLonjaCasaSubastas()));

            tipoSubastaValor.setText(TipoSubastaToString.toString(subasta.getTipoSubasta()));
            especieLoteValor.setText(EspecieLoteToString.toString(subasta.getEspecieLote()));

        }

        //Buscamos los controles en la act.
        InfoTurnoCVO cvo = infoTurno[0];
        Button button = actividad.findViewById(R.id.estadoSubastaBotonPujar);

        TextView proximoLoteValor = actividad.findViewById(R.id.estadoSubastaProximoLoteValor);
        TextView arteCapturaValor = actividad.findViewById(R.id.estadoSubastaArteCapturaValor);
        TextView procedenciaValor = actividad.findViewById(R.id.estadoSubastaProcedenciaValor);
        TextView cantidadValor = actividad.findViewById(R.id.estadoSubastaCantidadValor);
        TextView precioValor = actividad.findViewById(R.id.estadoSubastaPrecio);
        TextView precioSalidaValor = actividad.findViewById(R.id.estadoSubastaPrecioSalidaValor);
        TextView estadoValor = actividad.findViewById(R.id.estadoSubastataEstadoValor);
        TextView precioSalidaEuro = actividad.findViewById(R.id.estadoSubastaPrecioSalidaEuro);
        TextView precioEuro = actividad.findViewById(R.id.estadoSubastaPrecioEuro);

        TextView matriculaValor = actividad.findViewById(R.id.estadoSubastaMatricula);
        TextView codigoValor = actividad.findViewById(R.id.estadoSubastaCodigo);
        LinearLayout prepuja = actividad.findViewById(R.id.estadoSubastaPrepuja);

        TextView tamanoValor = actividad.findViewById(R.id.estadoSubastaTamanoValor);
        TextView zonaValor = actividad.findViewById(R.id.estadoSubastaZonaValor);
        TextView tipoProveedorValor = actividad.findViewById(R.id.estadoSubastaTipoProveedorValor);
        LinearLayout enCurso = actividad.findViewById(R.id.estadoSubastaEnCurso);
        ProgressBar barraPuja = actividad.findViewById(R.id.pbEstadoSubastaPujaActiva);
        TextView proximoLoteEtiqueta = actividad.findViewById(R.id.estadoSubastaProximoLoteEtiqueta);

        // Without a current turn nothing below runs, so the panel and its fields keep whatever
        // they showed before.
        if (cvo.getTurnoSubastaActual() != null) {

            ViewUtils.mostrar(enCurso);

            // The label changes only for PRODUCTO. For other types it keeps its current text.
            if (cvo.getTipoSubasta().equals(EspecieLoteEnum.PRODUCTO)) {
                proximoLoteEtiqueta.setText(actividad.getString(R.string.tipo_subasta_producto));
            }

            //Datos visibles.

            if (subasta != null) {
                // The lot value is written only when a Subasta exists. Otherwise the previous text
                // stays.
                if (cvo.getLote() != null) {
                    proximoLoteValor.setText(cvo.getLote());
                } else {
                    proximoLoteValor.setText("-");
                }
            }

            // getArteCaptura is written whether or not a Subasta exists.
            if (cvo.getArteCaptura() != null) {
                arteCapturaValor.setText(cvo.getArteCaptura());
            } else {
                arteCapturaValor.setText("-");
            }

            // Supplier data (origin, registration, code) shows only when there is a Subasta whose
            // show-supplier flag is non-null and true and the value is non-empty. Otherwise "-".
            if (subasta != null && subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() && cvo.getProcedencia() != null && !cvo.getProcedencia().isEmpty()) {
                procedenciaValor.setText(cvo.getProcedencia());
            } else {
                procedenciaValor.setText("-");
            }

            if (cvo.getCantidad() != null) {
                cantidadValor.setText(cvo.getCantidad());
            } else {
                cantidadValor.setText("-");
            }
            //Datos si hay pujas.
            if (cvo.getPrecioActual() != null && actualizarReloj) {
                precioValor.setText(ValorNumerico.formatear(cvo.getPrecioActual()));
            }
            if (cvo.getPrecioSalida() != null) {
                precioSalidaValor.setText(ValorNumerico.formatear(cvo.getPrecioSalida()));
            } else {
                precioSalidaValor.setText("-");
            }
            // A null estado hides the bid progress bar and shows "-", but it does not hide the
            // prepuja panel. Any non-null estado shows that panel.
            if (cvo.getEstado() != null) {
                //Estado especial para subastas de especie lote 3
                if (subasta != null && subasta.getEspecieLote().equals("3") &&
                        (cvo.getEstado().equals(EstadoOperacionSubasta.ASIGNANDO_LOTES)
                                ||
                                cvo.getEstado().equals(EstadoOperacionSubasta.ASIGNADO))) {
                    estadoValor.setText(ClienteAndroid.getContext().getResources().getString(R.string.pseudoestado_subasta_puja_confirmada));
                } else {
                    // Every other case maps the estado together with the cancelled-by-auctioneer
                    // flag.
                    estadoValor.setText(EstadoTurnoToString.toString(cvo.getEstado(), cvo.isCanceladaPorSubastador()));
                }
                // The progress bar is visible only while the turn is EN_MARCHA.
                if (cvo.getEstado().equals(EstadoOperacionSubasta.EN_MARCHA)) {
                    barraPuja.setVisibility(View.VISIBLE);
                } else {
                    barraPuja.setVisibility(View.GONE);
                }
                ViewUtils.mostrar(prepuja);
            } else {
                barraPuja.setVisibility(View.GONE);
                estadoValor.setText("-");
            }

            if (subasta != null && subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() && cvo.getMatricula() != null && !cvo.getMatricula().isEmpty()) {
                matriculaValor.setText(cvo.getMatricula());
            } else {
                matriculaValor.setText("-");
            }

            if (subasta != null && subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() && cvo.getCodigo() != null && !cvo.getCodigo().isEmpty()) {
                codigoValor.setText(cvo.getCodigo());
            } else {
                codigoValor.setText("-");
            }

            // Bidding is enabled only while the turn is EN_MARCHA and the current price is known and
            // not exactly 0f, the same price rule as ActualizarPrecioTarea.
            if (cvo.getEstado() != null && cvo.getEstado().equals(EstadoOperacionSubasta.EN_MARCHA)

                    && cvo.getPrecioActual() != null && !cvo.getPrecioActual().equals(0f)) {
                // For example, EN_MARCHA with a price of 0f leaves the button disabled, and so
                // does any state other than EN_MARCHA at any price.
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }
            // Both unit labels get the same indicator. A null unit, or no Subasta, leaves them
            // unchanged.
            if (cvo.getUnidad() != null && subasta != null) {
                precioSalidaEuro.setText(Informacion.obtenerIndicadorUnidad(subasta.getPorUnidad(), cvo.getUnidad()));
                precioEuro.setText(Informacion.obtenerIndicadorUnidad(subasta.getPorUnidad(), cvo.getUnidad()));
            }

            // Called on every refresh that has a current turn. It runs after the bid button and
            // unit labels are set and before size, zone and supplier type are written.
            actividad.actualizarDatosPujaPrevia();

            // Size, zone and supplier type fall back to "-" when null. Unlike the supplier fields
            // above, they are not gated by getMostrarProveedor.
            if (cvo.getTamanho() != null) {
                tamanoValor.setText(cvo.getTamanho());
            } else {
                tamanoValor.setText("-");
            }
            if (cvo.getZona() != null) {
                zonaValor.setText(cvo.getZona());
            } else {
                zonaValor.setText("-");
            }
            if (cvo.getTipoProveedor() != null) {
                tipoProveedorValor.setText(cvo.getTipoProveedor());
            } else {
                tipoProveedorValor.setText("-");
            }

        }
    }
}
