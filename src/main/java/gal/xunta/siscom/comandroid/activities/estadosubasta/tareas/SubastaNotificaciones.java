/*
 * Posts and removes system notifications about auctions: start, winning bid, assignment
 * confirmation and expulsion. Each public notificar method first checks the lonja filter held in
 * the static field SubastasTarjetasActivity.lonjasSeleccionadasFiltrado. Next, except for the
 * expulsion notice, it builds a PendingIntent that opens SubastasTarjetasActivity with the auction
 * and turn as extras. It then composes a title and text from string resources and hands them to
 * crearNotificacion. Notifications use the auction id as their int id, and that is what borrar
 * cancels.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

/**
 * Creates and shows the auction notifications.
 */
public class SubastaNotificaciones {

    /**
     * This is the channel id, and every notification here goes through this single channel.
     */
    private static final String NOTIFICATION_CHANNEL = "gal.xunta.siscom.comandroid";

    /**
     * Posts one notification with the given id, title, text and ticker. If the intent is null, the
     * notification has no tap action.
     */
    private static void crearNotificacion(Context context, Long id, String titulo, String texto, String ticket, PendingIntent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If no notification service is available, the method returns and nothing is posted.
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a channel is required. Creating one again with the same id
            // leaves the existing channel in place, so calling this for every notification does no
            // harm.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // BigTextStyle lets the expanded notification show all lines of multi-line texts, which
        // the callers build with newlines. PRIORITY_MAX and DEFAULT_VIBRATE apply on versions
        // before channels. Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setTicker(ticket)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setSmallIcon(R.drawable.ic_notification);

        if (intent != null) {
            builder.setContentIntent(intent);
        }

        // The Long id is narrowed with intValue. A later notify with the same id replaces the
        // earlier one, so a winner notice for auction 42 replaces its start notice. Ids that
        // differ by a multiple of 2^32 map to the same int.
        notificationManager.notify(id.intValue(), builder.build());
    }

