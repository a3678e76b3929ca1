package gal.xunta.siscom.comandroid.activities.subastasbuscadas;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.SubastaThread;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the auctions matching the search passed in the intent extras, grouped by session. It also
 * makes sure enrolled auctions have an MQTT thread and a subscription for their session.
 */
public class SubastasBuscadasActivity extends ActividadConMenu {
	
	private final String PRESENCIAL = "0";
	private final String NO_PRESENCIAL = "1";

	private Context context = this;
	private TableLayout subastasBuscadasTabla = null;
	private TextView subastasLonxaVacio = null;
	private List<Subasta> subastas;
	private Intent peticion = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Habilitamos el boton de inicio de la action bar
		getActionBar().setHomeButtonEnabled(true);
		//Ponemos el logo de la izquierda de la action bar como el de volver atras
		getActionBar().setLogo(R.drawable.arrow_back);
		setTitle(R.string.subastasbuscadas_titulo);
		
		setContentView(R.layout.activity_subastasbuscadas);

		subastasBuscadasTabla = findViewById(R.id.subastasBuscadasTabla);
		subastasLonxaVacio = findViewById(R.id.historicoSubastasVacio);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		//Bloqueo del menu lateral (cerrado)
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				
		//Ocultamos todo lo que no necesitemos por defecto
		ViewUtils.ocultar(subastasLonxaVacio);
		ViewUtils.ocultar(subastasBuscadasTabla);
		// The search runs again on every onStart, so the table is rebuilt each time the activity
		// becomes visible.
		peticion = getIntent();

