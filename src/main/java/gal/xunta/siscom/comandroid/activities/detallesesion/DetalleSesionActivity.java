/*
 * Shows the auctions of the session passed in the launching intent under "sesion" as a coloured
 * table, and lets the user sign up to the session or cancel the sign-up. onStart and
 * pull-to-refresh run ObtenerSubastasAsyncTask, which fetches the session's auctions in the
 * background and then rebuilds the table and decides which of the two buttons to show. The sign-up
 * and cancel tasks send the last fetched list, subastasDeSesion, to the service. On success they
 * update the per-lonja counter map in ClienteAndroid and leave for another screen. Tapping a row
 * runs SubastaAbiertaAsyncTask, which checks the auction's turns and then opens its status or
 * detail screen.
 */
package gal.xunta.siscom.comandroid.activities.detallesesion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.detallesubasta.DetalleSubastaActivity;
import gal.xunta.siscom.comandroid.activities.detallesubasta.util.EspecieLoteToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.SubastaNotificaciones;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.TipoSubastaToString;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

public class DetalleSesionActivity extends ActividadConMenu {


	/**
	 * Compared with equals against subasta.getTipoSubasta() in SubastaAbiertaAsyncTask. An auction
	 * of type "0" also needs its building code to match ClienteAndroid.getEdificioId() before it
	 * can be opened.
	 */
	private final String PRESENCIAL = "0";
	private final String NO_PRESENCIAL = "1";
	
	
	
	//Contexto
	private Context context = this;
	
	
	//Elementos
	private SwipeRefreshLayout pullToRefreshLayout;
	
	
	//Sesiones
	private Sesion sesion = null;
	private static final Integer SESION_TERMINADA = 2;
	/**
	 * Set only in ObtenerSubastasAsyncTask.onPostExecute, so it stays null until a fetch succeeds.
	 * The sign-up and cancel tasks pass whatever list it holds at that moment.
	 */
	private List<Subasta> subastasDeSesion = null;
	private LinearLayout contenedorTablaSubastas;
	
	private TextView sinSubastas = null;
	private Button botonInscribirse = null;
	private Button botonDesuscribirse = null;
	
	//Inscrito
	private boolean inscribirseClicado;

	
	/**
	 * The session is read from the intent before setTitle uses its name, and setContentView must
	 * run before any findViewById. Each click handler disables its button and shows an in-progress
	 * label before starting its task, so a second tap cannot launch a parallel request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.arrow_back);
		//Obtenemos la sesión
		sesion = (Sesion) getIntent().getSerializableExtra("sesion");
		//Ajustamos la barra superior
		if(sesion != null){
			setTitle(sesion.getNombre());
		}
		//Inciamos la vista
		setContentView(R.layout.activity_detallesesion);
		
	
		
		sinSubastas = findViewById(R.id.sinSubastas);
		botonInscribirse = findViewById(R.id.detalleSubastaBotonInscribirse);
		botonDesuscribirse = findViewById(R.id.detalleSubastaBotonDesuscribirse);
		contenedorTablaSubastas = findViewById(R.id.contenedorTablaSubastas);
		pullToRefreshLayout = this.findViewById(R.id.pullToRefreshLayout);
		
		
		botonInscribirse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				botonInscribirse.setEnabled(false);
				botonInscribirse.setText(R.string.detallesubasta_boton_inscribirse_inscribiendo);
				new InscribirseSesionAsyncTask().execute();
			}
		});
		botonDesuscribirse.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				botonDesuscribirse.setEnabled(false);
				botonDesuscribirse.setText(R.string.detallesubasta_boton_anular_anulando);
				new AnularInscripcionSubastasAsyncTask().execute();
			}
		});

	    pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
				new ObtenerSubastasAsyncTask().execute();
	        }
	    });
	    // Reset on every creation, so only a sign-up made in this instance counts as signed up.
	    inscribirseClicado = false;
	}


	/**
	 * Runs on every start, so coming back from another screen reloads the list. The drawer
	 * inherited from ActividadConMenu is kept closed on this screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		new ObtenerSubastasAsyncTask().execute();
		
	}

	/**
	 * Returns true for any item, so items other than home are consumed without any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
	
	/**
	 * Añade una subasta a la tabla de vista. Establece el color en función del eStado; couto el texto e registra o hanler onClick.
	 * @param subasta subasta a anadir
	 * @param tablaSubastas tabla onde se incluirá a subasta.
	 */
	private void anadirSubastaATabla(final Subasta subasta, TableLayout tablaSubastas) {
		// State 1 gets the in-progress colour and 0 the not-started colour. Any other state code
		// falls through to the finished colour.
		Integer estadoEnCurso = 1;
		Integer estadoNoIniciada = 0;
		
		Integer estado = subasta.getEstado();
		int color;
		if (estado.equals(estadoEnCurso)) {
			color = getResources().getColor(R.color.subasta_encurso);
		} else if (estado.equals(estadoNoIniciada)) {
			color = getResources().getColor(R.color.subasta_noiniciada);
		} else {
			color = getResources().getColor(R.color.subasta_terminada);
		}

		// Inflated with no parent. The row only joins the table through addView below.
		TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.columna_subastadetallesesion, null);
		TextView nombre = row.findViewById(R.id.nombreSubasta);
		TextView especieLote = row.findViewById(R.id.detalleSubastaEspecieLote);
		TextView tipo = row.findViewById(R.id.detalleSubastaTipo);