    /**
     * Mostra unha notificación que a subasta comezou.
     */
    public static void notificarInicio(final Subasta subasta, String cantidad, String precio,
                                       Long idTurno) {

        //Só se notifica se non hai filtro de lonxas ou a lonxa da subasta está seleccionada
        boolean isNotifiable = (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado == null) ||
                (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado.contains(subasta.getDenominacionEdificio()));

        if (!isNotifiable) return;

        final Context context = ClienteAndroid.getContext();
        final Intent intent = new Intent(context, SubastasTarjetasActivity.class);
        intent.putExtra("subasta", subasta);
        intent.putExtra("idTurno", idTurno);
        // The auction id is the request code, so intents for different auctions stay separate.
        // FLAG_CANCEL_CURRENT replaces an earlier intent for the same auction, so the newest
        // extras are used.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, subasta.getId().intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String titulo = context.getResources().getString(R.string.operacion_subasta_inicio) + " \"" + subasta.getDescripcionSubasta() + "\"";
        String textoDetalle = precio;
        // An auction without lots shows only the price. Otherwise the turn name comes first, then
        // quantity and price; for example "Turno 1", "10 kg" and "5,00" give "Turno 1\n10 kg /
        // 5,00".
        if (!subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.SIN_LOTES)) {
            textoDetalle = subasta.getTurno(idTurno).getNombre() + "\n" + cantidad + " / " + precio;
        }
        String textoTicket = titulo;
        crearNotificacion(context, subasta.getId(), titulo, textoDetalle, textoTicket, pendingIntent);
    }

    /**
     * Mostra unha notificación que o usuario é o ganador da puxa. Se a subasta é con lotes tamén mostra o
     * lote e a cantidade do mesmo.
     */
    public static void notificarGanador(final Subasta subasta, String lote, String procedencia,
                                        String cantidade, String precioActual, Long idTurno) {

        //Só se notifica se non hai filtro de lonxas ou a lonxa da subasta está seleccionada
        boolean isNotifiable = (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado == null) ||
                (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado.contains(subasta.getDenominacionEdificio()));

        if (!isNotifiable) return;

        final Context context = ClienteAndroid.getContext();
        final Intent intent = new Intent(context, SubastasTarjetasActivity.class);
        intent.putExtra("subasta", subasta);
        intent.putExtra("idTurno", idTurno);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, subasta.getId().intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String textoDetalle = "";
        // For lotted auctions, the label is the product label when the type is PRODUCTO and the
        // next-lot label otherwise. It is followed by the lot line and the quantity line, each
        // ending in a newline. The price line is always added last.
        if (!subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.SIN_LOTES)) {
            String etiquetalote = "";
            if (subasta.getEspecieLoteEnum() == EspecieLoteEnum.PRODUCTO) {
                etiquetalote = context.getResources().getString(R.string.tipo_subasta_producto);
            } else {
                etiquetalote = context.getResources().getString(R.string.estadosubasta_proximolote);
            }
            textoDetalle = etiquetalote + ": " + lote;
            textoDetalle = textoDetalle + "\n";
            textoDetalle = textoDetalle + context.getResources().getString(R.string.estadosubasta_cantidade) + ": " + cantidade;
            textoDetalle = textoDetalle + "\n";
        }
        textoDetalle = textoDetalle + context.getResources().getString(R.string.estadosubasta_preciosalida) + " " + precioActual;
        // The title places the auction description in double quotes after the localized
        // winning-bid label.
        String titulo = String.format("%s \"%s\"", context.getResources().getString(R.string.operacion_subasta_puja_ganada), subasta.getDescripcionSubasta());
        String textoTicket = titulo;
        crearNotificacion(context, subasta.getId(), titulo, textoDetalle, textoTicket, pendingIntent);
    }

    /**
     * Mostra unha notificación que confirma a participación do usuario activo na subasta. Se a subasta
     * é con lotes especifica a información do lote.
     */
    public static void notificarAsignar(Subasta subasta, String cantidadAsignada, String numeroLote,
                                        String procedencia, Long idTurno) {

        //Só se notifica se non hai filtro de lonxas ou a lonxa da subasta está seleccionada
        boolean isNotifiable = (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado == null) ||
                (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado.contains(subasta.getDenominacionEdificio()));

        if (!isNotifiable) return;

        final Context context = ClienteAndroid.getContext();
        final Intent intent = new Intent(context, SubastasTarjetasActivity.class);
        intent.putExtra("subasta", subasta);
        intent.putExtra("idTurno", idTurno);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, subasta.getId().intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String titulo;
        String texto;
        // A lotted auction gets the lots-assigned title and three lines: the assigned quantity,
        // the lot under a product or next-lot label, and the origin. An auction without lots gets
        // just the quoted description and a fixed confirmation text.
        if (!subasta.getEspecieLoteEnum().equals(EspecieLoteEnum.SIN_LOTES)) {
            titulo = String.format("%s \"%s\"", context.getResources().getString(R.string.operacion_subasta_lotes_asignados), subasta.getDescripcionSubasta());
            String cantidad = String.format("%s\n", cantidadAsignada);
            String lote = "";
            if (subasta.getEspecieLoteEnum() == EspecieLoteEnum.PRODUCTO) {
                lote = context.getResources().getString(R.string.tipo_subasta_producto);
            } else {
                lote = context.getResources().getString(R.string.estadosubasta_proximolote);
            }
            texto = cantidad;
            texto = texto + lote + ": " + numeroLote;
            texto = texto + "\n";
            texto = texto + context.getResources().getString(R.string.estadosubasta_procedencia) + ": " + procedencia;
        } else {
            titulo = String.format("\"%s\"", subasta.getDescripcionSubasta());
            texto = context.getResources().getString(R.string.estadosubasta_estado_confirmada_sin_lotes);
        }
        String textoTicket = titulo;
        crearNotificacion(context, subasta.getId(), titulo, texto, textoTicket, pendingIntent);
    }

    /**
     * Mostra unha notificación avisando que o usuario foi expulsado da subasta.
     */
    public static void notificarExpulsar(final Subasta subasta) {

        //Só se notifica se non hai filtro de lonxas ou a lonxa da subasta está seleccionada
        boolean isNotifiable = (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado == null) ||
                (SubastasTarjetasActivity.lonjasSeleccionadasFiltrado.contains(subasta.getDenominacionEdificio()));

        if (!isNotifiable) return;

        final Context context = ClienteAndroid.getContext();
        String titulo = String.format("%s \"%s\"", context.getResources().getString(R.string.operacion_subasta_expulsar_titulo), subasta.getDescripcionSubasta());
        // The detail string resource is formatted with two arguments, the auction description and
        // getLonjaCasaSubastas.
        String texto = context.getResources().getString(R.string.operacion_subasta_expulsar_detalle, subasta.getDescripcionSubasta(), subasta.getLonjaCasaSubastas());
        // The expulsion notice has no content intent, so tapping it only dismisses it through
        // auto-cancel.
        crearNotificacion(context, subasta.getId(), titulo, texto, titulo, null);
    }

    /**
     * Cancels the notification posted under the given int id. Callers pass the auction id's
     * intValue, which matches the id used when posting.
     */
    public static void borrar(int notificationId) {
        Context context = ClienteAndroid.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Removes every notification this app has posted, whichever auction it belongs to.
     */
    public static void borrarTodas() {
        Context context = ClienteAndroid.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
