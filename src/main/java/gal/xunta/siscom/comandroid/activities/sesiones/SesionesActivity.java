/*
 * Lists auction sessions in a table and keeps MQTT subscriptions for them. Each load runs a new
 * ObtenerSubastasAsyncTask, started by onStart, by pull-to-refresh or by recargarSesiones. In the
 * background the task fetches a SubastasInfo, creates a pooled thread for each enrolled auction
 * that has none, and subscribes topic "s" plus the session id through the local or remote generic
 * client. It registers that client in MQTTSesionPool, so later loads skip sessions that are
 * already pooled. onPostExecute rebuilds the rows, coloured by state, and a tap on a row opens
 * DetalleSesionActivity for that session.
 */
package gal.xunta.siscom.comandroid.activities.sesiones;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.util.LogMQTT;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

public class SesionesActivity extends ActividadConMenu {
    /**
     * Used as the source context of the Intent that opens the session detail.
     */
    private Context context = this;
    /**
     * Child 0 is a header row that survives each reload. Only the rows after it are removed and
     * rebuilt.
     */
    private TableLayout tblTabla = null;
    private TextView tvMensajeVacio = null;
    private SwipeRefreshLayout pullToRefreshLayout;

    // region Métodos sobreescritos

    /**
     * Al crear la actividad, configura la barra de acción, la tabla de sesiones y el refresco
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = this.getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setLogo(R.drawable.menu);

        setTitle(R.string.menu_subastas_lonxa);

        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_sesiones);

        tblTabla = findViewById(R.id.subastasRemotasTabla);
        tvMensajeVacio = findViewById(R.id.subastasRemnotasMensajeVacio);

        pullToRefreshLayout = findViewById(R.id.pullToRefreshLayout);
        // Builds a new task on each swipe, because an AsyncTask instance can be executed only
        // once.
        pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new ObtenerSubastasAsyncTask().execute();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Esconder listado
        ViewUtils.ocultar(tblTabla);
        // Both views stay hidden until onPostExecute decides whether to show the table or the
        // empty message. onStart runs each time the activity becomes visible again, so returning
        // from the detail screen reloads the list.
        ViewUtils.ocultar(tvMensajeVacio);

        // Llamada asincrona para obtener las sesiones
        new ObtenerSubastasAsyncTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sesiones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the side drawer, and any other menu item opens the auction
        // search dialog.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
            else drawerLayout.openDrawer(GravityCompat.START);
        } else {
            dialogoBuscarSubastas();
        }

        // Returning true marks every item as handled here.
        return true;
    }
    // endregion

    // region Metodos privados

    /**
     * Crea un Thread con la información de una subasta
     *
     * @param subasta          objeto Subasta
     */
    private void crearSubastaThread(ObtenerSubastasAsyncTask asyncTask, Subasta subasta) {
        // Runs on the background thread of the task that is passed in. A null turns result cancels
        // that task, so its onPostExecute does not run, but the caller's loop still finishes.
        try {
            // Obtiene los turnos de la subasta; si no hay respuesta se cancela la tarea
            List<TurnoSubasta> turnosSubasta = ClienteAndroid.getServicio()
                    .detalleSubasta(
                            ClienteAndroid.getUsuario(),
                            ClienteAndroid.getTokenAutenticacion(),
                            subasta.getId()
                    );
            if (turnosSubasta == null) {
                asyncTask.cancel(true);
            } else {
                MQTTSubastaPool.crearThreadSubasta(subasta, turnosSubasta);

                //Conexion y suscripcion al topic de la sesion
                boolean puestaLocal =
                        ClienteAndroid.getEdificioId() != null
                                && subasta.getCodigoEdificio() != null
                                && ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio());

                // Several auctions can share one session, so the topic is subscribed only for the
                // first of them. Later ones find the client already pooled.
                if (MQTTSesionPool.obtener(subasta.getIdSesion()) == null) {
                    // For example, session id "12" gives topic "s12".
                    String topic = "s" + subasta.getIdSesion();
                    // Sesion Local
                    if (puestaLocal) {
                        ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal().suscribeTema(topic);
                        MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal());
                    }
                    // Sesion Remota
                    else {
                        ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto().suscribeTema(topic);
                        MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogMQTT.escribir(this, "Error de conexión");
        }
    }

    private void anadirSesionATabla(final Sesion sesion) {
        // State 1 means in progress and 0 means not started. Any other value takes the finished
        // colour.
        Integer idEstadoEnCurso = 1;
        Integer idEstadoNoIniciada = 0;
        int color;
        Boolean inscrito = sesion.getInscrito();

        if(sesion.getEstado().equals(idEstadoEnCurso)) {
            color = getResources().getColor(R.color.subasta_encurso);
        } else if(sesion.getEstado().equals(idEstadoNoIniciada)) {
            color = getResources().getColor(R.color.subasta_noiniciada);
        } else {
            color = getResources().getColor(R.color.subasta_terminada);
        }

        // Fila
        TableRow fila = (TableRow) getLayoutInflater().inflate(R.layout.columna_subastaslonxa_2, null);

        // Columnas
        View columnaGris = fila.getChildAt(0);
        LinearLayout adicionalLayout = (LinearLayout) fila.getChildAt(1);
        ImageView adicionalCandado = (ImageView) adicionalLayout.getChildAt(0);
        TextView adicionalTexto = (TextView) adicionalLayout.getChildAt(1);
        TextView nombreSubasta = (TextView) fila.getChildAt(2);

        // Establecer color
        columnaGris.setBackgroundColor(color);

        // Unboxes the Boolean, and the lock icon stays visible only for sessions the user is
        // enrolled in.
        if (!inscrito) {
            ViewUtils.ocultar(adicionalCandado);
        }

        String textoAdicional;
        adicionalTexto.setTextColor(color);
        String valorDeCampoNombre = sesion.getNombre();
        // With an hour the text takes two lines, such as "10:00" then the name. With an empty hour
        // only the name is shown.
        if (!sesion.getHora().isEmpty()) {
            textoAdicional = String.format("%s\n%s", sesion.getHora(), valorDeCampoNombre);
        } else {
            textoAdicional = valorDeCampoNombre;
        }
        adicionalTexto.setText(textoAdicional);

        nombreSubasta.setTextColor(color);
        nombreSubasta.setText(sesion.getLonjaCasaSubastas());

        // Añadir al listado
        tblTabla.addView(fila);

        // Click en fila: ver detalle sesion
        fila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                irADetallesDeSesion(sesion);
            }
        });
    }

    private void irADetallesDeSesion(Sesion sesion) {
        // The session travels as an extra under the key "sesion", and NO_ANIMATION suppresses the
        // transition.
        Intent i = new Intent(context, DetalleSesionActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Parametros
        i.putExtra("sesion", sesion);
        // Llamada
        startActivity(i);
    }
    // endregion

    // region Métodos públicos

    /**
     * Recarga las sesiones
     */
    public void recargarSesiones() {
        // Llamada al hilo
        new ObtenerSubastasAsyncTask().execute();
    }
    // endregion

    // region Clases internas

    private class ObtenerSubastasAsyncTask extends AsyncTask<Void, Void, SubastasInfo> {
        @Override
        protected SubastasInfo doInBackground(Void... subastas) {
            ConsultaSubasta cs = new ConsultaSubasta();
            // The authentication token is sent in the password field of the query.
            cs.setUsuario(usuario);
            cs.setContrasena(ClienteAndroid.getTokenAutenticacion());
            // The refresh indicator may only be touched on the UI thread. The check leaves it
            // alone when a swipe has already switched it on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!pullToRefreshLayout.isRefreshing()) pullToRefreshLayout.setRefreshing(true);
                }
            });
            // Blocking network call. A null result cancels the task, so onPostExecute is skipped
            // and the table keeps its previous rows.
            SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(cs);

            if (subastasInfo == null) {
                cancel(true);
            } else {
                for (Subasta subasta : subastasInfo.getSubastas()) {
                    // Only enrolled auctions that have no pooled thread yet get one, so repeated
                    // reloads do not create duplicates.
                    if (subasta.getInscrito() && MQTTSubastaPool.obtener(subasta.getId()) == null) {
                        crearSubastaThread(this, subasta);
                    }
                }

                for (Sesion sesion : subastasInfo.getSesiones()) {
                    if (MQTTSesionPool.obtener(String.valueOf(sesion.getId())) == null) {
                        // La sesión es local si pertenece a la primera lonja registrada
                        boolean puestaLocal = (ClienteAndroid.getCasasSubastas().size() > 0
                                && ClienteAndroid.getCasasSubastas().get(0).getId().equals(sesion.getLonjaId()));

                        try {
                            //Conexion y suscripcion al topic de la sesion
                            String topic = "s" + sesion.getId();
                            // Sesion Local
                            if (puestaLocal) {
                                ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal().suscribeTema(topic);
                                MQTTSesionPool.anadirCliente(String.valueOf(sesion.getId()), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal());
                            }
                            // Sesion Remota
                            else {
                                ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto().suscribeTema(topic);
                                MQTTSesionPool.anadirCliente(String.valueOf(sesion.getId()), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto());
                            }

                            // Reads back the client just pooled for this session and records the
                            // session id as not enrolled in its inscripciones map.
                            MQTTSesionPool.obtener(String.valueOf(sesion.getId())).getInscripciones().put(sesion.getId(), false);
                        } catch (ConexionMqttException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return subastasInfo;
        }

        @Override
        protected void onPostExecute(SubastasInfo subastasInfo) {
            super.onPostExecute(subastasInfo);

            // Elimino todas las filas previas salvo la cabecera
            if (tblTabla.getChildCount() > 1) {
                tblTabla.removeViews(1, tblTabla.getChildCount() - 1);
            }

            // Reorders the pooled auction threads to match the order of the list just received.
            MQTTSubastaPool.reordenarSubastas(subastasInfo.getSubastas());

            // With no sessions the table is hidden and the empty message shown instead.
            if (subastasInfo.getSesiones().size() > 0) {
                // Añadir filas
                for (Sesion s : subastasInfo.getSesiones()) {
                    anadirSesionATabla(s);
                }

                ViewUtils.mostrar(tblTabla);
                ViewUtils.ocultar(tvMensajeVacio);
            } else {
                ViewUtils.ocultar(tblTabla);
                ViewUtils.mostrar(tvMensajeVacio);
            }
            // Stops the indicator that doInBackground started once the rows are in place.
            pullToRefreshLayout.setRefreshing(false);
        }
    }
    // endregion
}