		nombre.setTextColor(color);
		// The row title is the time, a space, then the auction description, for example "08:30
		// Lote A".
		nombre.setText(subasta.getHora() + " " + subasta.getDescripcionSubasta());
		especieLote.setTextColor(color);
		especieLote.setText(EspecieLoteToString.toString(subasta.getEspecieLote()));
		tipo.setTextColor(color);
		tipo.setText(TipoSubastaToString.toString(subasta.getTipoSubasta()));
		tablaSubastas.addView(row);

		// The listener captures this row's final subasta, so each row opens its own auction.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SubastaAbiertaAsyncTask(subasta).execute();
				
			}
		});
	}
	
	public void recargarDetalleSesion(){
		new ObtenerSubastasAsyncTask().execute();
	}
	

	/**
	 * Tarea asíncrona de obtener las subastas de la sesión
	 *
	 */
	private class ObtenerSubastasAsyncTask extends AsyncTask<Void, Void, List<Subasta>> {

		/**
		 * The auth token goes into the contrasena field of the query, next to the user and the
		 * session id.
		 */
		@Override
		protected List<Subasta> doInBackground(Void... params) {
			try {
				ConsultaSubasta buscar =  new ConsultaSubasta();
				buscar.setUsuario(usuario);
				buscar.setContrasena(ClienteAndroid.getTokenAutenticacion());
				buscar.setSesionId(sesion.getId());
				
				// Views may only be touched on the UI thread. This turns the spinner on for
				// fetches started from onStart or recargarDetalleSesion, where no swipe has
				// started it.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (pullToRefreshLayout.isRefreshing() == false) {
							pullToRefreshLayout.setRefreshing(true);
			            }
					}
				});
				// A null result and a service exception both end in cancel, and onCancelled then
				// only stops the spinner.
				List<Subasta> subastas = ClienteAndroid.getServicio().obtenerSubastasDeSesion(buscar);
								
				if (subastas != null) {
					return subastas;
				}
				else {
					// After cancel, AsyncTask skips onPostExecute. The table and buttons then keep
					// their previous state, and onCancelled stops the refresh spinner.
					cancel(true);
				}
				
			} catch (CompradorServiceException e) {
				new Intent(context, SesionesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The message is published with a null intent, then the task is cancelled.
				ClienteAndroid.publicarMensaje((Activity)context, e.getMensaje(), null);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			pullToRefreshLayout.setRefreshing(false);
		}
		
		@Override
		protected void onPostExecute(List<Subasta> subastasDeSesionAux) {
			super.onPostExecute(subastasDeSesionAux);
			subastasDeSesion = subastasDeSesionAux;
			//Si nhas subastas na sesión
			if(subastasDeSesion.isEmpty()){
				//Non fai falta mostrar o títtlo porque non se amosa a táboa
				sinSubastas.setVisibility(View.VISIBLE);
				// Old rows are removed in both branches, so a refresh never stacks a second table.
				contenedorTablaSubastas.removeAllViews();
				
			}
			else{
				//Ocultamos o aviso
				sinSubastas.setVisibility(View.GONE);
				//Amosamos as subastas
			
				//Eliminamos as antixas se existen
				contenedorTablaSubastas.removeAllViews();
				
				//Obtenemos o layout do frame para incluir un layout de tabla
				TableLayout tablaSubastas = getLayoutInflater().inflate(R.layout.tabla_subastas, null).findViewById(R.id.tablaSubastas);
				
				// A new TableLayout is inflated on each refresh and filled row by row before it is
				// attached to the container.
				for(Subasta subasta : subastasDeSesion){
					anadirSubastaATabla(subasta, tablaSubastas);
				}
				
				//Establecemos a nova táboa no layout
				contenedorTablaSubastas.addView(tablaSubastas);
			}
			
			// Exactly one button is visible: cancel if the session says the user is signed up or a
			// sign-up succeeded here, otherwise sign-up. Re-enabling and resetting the text undoes
			// the in-progress label set by the click handlers.
			if (sesion.getInscrito() || inscribirseClicado) {
				botonInscribirse.setVisibility(View.GONE);
			} else {
				botonInscribirse.setEnabled(true);
				botonInscribirse.setText(R.string.detallesubasta_boton_inscribirse);
				botonInscribirse.setVisibility(View.VISIBLE);
			}
			if (sesion.getInscrito() || inscribirseClicado) {
				botonDesuscribirse.setEnabled(true);
				botonDesuscribirse.setText(R.string.detallesubasta_boton_anular);
				botonDesuscribirse.setVisibility(View.VISIBLE);
			} else {
				botonDesuscribirse.setVisibility(View.GONE);
			}
						
			pullToRefreshLayout.setRefreshing(false);
			
		}
	}
	
	private class AnularInscripcionSubastasAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Sends the session id together with the currently loaded auctions.
				boolean exito = ClienteAndroid.getServicio().eliminarInscripcion(usuario,
						ClienteAndroid.getTokenAutenticacion(), sesion.getId(), subastasDeSesion);

				// On success, the notifications of every auction in the list are removed by int
				// id. publishProgress then moves the map and navigation work onto the UI thread.
				if (exito) { // Si tal y como se suponía
					for (Subasta subasta : subastasDeSesion) {
				        SubastaNotificaciones.borrar(subasta.getId().intValue());
					}
					publishProgress();
				} else {
					cancel(true);
				}
			} catch (ConexionMqttException cme) {
				ClienteAndroid.publicarMensaje((Activity)context, getString(R.string.splash_sin_conexion), null);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			botonDesuscribirse.setEnabled(true);
			botonDesuscribirse.setText(R.string.detallesubasta_boton_anular);
		}
		

		/**
		 * Decrements this session's lonja count and removes the key when it reaches 0, so the map
		 * only holds lonjas with at least one sign-up. For example, 2 becomes 1 and the key stays,
		 * while 1 becomes 0 and the key is removed. The app then returns to SesionesActivity with
		 * CLEAR_TOP and closes this screen.
		 */
		@Override
		protected void onProgressUpdate(Void... params) {

			//RESTAMOS 1 EN LA LISTA DE MAPAS
			ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), ClienteAndroid.lonjasSesionesInscrito.get(sesion.getLonjaCasaSubastas()) - 1 );
			
			//SI NO HAY SUBSCRIPCIONES EN LA LONJA QUITAMOS EL VALOR DEL MAPA
			if(ClienteAndroid.lonjasSesionesInscrito.get(sesion.getLonjaCasaSubastas()) == 0){
				ClienteAndroid.lonjasSesionesInscrito.remove(sesion.getLonjaCasaSubastas());
				
			}
			
            
            Intent intent = new Intent(context, SesionesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			inscribirseClicado = false;
			finish();
		}
	}
	
	/**
	 * Tarea asíncrona de inscribirse a una sesión
	 *
	 */
	private class InscribirseSesionAsyncTask extends AsyncTask<Void, String, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The result reaches onProgressUpdate as a string: "" means success, and any other
				// text is an error to show. A false result cancels instead.
				boolean exito = ClienteAndroid.getServicio().inscricionSesion(usuario,
						ClienteAndroid.getTokenAutenticacion(), sesion,	subastasDeSesion);
				if (exito) { // Si tal y como se suponía
					publishProgress("");
				} else {
					cancel(true);
				}
			} catch (CompradorServiceException cse) {
				// Falló pero posiblemente nos ha dado información
				publishProgress(cse.getMensaje());
			} catch (ConexionMqttException cme) {
				publishProgress(getString(R.string.splash_sin_conexion));
			}
			
			
			return null;
		}
		
		/**
		 * Mensaxe out en pantalla
		 */
		@Override
		protected void onProgressUpdate(String... params) {
			String mensaxe = params[0];
			
			// An empty string is the success signal from doInBackground. Any other text is an
			// error message: it is shown as a toast and the button can be tapped again.
			if (!mensaxe.equals("")) {
				Toast.makeText(context, mensaxe, Toast.LENGTH_LONG).show();
				botonInscribirse.setEnabled(true);
				botonInscribirse.setText(R.string.detallesubasta_boton_inscribirse);
			} else {
			
				//AUMENTAR EN 1 EL VALOR DE NUESTRO MAPA
				if(ClienteAndroid.lonjasSesionesInscrito.containsKey(sesion.getLonjaCasaSubastas())){
					ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), ClienteAndroid.lonjasSesionesInscrito.get(sesion.getLonjaCasaSubastas()) + 1);
				} else {
					ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), 1);
				}
				
				// After success the app goes to SubastasTarjetasActivity. If
				// ClienteAndroid.finalizarActividadesPrevias is set, finishAffinity also closes
				// the activities below this one in the task; otherwise only this screen closes.
				Intent intent = new Intent(context, SubastasTarjetasActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				inscribirseClicado = true;
				if(ClienteAndroid.finalizarActividadesPrevias){
					finishAffinity();
				}
				else {
					finish();
				}

				
			}
		}
	}
	
	
	
	/**
	 * Tarea asíncrona de obtener os datos de unha subasta aberta e amosar o menú principal da subasta
	 *
	 */
	private class SubastaAbiertaAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private Subasta subasta;
		/**
		 * Starts true and turns false as soon as one turn is in a state other than 2. An empty
		 * turn list therefore counts as closed, while turns in states [2, 1] count as open.
		 */
		private Boolean cerrado = true;
		
		public SubastaAbiertaAsyncTask(Subasta subasta){
			this.subasta = subasta;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				List<TurnoSubasta> turno = ClienteAndroid.getServicio().detalleSubasta(usuario,
						ClienteAndroid.getTokenAutenticacion(), subasta.getId());

				final Integer estadoTerminado = 2;
				// A null turn list cancels without any override, so nothing is shown to the user.
				if (turno == null) {
					cancel(true);
				} else {
					for (TurnoSubasta t : turno) {
						if (!t.getEstado().equals(estadoTerminado)) {
							cerrado = false;
						}
					}
					publishProgress();
				}
			} catch (CompradorServiceException e) {
				// On a service error, the message is published with an intent to SesionesActivity.
				Intent intent = new Intent(context, SesionesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ClienteAndroid.publicarMensaje((Activity)context, e.getMensaje(), intent);
			} 
			return null;
		}

		@Override
        protected void onProgressUpdate(Void... params) {
        	if (cerrado) {
        		Toast.makeText(context, getResources().getString(R.string.estadosubasta_cerrada),
        				Toast.LENGTH_LONG).show();
        	} else {
	        	// Opening is allowed for type "1", or for type "0" when the auction's building
	        	// matches the device's building. Since && binds tighter than ||, the grouping is
	        	// (type "0" and same building) or type "1". Any other case shows the
	        	// not-authorised toast.
	        	if ((subasta.getTipoSubasta().equals(PRESENCIAL) && subasta.getCodigoEdificio().equals(ClienteAndroid.getEdificioId()) || subasta.getTipoSubasta().equals(NO_PRESENCIAL))) {
		    		// A user who is signed up, either per the auction flag or through a sign-up
		    		// made on this screen, goes to EstadoSubastaActivity. Anyone else goes to
		    		// DetalleSubastaActivity with the "volver" extra set to "SubastasLonja".
		    		if (subasta.getInscrito() || inscribirseClicado) { // Se estoy inscribíndome a unha sesión e me redirixe desde as sesiones, estoume inscribindo
			    		Intent intent = new Intent(context, EstadoSubastaActivity.class);
			    		intent.putExtra("subasta", subasta);
			    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			            startActivity(intent);
		    		} else {
		    			Intent intent = new Intent(context, DetalleSubastaActivity.class);
		    			intent.putExtra("subasta", subasta);
		    			intent.putExtra("volver", "SubastasLonja");
		    			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				        startActivity(intent);
		    		}
	    		} else {
	    			
	    			Toast.makeText(context, getResources().getString(R.string.subastaslonxa_no_autoriazado),
	        				Toast.LENGTH_LONG).show();
	    		} 
        	}
        }
	}
}
