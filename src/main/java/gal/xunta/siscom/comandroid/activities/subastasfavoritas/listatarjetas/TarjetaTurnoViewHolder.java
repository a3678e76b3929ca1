/*
 * Binds one auction-turn card in a RecyclerView. The constructor looks up the card's views and
 * badge drawables once. bindTarjetaTurno then attaches click handlers that act on the given
 * TarjetaTurno and report to the two listener interfaces. The details table collapses and expands
 * by animating its layout height between 0 and a fixed 75 dp height. The colapsando and
 * extendiendo flags and the animating listener mark when each animation starts and ends, and
 * establecerColapsada and establecerExtendida set the height instantly when no matching animation
 * is running. The bid and confirm/withdraw buttons start the turn operation on an AsyncTask thread
 * and update the card on the UI thread without waiting for it.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.OnFinishPujaPreviaTaskInterface;
import gal.xunta.siscom.comandroid.util.GraficosUtil;

import java.util.List;

public class TarjetaTurnoViewHolder extends RecyclerView.ViewHolder {

    /**
     * Height in dp of the details table when the card is expanded; it is converted to pixels once,
     * in the constructor.
     */
    private static final int TAMANO_SECCION_DETALLES_DP = 75;

    /**
     * Used as the Context for dialogs, inflation and icons, and passed on to the confirmation
     * dialog; it is cast to Context at each use.
     */
    private AlertasActivity activity;

    /**
     * These views are found once in the constructor and kept public, so other classes can set
     * their contents directly.
     */
    public TextView nombreSubasta;
    public TextView detalle;
    public TextView especie;
    public TextView barco;
    public TextView peso;
    public TextView lotes;
    public TextView precio;
    public TextView unidad;
    public TextView estado;

    public LinearLayout badge;

    public TextView detallePujaPrevia;
    public TextView detallePujaPreviaUnidad;

    private ImageButton botonVerPujaPrevia;

    public ImageView imagenCopaGanador;

    /**
     * This table is the part whose height is animated; its layout params height is rewritten on
     * every animation frame.
     */
    private TableLayout detalles;
    public TableRow filaDetallesSinLotes;
    public TableRow filaDetalles1;
    public TableRow filaDetalles2;

    /**
     * One drawable per card state, each loaded once per holder in the constructor.
     */
    public Drawable badgeLotesAsignados;
    public Drawable badgeEnMarcha;
    public Drawable badgeDescartado;
    public Drawable badgeNoIniciado;
    public Drawable badgeNoConectado;
    public Drawable badgePujaRetirada;
    public Drawable badgeAsignandoLotes;
    public Drawable badgeParadoSubastador;
    public Drawable badgePendienteDeAdmision;
    public Drawable badgeParadoPrecioMinimo;
    public Drawable badgePujaGanadaPorOtro;

    public ImageView botonVerDetalles;
    public ImageButton botonVerGanadores;
    private ImageView botonColapsar;

    public Button botonPujar;
    public Button botonFijarPujaPrevia;
    public ProgressBar fijarPujaSpinner;
    public Button botonConfirmarRetirar;
    public ProgressBar pujarSpinner;
    public ProgressBar confirmarRetirarSpinner;

    public LinearLayout contenedorPujaPrevia;

    /**
     * These callbacks carry the card's detail, collapse and fixed-bid actions out of the holder;
     * they are supplied through the constructor.
     */
    public interface TarjetaAccionesListener {
        void onTarjetaClick(TarjetaTurno tarjetaTurno);
        void onColapsarClick(TarjetaTurno tarjetaTurno);
        void onFijarPujaPreviaClick(TarjetaTurno tarjetaTurno, OnFinishPujaPreviaTaskInterface tareaPujaPrevia);
    }

    /**
     * Receives true when a collapse or expand animation starts and false when it ends.
     */
    public interface TarjetaAnimandoListener {
        void onAnimando(boolean animando);
    }

    // Para controlar si es necesario desactivar la pulsación de todas las tarjetas mientras se animan las colapsadas/extendidas
    // Si no se desactivan propaga los clics a las tarjetas anteriores teniendo un efecto indeseable
    private TarjetaAnimandoListener tarjetaAnimandoListener;

    private TarjetaAccionesListener tarjetaAccionesListener;

    // 75 DP
    private int detallesHeight;

    /**
     * Each flag is true from the moment its animation starts until onAnimationEnd. The matching
     * establecer method checks it so it does not overwrite a height that is still being animated.
     */
    private boolean colapsando;
    private boolean extendiendo;

    /**
     * Resolves every view and drawable up front, so binding a card only installs listeners. The
     * pixel height is computed last, from the view's context.
     */
    public TarjetaTurnoViewHolder(View v, TarjetaAnimandoListener tarjetaAnimandoListener, TarjetaAccionesListener tarjetaClickListener, AlertasActivity alertasActivity) {
        super(v);

        activity = alertasActivity;

        nombreSubasta = v.findViewById(R.id.nombreSubasta);

        detalle = v.findViewById(R.id.detalle);

        especie = v.findViewById(R.id.especie);
        barco = v.findViewById(R.id.barco);
        peso = v.findViewById(R.id.peso);
        lotes = v.findViewById(R.id.lotes);

        precio = v.findViewById(R.id.precio);
        unidad = v.findViewById(R.id.unidad);

        estado = v.findViewById(R.id.estado);

        badge = v.findViewById(R.id.badge);

        detallePujaPrevia = v.findViewById(R.id.detallePujaPrevia);
        detallePujaPreviaUnidad = v.findViewById(R.id.detallePujaPreviaUnidad);

        botonVerPujaPrevia = v.findViewById(R.id.botonVerPujaPrevia);

        imagenCopaGanador = v.findViewById(R.id.imagenCopaGanador);

        detalles = v.findViewById(R.id.detalles);
        filaDetallesSinLotes = v.findViewById(R.id.filaDetallesSinLotes);
        filaDetalles1 = v.findViewById(R.id.filaDetalles1);
        filaDetalles2 = v.findViewById(R.id.filaDetalles2);

        badgeLotesAsignados = v.getContext().getResources().getDrawable(R.drawable.badge_lotes_asignados);
        badgeEnMarcha = v.getContext().getResources().getDrawable(R.drawable.badge_en_marcha);
        badgeDescartado = v.getContext().getResources().getDrawable(R.drawable.badge_descartado);
        badgeNoIniciado = v.getContext().getResources().getDrawable(R.drawable.badge_no_iniciado);
        badgeNoConectado = v.getContext().getResources().getDrawable(R.drawable.badge_no_conectado);
        badgePujaRetirada = v.getContext().getResources().getDrawable(R.drawable.badge_puja_retirada);
        badgeAsignandoLotes = v.getContext().getResources().getDrawable(R.drawable.badge_asignando_lotes);
        badgeParadoSubastador = v.getContext().getResources().getDrawable(R.drawable.badge_parado_subastador);
        badgePendienteDeAdmision = v.getContext().getResources().getDrawable(R.drawable.badge_pendiente_admision);
        badgeParadoPrecioMinimo = v.getContext().getResources().getDrawable(R.drawable.badge_parado_precio_minimo);
        badgePujaGanadaPorOtro = v.getContext().getResources().getDrawable(R.drawable.badge_puja_ganada_por_otro);

        botonVerDetalles = v.findViewById(R.id.botonVerDetalles);
        botonVerGanadores = v.findViewById(R.id.botonVerGanadores);
        botonColapsar = v.findViewById(R.id.botonColapsar);

        botonPujar = v.findViewById(R.id.botonPujar);
        botonFijarPujaPrevia = v.findViewById(R.id.botonFijarPuja);
        fijarPujaSpinner = v.findViewById(R.id.fijarPujaSpinner);
        botonConfirmarRetirar = v.findViewById(R.id.botonConfirmarRetirar);
        pujarSpinner = v.findViewById(R.id.pujarSpinner);
        confirmarRetirarSpinner = v.findViewById(R.id.confirmarRetirarSpinner);

        contenedorPujaPrevia = v.findViewById(R.id.contenedorPujaPrevia);

        this.tarjetaAnimandoListener = tarjetaAnimandoListener;
        this.tarjetaAccionesListener = tarjetaClickListener;

        detallesHeight = GraficosUtil.dpAPixeles(TAMANO_SECCION_DETALLES_DP, v.getContext());
    }

    /**
     * Animates the details table from its current measured height down to 0.
     */
    private void colapsar() {
        int heightInicial = detalles.getMeasuredHeightAndState();
        ValueAnimator animator = ValueAnimator.ofInt(heightInicial, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the interpolated height into the layout params. Calling
                // setLayoutParams again applies the new height and requests a new layout.
                int altura = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = detalles.getLayoutParams();
                layoutParams.height = altura;
                detalles.setLayoutParams(layoutParams);
            }
        });

        // Animator also calls onAnimationEnd after a cancel, so the flag and the listener are
        // reset in either case.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                colapsando = false;
                tarjetaAnimandoListener.onAnimando(false);
            }
        });

        // The flag is set and the listener told before start(), so card clicks can be blocked from
        // the first frame.
        colapsando = true;
        tarjetaAnimandoListener.onAnimando(true);
        animator.start();
    }

    /**
     * Same steps as colapsar, but the animation runs from the current height up to alturaObjetivo,
     * which the collapse handler passes as detallesHeight.
     */
    private void expandir(int alturaObjetivo) {
        int heightInicial = detalles.getMeasuredHeightAndState();
        ValueAnimator animator = ValueAnimator.ofInt(heightInicial, alturaObjetivo);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int altura = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = detalles.getLayoutParams();
                layoutParams.height = altura;
                detalles.setLayoutParams(layoutParams);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                extendiendo = false;
                tarjetaAnimandoListener.onAnimando(false);
            }
        });

        extendiendo = true;
        tarjetaAnimandoListener.onAnimando(true);
        animator.start();
    }

    /**
     * Each call replaces the click listeners left by the previously bound card, because
     * setOnClickListener keeps only one listener. Every handler captures this tarjetaTurno and the
     * full list.
     */
    public void bindTarjetaTurno(final TarjetaTurno tarjetaTurno, final List<TarjetaTurno> tarjetaTurnoLista) {

        botonVerGanadores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogoGanadores = new AlertDialog.Builder((Context) activity);
                LayoutInflater inflater = LayoutInflater.from((Context) activity);
                View view = inflater.inflate(R.layout.dialogo_ganadores, null);

                // A missing winner name is shown as " -" instead of leaving the text empty.
                final String usuario = tarjetaTurno.getNombreUsuarioGanador() != null ? tarjetaTurno.getNombreUsuarioGanador() : " -";
                final String cliente = tarjetaTurno.getNombreClienteGanador() != null ? tarjetaTurno.getNombreClienteGanador() : " -";

                TextView usuarioTxt = view.findViewById(R.id.usuario);
                usuarioTxt.setText(usuario);

                TextView clienteTxt = view.findViewById(R.id.cliente);
                clienteTxt.setText(cliente);

                // A positive button with a null listener only dismisses the dialog.
                dialogoGanadores.setView(view)
                        .setCancelable(true)
                        .setPositiveButton(R.string.comun_cerrar, null);

                AlertDialog dialogo = dialogoGanadores.create();
                dialogo.show();
            }
        });

        botonVerDetalles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tarjetaAccionesListener.onTarjetaClick(tarjetaTurno);
            }
        });

        botonColapsar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The collapsed flag is read before it is flipped. A card marked collapsed shows
                // the up arrow and expands to detallesHeight; otherwise it shows the down arrow
                // and collapses.
                if (tarjetaTurno.isTarjetaColapsada()) {
                    botonColapsar.setImageResource(R.drawable.ic_angle_up);
                    expandir(detallesHeight);
                } else {
                    botonColapsar.setImageResource(R.drawable.ic_angle_down);
                    colapsar();
                }

                // Flipped after the animation has started, so the stored state matches what the
                // card is animating towards. The listener is then told about the new state.
                tarjetaTurno.setTarjetaColapsada(!tarjetaTurno.isTarjetaColapsada());
                tarjetaAccionesListener.onColapsarClick(tarjetaTurno);
            }
        });

        botonPujar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enviarPujar runs off the main thread on AsyncTask's serial executor.
                // onPujaRealizada runs at once on the UI thread, without waiting for the send to
                // finish.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        tarjetaTurno.getOperacionTurno().enviarPujar();
                    }
                });

                tarjetaTurno.onPujaRealizada();
            }
        });

        botonConfirmarRetirar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation call receives the activity but runs on a background thread.
                // onConfirmarORetirar then updates the card immediately.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        tarjetaTurno.getOperacionTurno().mostrarDialogoConfirmacionPuja(activity);
                    }
                });

                tarjetaTurno.onConfirmarORetirar();
            }
        });

        botonFijarPujaPrevia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Si ya esta abriendo o mostrando dialogo de fijar puja no se permite pulsar la opcion
                for (TarjetaTurno tarjetaActual : tarjetaTurnoLista) {
                    if (!tarjetaActual.equals(tarjetaTurno)) {
                        if (tarjetaActual.getOperacionTurno().isAbriendoFijarPuja() || tarjetaActual.getOperacionTurno().isMostrandoDialogoFijarPuja()) {
                            return;
                        }
                    }
                }

                // The flag is set before the callback, so from this point a click on another card
                // finds it in the loop above and stops.
                tarjetaTurno.getOperacionTurno().setAbriendoFijarPuja(true);
                tarjetaAccionesListener.onFijarPujaPreviaClick(tarjetaTurno, new OnFinishPujaPreviaTaskInterface() {
                    @Override
                    public void onEliminar() {
                        // Se cierra la puja previa al eliminarse
                        tarjetaTurno.setMostrandoPujaPrevia(false);
                        cambiarVisibilidadPujaPrevia(tarjetaTurno);
                    }

                    @Override
                    public void onAnadir() {
                        // No es necesario hacer nada cuando se aniade la puja
                    }
                });
            }
        });

        botonVerPujaPrevia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored visibility, then re-renders the text and icon from that state.
                tarjetaTurno.setMostrandoPujaPrevia(!tarjetaTurno.isMostrandoPujaPrevia());
                cambiarVisibilidadPujaPrevia(tarjetaTurno);
            }
        });
    }

    /**
     * The text and icon are derived only from isMostrandoPujaPrevia, so this can be called after
     * any change to that flag. A null transformation shows the plain value, while
     * PasswordTransformationMethod masks each character.
     */
    public void cambiarVisibilidadPujaPrevia(TarjetaTurno tarjetaTurno) {
        if (tarjetaTurno.isMostrandoPujaPrevia()) {
            detallePujaPrevia.setTransformationMethod(null);
            botonVerPujaPrevia.setBackground(ContextCompat.getDrawable((Context) activity, R.drawable.ic_eye));
        } else {
            detallePujaPrevia.setTransformationMethod(new PasswordTransformationMethod());
            botonVerPujaPrevia.setBackground(ContextCompat.getDrawable((Context) activity, R.drawable.ic_invisible));
        }
    }

    /**
     * Sets the collapsed height instantly, for example when a card is rendered already collapsed.
     * It does nothing while a collapse animation is running, so it does not cut that animation
     * short.
     */
    public void establecerColapsada() {
        if (!colapsando) {
            ViewGroup.LayoutParams layoutParams = detalles.getLayoutParams();
            layoutParams.height = 0;
            detalles.setLayoutParams(layoutParams);

            // La flecha siempre tiene la misma direccion que el estado con el que se renderiza
            botonColapsar.setImageResource(R.drawable.ic_angle_down);
        }
    }

    /**
     * The expanded counterpart sets the height to detallesHeight immediately, unless an expand
     * animation is still running.
     */
    public void establecerExtendida() {
        if (!extendiendo) {
            ViewGroup.LayoutParams layoutParams = detalles.getLayoutParams();
            layoutParams.height = detallesHeight;
            detalles.setLayoutParams(layoutParams);

            // La flecha siempre tiene la misma direccion que el estado con el que se renderiza
            botonColapsar.setImageResource(R.drawable.ic_angle_up);
        }
    }
}
