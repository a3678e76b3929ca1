/*
 * A RecyclerView adapter that draws one card per auction turn and lets the user reorder the cards
 * by dragging. onBindViewHolder copies the turn's text fields into the holder and then calls a
 * chain of private setters that show, hide, enable or disable the bid, fixed-bid, confirm/withdraw
 * and winners buttons and their spinners. The backing list is shared by reference: each holder
 * receives it through bindTarjetaTurno, and onItemMove reorders it in place. Because some setters
 * overwrite what earlier ones set, the order of calls in onBindViewHolder decides the final state
 * of each button.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.EstadoTurnoToString;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.Collections;
import java.util.List;

public class TarjetaTurnoAdapter extends RecyclerView.Adapter<TarjetaTurnoViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Backing data for every position. onItemMove swaps its elements in place, and the same list
     * object is handed to each holder.
     */
    private List<TarjetaTurno> tarjetaTurnoLista;

    private TarjetaTurnoViewHolder.TarjetaAnimandoListener tarjetaAnimandoListener;
    private TarjetaTurnoViewHolder.TarjetaAccionesListener tarjetaClickListener;

    /**
     * Resolves colour resources for won and normal prices, and is passed on to every holder it
     * creates.
     */
    private final AlertasActivity context;

    public TarjetaTurnoAdapter(List<TarjetaTurno> tarjetaTurnoLista, TarjetaTurnoViewHolder.TarjetaAnimandoListener tarjetaAnimandoListener, TarjetaTurnoViewHolder.TarjetaAccionesListener tarjetaClickListener, AlertasActivity context) {
        this.tarjetaTurnoLista = tarjetaTurnoLista;
        this.tarjetaAnimandoListener = tarjetaAnimandoListener;
        this.tarjetaClickListener = tarjetaClickListener;
        this.context = context;
    }

    /**
     * Only replaces the reference and does not notify the RecyclerView, so rows show the new list
     * only after a notify call.
     */
    public void sustituirLista(List<TarjetaTurno> nuevaLista) {
        this.tarjetaTurnoLista = nuevaLista;
    }

    @Override
    public TarjetaTurnoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tarjeta_turno, parent, false);
        return new TarjetaTurnoViewHolder(v, tarjetaAnimandoListener, tarjetaClickListener, context);
    }

    @Override
    public void onBindViewHolder(TarjetaTurnoViewHolder holder, int position) {
        // obtenemos el elemento a asociar a la vista de la posición "position"
        TarjetaTurno turno = tarjetaTurnoLista.get(position);

        // vamos asignando los datos del elemento a la vista.
        holder.nombreSubasta.setText(turno.getNombreSubasta());

        // Joins the market name and the auctioneer name with a spaced middle dot, so the two names
        // appear as one line, such as "Market · Auctioneer".
        String textoDetalle = turno.getNombreLonja() + " \u00b7 " + turno.getNombreSubastador();

        holder.detalle.setText(textoDetalle);

        Subasta subasta = turno.getOperacionTurno().getSubasta();

        // The flag is a nullable Boolean, so a null value is treated like false and the boat name
        // is replaced with "-".
        if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor()) {
            holder.barco.setText(turno.getNombreBarco());
        } else {
            holder.barco.setText("-");
        }

        holder.peso.setText(turno.getPeso());


        holder.lotes.setText(
                Informacion.obtenerIndicadorNumEjemplaresOLotesEnvase(subasta, turno.getNumEjemplares(), turno.getLotes(), turno.getEnvase())
        );

        // The price is formatted here. setBotonPujar later reads the raw value and only enables
        // bidding when it is above zero.
        holder.precio.setText(ValorNumerico.formatear(turno.getPrecio()));

        setProducto(holder, turno);
        setUnidad(holder, subasta.getPorUnidad(),turno.getUnidad());
        setDetallePujaPrevia(holder, turno, subasta.getPorUnidad());

        // Runs only when the turn has a state. With a null state, the estado text and badge keep
        // whatever the recycled holder last showed.
        setearEstado(holder, turno);

        setearSubastaSinLotes(holder, turno);
        setearBotonVerGanadores(holder, turno);

        // The holder receives the whole list as well as its own turn, so its listeners can work
        // against the shared list.
        holder.bindTarjetaTurno(turno, tarjetaTurnoLista);

        setTarjetaColapsada(holder, turno);
        setMostrandoPujaPrevia(holder, turno);
        // Order matters. setTarjetaGanada makes botonPujar visible for turns not won, and
        // setBotonPujar runs after it so that a bid in progress can swap the button for its
        // spinner. setBotonPujar can also disable botonFijarPujaPrevia after setTarjetaGanada
        // enabled it.
        setTarjetaGanada(holder, turno);
        setBotonPujar(holder, turno);
        setBotonConfirmarORetirar(holder, turno);
    }

    private void setProducto(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        // Auctions by product show the product name, and all others show the species.
        String textoProducto = tarjetaTurno.isSubastaPorProducto() ? tarjetaTurno.getProducto() : tarjetaTurno.getEspecie();

        holder.especie.setText(textoProducto);
    }

    private void setUnidad(TarjetaTurnoViewHolder holder, boolean porUnidad, String unidadPorDefecto) {
        holder.unidad.setText(Informacion.obtenerIndicadorUnidad(porUnidad, unidadPorDefecto));
    }

    /**
     * The previous-bid row is shown only when a previous bid exists, and it is hidden with GONE
     * when there is none, so it takes no space.
     */
    private void setDetallePujaPrevia(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno, boolean porUnidad) {
        Float pujaPrevia = tarjetaTurno.getPujaPrevia();
        if (pujaPrevia != null) {
            holder.detallePujaPrevia.setText(" " + ValorNumerico.formatear(pujaPrevia));
            holder.detallePujaPreviaUnidad.setText(Informacion.obtenerIndicadorUnidad(porUnidad, tarjetaTurno.getUnidad()));
            holder.contenedorPujaPrevia.setVisibility(View.VISIBLE);
        } else {
            holder.contenedorPujaPrevia.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled only while the turn operation is active and the state is not NO_CONECTADO. getEstado
     * is dereferenced here, so a non-null state is expected. While the fixed-bid dialog is
     * opening, the spinner takes the button's place.
     */
    private void setBotonesFijarPuja(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        // enabled
        holder.botonFijarPujaPrevia.setEnabled(tarjetaTurno.getOperacionTurno().esActivo() && !tarjetaTurno.getEstado().equals(EstadoOperacionSubasta.NO_CONECTADO));

        // visibility
        if (tarjetaTurno.isTurnoGanado()) {
            holder.botonFijarPujaPrevia.setVisibility(View.GONE);
        } else if (tarjetaTurno.getOperacionTurno().isAbriendoFijarPuja()) {
            holder.botonFijarPujaPrevia.setVisibility(View.GONE);
            holder.fijarPujaSpinner.setVisibility(View.VISIBLE);
        } else {
            holder.botonFijarPujaPrevia.setVisibility(View.VISIBLE);
            holder.fijarPujaSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Once a bid has been received, the button is disabled and any spinner is hidden. Its
     * visibility is left as setTarjetaGanada set it, so the button stays visible but greyed out.
     */
    private void setBotonPujar(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {

        if (tarjetaTurno.getOperacionTurno().isPujaRecibida()) {
            holder.botonPujar.setEnabled(false);

            if (holder.pujarSpinner.getVisibility() == View.VISIBLE) {
                holder.pujarSpinner.setVisibility(View.GONE);
            }

        } else {
            // enabled
            holder.botonPujar.setEnabled(
                    tarjetaTurno.getEstado() != null &&
                            tarjetaTurno.getEstado().equals(EstadoOperacionSubasta.EN_MARCHA) &&
                            tarjetaTurno.getPrecio() > 0
            );

            // visibility
            if (tarjetaTurno.getOperacionTurno().isPujando()) {
                holder.botonPujar.setVisibility(View.GONE);
                holder.pujarSpinner.setVisibility(View.VISIBLE);
            } else {
                holder.pujarSpinner.setVisibility(View.GONE);

                // Won turns are not made visible again here, so the GONE set by setTarjetaGanada
                // stays in place.
                if (!tarjetaTurno.isTurnoGanado()) {
                    holder.botonPujar.setVisibility(View.VISIBLE);
                }
            }

            // This can only clear the enabled value from setBotonesFijarPuja, so fixing a bid
            // stays blocked while a bid is being sent.
            holder.botonFijarPujaPrevia.setEnabled(holder.botonFijarPujaPrevia.isEnabled() && !tarjetaTurno.getOperacionTurno().isPujando());
        }
    }

    /**
     * The confirm/withdraw control exists only for won turns. While a confirm or withdraw request
     * is in progress, its spinner replaces the button.
     */
    private void setBotonConfirmarORetirar(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        if (tarjetaTurno.isTurnoGanado()) {
            if (tarjetaTurno.isConfirmandoORetirando()) {
                holder.confirmarRetirarSpinner.setVisibility(View.VISIBLE);
                holder.botonConfirmarRetirar.setVisibility(View.GONE);
            } else {
                holder.confirmarRetirarSpinner.setVisibility(View.GONE);
                holder.botonConfirmarRetirar.setVisibility(View.VISIBLE);
            }
        } else {
            holder.botonConfirmarRetirar.setVisibility(View.GONE);
            holder.confirmarRetirarSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * The holder applies the collapsed or expanded layout according to the flag stored on the
     * turn, so a recycled view does not keep the previous card's state.
     */
    private void setTarjetaColapsada(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        if (tarjetaTurno.isTarjetaColapsada()) {
            holder.establecerColapsada();
        } else {
            holder.establecerExtendida();
        }
    }

    private void setMostrandoPujaPrevia(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        holder.cambiarVisibilidadPujaPrevia(tarjetaTurno);
    }

    /**
     * Switches between won and not-won styling: the trophy icon versus the state text, and the won
     * versus normal price colour. Bid buttons are hidden for won turns. For other turns,
     * setBotonesFijarPuja decides the fixed-bid button's state.
     */
    private void setTarjetaGanada(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        if (tarjetaTurno.isTurnoGanado()) {
            holder.imagenCopaGanador.setVisibility(View.VISIBLE);
            holder.estado.setVisibility(View.GONE);

            holder.precio.setTextColor(((Context) context).getResources().getColor(R.color.precioTarjetaGanada));
            holder.unidad.setTextColor(((Context) context).getResources().getColor(R.color.precioTarjetaGanada));

            holder.botonPujar.setVisibility(View.GONE);
            holder.botonFijarPujaPrevia.setVisibility(View.GONE);
            holder.fijarPujaSpinner.setVisibility(View.GONE);
        } else {
            holder.imagenCopaGanador.setVisibility(View.GONE);
            holder.estado.setVisibility(View.VISIBLE);

            holder.precio.setTextColor(((Context) context).getResources().getColor(R.color.precioTarjeta));
            holder.unidad.setTextColor(((Context) context).getResources().getColor(R.color.precioTarjeta));

            holder.botonPujar.setVisibility(View.VISIBLE);

            setBotonesFijarPuja(holder, tarjetaTurno);
        }
    }

    /**
     * Auctions without lots show a single alternative detail row in place of the two normal detail
     * rows.
     */
    private void setearSubastaSinLotes(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        if (tarjetaTurno.isSubastaSinLotes()) {
            ViewUtils.mostrar(holder.filaDetallesSinLotes);
            ViewUtils.ocultar(holder.filaDetalles1);
            ViewUtils.ocultar(holder.filaDetalles2);
        } else {
            ViewUtils.ocultar(holder.filaDetallesSinLotes);
            ViewUtils.mostrar(holder.filaDetalles1);
            ViewUtils.mostrar(holder.filaDetalles2);
        }
    }

    /**
     * Hidden entirely when the auction does not show clients. Otherwise the button is visible, and
     * it is enabled only when someone other than the current user won and the state is
     * GANADOR_OTRO, ASIGNANDO_LOTES or ASIGNADO.
     */
    private void setearBotonVerGanadores(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        if (!tarjetaTurno.getOperacionTurno().getSubasta().getMostrarCliente()) {
            holder.botonVerGanadores.setVisibility(View.GONE);
            return;
        } else {
            holder.botonVerGanadores.setVisibility(View.VISIBLE);
        }

        EstadoOperacionSubasta estado = tarjetaTurno.getEstado();
        Long idUsuarioGanador = tarjetaTurno.getOperacionTurno().getIdUsuarioGanador();

        // A null winner id counts as not the current user, so the result then depends on the state
        // alone. For example, a null winner with state ASIGNADO enables the button, while state
        // EN_MARCHA disables it.
        boolean habilitarVerGanadores = idUsuarioGanador != ClienteAndroid.getIdUsuario() &&
                (idUsuarioGanador == null || !idUsuarioGanador.equals(ClienteAndroid.getIdUsuario())) &&
                (
                        estado.equals(EstadoOperacionSubasta.GANADOR_OTRO) ||
                                estado.equals(EstadoOperacionSubasta.ASIGNANDO_LOTES) ||
                                estado.equals(EstadoOperacionSubasta.ASIGNADO)
                );

        holder.botonVerGanadores.setEnabled(habilitarVerGanadores);
    }

    @Override
    public int getItemCount() {
        return tarjetaTurnoLista.size();
    }

    /**
     * Moves one item by swapping it with its neighbour step by step, which shifts the items in
     * between. For example, moving 1 to 3 swaps (1,2) and then (2,3), so the item lands at 3 and
     * the old items at 2 and 3 move to 1 and 2.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int posicion = fromPosition; posicion < toPosition; posicion++) {
                Collections.swap(tarjetaTurnoLista, posicion, posicion + 1);
            }

        } else {
            for (int posicion = fromPosition; posicion > toPosition; posicion--) {
                Collections.swap(tarjetaTurnoLista, posicion, posicion - 1);
            }
        }
        // Tells the RecyclerView about a single move, which matches the in-place shift done above.
        notifyItemMoved(fromPosition, toPosition);
    }

    private void setearEstado(TarjetaTurnoViewHolder holder, TarjetaTurno tarjetaTurno) {
        if (tarjetaTurno.getEstado() != null) {
            // An ASIGNADO turn in an auction without lots gets its own wording. Every other state
            // is converted together with the flag saying whether the auctioneer cancelled it.
            String textoEstado = tarjetaTurno.getEstado().equals(EstadoOperacionSubasta.ASIGNADO) && tarjetaTurno.isSubastaSinLotes() ? EstadoTurnoToString.toStringAsignadoSinLotes() : EstadoTurnoToString.toString(tarjetaTurno.getEstado(), tarjetaTurno.getOperacionTurno().isCanceladaPorSubastador());
            holder.estado.setText(textoEstado);

            holder.badge.setBackground(obtenerBadge(holder, tarjetaTurno.getEstado()));
        }
    }

    /**
     * Maps each known state to the badge drawable preloaded on the holder. Any state not listed
     * returns null, so setBackground removes the badge background.
     */
    private Drawable obtenerBadge(TarjetaTurnoViewHolder holder, EstadoOperacionSubasta estadoOperacionSubasta) {
        switch (estadoOperacionSubasta) {
            case ASIGNADO:
                return holder.badgeLotesAsignados;

            case EN_MARCHA:
                return holder.badgeEnMarcha;

            case DESCARTADO:
                return holder.badgeDescartado;

            case NO_INICIADO:
                return holder.badgeNoIniciado;

            case NO_CONECTADO:
                return holder.badgeNoConectado;

            case PUJA_RETIRADA:
                return holder.badgePujaRetirada;

            case ASIGNANDO_LOTES:
                return holder.badgeAsignandoLotes;

            case PARADO_SUBASTADOR:
                return holder.badgeParadoSubastador;

            case PENDIENTE_ADMINSION:
                return holder.badgePendienteDeAdmision;

            case PARADO_PRECIO_MINIMO:
                return holder.badgeParadoPrecioMinimo;

            case GANADOR_OTRO:
                return holder.badgePujaGanadaPorOtro;

            default:
                return null;
        }
    }
}