		//Se necesita un segundo plano para realizar la peticion
		new ObtenerSubastasAsyncTask().execute();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} 
		return true;
	}
	
	private class ObtenerSubastasAsyncTask extends AsyncTask<Void, Object, Void> {

		/**
		 * Realiza una tarea en un hilo en segundo plano.
		 * <p/>
		 * <p>This method is invoked on the background thread immediately after {@link #onPreExecute()}
		 * finishes executing.  The specified parameters are the parameters passed to {@link #execute}
		 * by the caller of this task.
		 * <p/>
		 * <p>This will normally run on a background thread. But to better
		 * support testing frameworks, it is recommended that this also tolerates
		 * direct execution on the foreground thread, as part of the {@link #execute} call.</p>
		 * <p/>
		 * <p>This method can call {@link #publishProgress} to publish updates
		 * on the UI thread.</p>
		 *
		 * @param params The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected Void doInBackground(Void... params) {

			String especie = peticion.getStringExtra("especie");
			String arteCaptura = peticion.getStringExtra("arteCaptura");
			String codigoEdificio = peticion.getStringExtra("codigoEdificio");

			ConsultaSubasta busqueda = new ConsultaSubasta();

			busqueda.setUsuario(usuario);
			busqueda.setContrasena(ClienteAndroid.getTokenAutenticacion());
			busqueda.setCodigoEdificio(codigoEdificio);
			busqueda.setEspecie(especie);
			busqueda.setArteCaptura(arteCaptura);

			SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(busqueda);

			if(subastasInfo==null){
				// Once the task is cancelled, nothing is published, so both the table and the
				// empty message stay hidden.
				cancel(true);
			} else {
				List<Sesion> sesiones = subastasInfo.getSesiones();
				List<Subasta> subastas = subastasInfo.getSubastas();

				//Creamos el hilo de cada subasta inscrita que aun no lo tenga
				for (Subasta subasta : subastas) {
					Boolean inscrito = subasta.getInscrito();
					if(inscrito) {
						SubastaThread subastaThread = MQTTSubastaPool.obtener(subasta.getId());
						if (subastaThread == null) {
							// This step runs here, not on the UI thread, because
							// crearSubastaThread makes a blocking detalleSubasta call.
							crearSubastaThread(this, subasta);
						}
					}
				}
				// onProgressUpdate reads the values by position: auctions first, sessions second.
				publishProgress(subastas, sesiones);
			}

			return null;
		}

		/**
		 * Runs on the UI thread after {@link #publishProgress} is invoked.
		 * The specified values are the values passed to {@link #publishProgress}.
		 *
		 * @param values The values indicating progress.
		 * @see #publishProgress
		 * @see #doInBackground
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			// The field is kept because abrirDetallesDeSesion filters it when a row is clicked.
			subastas = (List<Subasta>) values[0];
			List<Sesion> sesiones = (List<Sesion>) values[1];

			if (subastas.size() > 0) {

				//Vaciamos la tabla de sesiones antes de nada
				if (subastasBuscadasTabla.getChildCount() > 1)
					subastasBuscadasTabla.removeViews(1, subastasBuscadasTabla.getChildCount() - 1);

				for (Subasta subasta : subastas) {
					Boolean inscrito = subasta.getInscrito();
					if(inscrito) {
						SubastaThread subastaThread = MQTTSubastaPool.obtener(subasta.getId());
						if (subastaThread != null) {
							// Auctions that already had a thread get their turns reordered with
							// the fresh list from this search.
							subastaThread.reordenarTurnos(subasta.getTurnosSubasta());
						}
					}
				}

				//Vamos recorriendo y pintando la lista de sesiones
				for (Sesion sesion : sesiones) {
					anadirSesionATabla(sesion);
				}
				ViewUtils.mostrar(subastasBuscadasTabla);
			} else {
				// When the list is empty, no session rows are drawn, whatever the sessions list
				// holds.
				ViewUtils.mostrar(subastasLonxaVacio);
			}
		}
	}
	
	private void crearSubastaThread(
			ObtenerSubastasAsyncTask obtenerSubastasAsyncTask, Subasta subasta) {
		try {
			List<TurnoSubasta> turnosSubasta = ClienteAndroid
					.getServicio().detalleSubasta(
							ClienteAndroid.getUsuario(),
							ClienteAndroid.getTokenAutenticacion(), subasta.getId());
			if (turnosSubasta == null) {
				// Cancelling here also stops the later publishProgress call, because AsyncTask
				// ignores progress once the task is cancelled.
				obtenerSubastasAsyncTask.cancel(true);
			} else {
				//Si no existe el thread, lo creamos.
				MQTTSubastaPool.crearThreadSubasta(subasta,
						turnosSubasta);
				
				Boolean brokerLocal = false;
				// The local broker is used only when the user's building matches the auction's
				// building, and both are non-null.
				if(ClienteAndroid.getEdificioId() != null && subasta.getCodigoEdificio() != null && ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio())) {
					brokerLocal = true;
				}
				
				
				// A session is subscribed only once, since its client is pooled after subscribing.
				// For example, idSesion "42" gives topic "s42".
				if(MQTTSesionPool.obtener(subasta.getIdSesion()) == null) {
					String sesionTopicId = "s"+subasta.getIdSesion();
					
					//Si la sesion no tenia cliente, nos suscribimos a su tema
					if(brokerLocal) {
						ClienteAndroid.getBrokerMqtt()
							.getClienteMQTTGenericoLocal()
							.suscribeTema(sesionTopicId);
												
	        			MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt()
	        					.getClienteMQTTGenericoLocal());
					}
					else {
						ClienteAndroid.getBrokerMqtt()
							.getClienteMQTTGenericoRemoto()
							.suscribeTema(sesionTopicId);

	        			MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt()
	        					.getClienteMQTTGenericoRemoto());
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, and the loop continues with the next auction.
			e.printStackTrace();
		}
	}
	
	private void anadirSesionATabla(final Sesion sesion) {
		
		//Comprobamos si el usuario esta inscrito a alguna de las sesiones
		Boolean inscrito = sesion.getInscrito();
		
		int colorFranja;
		
		//Estado 1: en curso; estado 0: no iniciada
		if (sesion.getEstado().equals(Integer.valueOf(1))) {
			colorFranja = getResources().getColor(R.color.subasta_encurso);
		} else if (sesion.getEstado().equals(Integer.valueOf(0))) {
			colorFranja = getResources().getColor(R.color.subasta_noiniciada);
		} else {
			// Any other state value is drawn with the finished colour.
			colorFranja = getResources().getColor(R.color.subasta_terminada);
		}
				
		TableRow row = (TableRow) getLayoutInflater().inflate(
				R.layout.columna_subastaslonxa_2, null);
		// Views are found by index, so the row layout must keep this order: colour stripe at 0,
		// logo-and-time layout at 1, name at 2.
		View lateralColorSesionSubasta = row.getChildAt(0);
		LinearLayout layoutHoraYLogo = (LinearLayout) row.getChildAt(1);
		ImageView logo = (ImageView) layoutHoraYLogo.getChildAt(0);
		TextView horaSesionSubasta = (TextView) layoutHoraYLogo.getChildAt(1);
		TextView nombreLonjaSesionSubasta = (TextView) row.getChildAt(2);
				
		lateralColorSesionSubasta.setBackgroundColor(colorFranja);
		
		if (!inscrito) {
			ViewUtils.ocultar(logo);
		}
		
		horaSesionSubasta.setTextColor(colorFranja);
		horaSesionSubasta.setText(sesion.getHora() + " " + sesion.getNombre());
		nombreLonjaSesionSubasta.setTextColor(colorFranja);
		nombreLonjaSesionSubasta.setText(sesion.getLonjaCasaSubastas());

		subastasBuscadasTabla.addView(row);
		
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				abrirDetallesDeSesion(sesion);
			}
		});
	}

	private void abrirDetallesDeSesion(Sesion sesion){
		
		//Obtenemos la lista de las subastas que corresponden a la sesion
		List<Subasta> subastasSesion = new ArrayList<Subasta>();
		for (Subasta subasta : subastas) {
			// idSesion is compared as text against the session id's toString().
			if (subasta.getIdSesion().equals(sesion.getId().toString())) {
				subastasSesion.add(subasta);
			}
		}
		
		//Creamos la lista de subastas serializable		
		SubastasSesionSerializable subastasSesionSerializable = new SubastasSesionSerializable(subastasSesion);
		
		Intent detalleSesionActivity = new Intent(context, DetalleSesionActivity.class);
		
		detalleSesionActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		detalleSesionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		detalleSesionActivity.putExtra("sesion", sesion);
		// The list travels wrapped in one extra. Each Subasta must also be serializable for the
		// intent to be written.
		detalleSesionActivity.putExtra("subastasDeSesion", subastasSesionSerializable);
		
		startActivity(detalleSesionActivity);
	}
	
}
