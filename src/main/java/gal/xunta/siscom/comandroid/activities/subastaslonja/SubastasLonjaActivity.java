package gal.xunta.siscom.comandroid.activities.subastaslonja;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSesionPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.util.LogMQTT;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists auction sessions in two tables: those of the current building (presencial) and those of
 * other buildings. The data reloads on every onStart and on each pull-to-refresh.
 */
public class SubastasLonjaActivity extends ActividadConMenu {
	// Referencias a las vistas de la pantalla
	private TextView subastasLonxaTitulo = null, subastasLonxaNomeLonxa = null, subastasLonxaTituloNoPresenciales = null, subastasLonxaVacio = null, subastasOtrasLonjasVacio = null;
	private TableLayout subastasPresencialesTabla = null, subastasNoPresencialesTabla = null;
	private List<Subasta> subastas;
	private Context context = this;
	private SwipeRefreshLayout pullToRefreshLayout;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subastaslonxa);
		
		// Obtenemos las referencias a la vista de las varias partes que queremos leer o manipular
		subastasLonxaTitulo = findViewById(R.id.historicoSubastasTitulo);
		subastasLonxaNomeLonxa = findViewById(R.id.subastasLonxaNomeLonxa);
		subastasPresencialesTabla = findViewById(R.id.subastasLonxaTabla);
		subastasLonxaTituloNoPresenciales = findViewById(R.id.subastasLonxaTituloNoPresenciales);
		subastasNoPresencialesTabla = findViewById(R.id.subastasLonxaTablaNoPresenciales);
		subastasLonxaVacio = findViewById(R.id.historicoSubastasVacio);
		subastasOtrasLonjasVacio = findViewById(R.id.subastasOtrasLonjasVacio);
		
		// Al hacer gesto de refresh en esta pantalla, volvemos a cargar la información de las subastas
		pullToRefreshLayout = findViewById(R.id.pullToRefreshLayout);
		pullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Each gesture starts a new task. Every run clears and rebuilds both tables, so
				// repeated refreshes do not duplicate rows.
				new ObtenerSubastasAsyncTask().execute();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		ocultarSecciones();
		
		// Ahora que está todo limpio y oculto, ejecutamos el asynctask de actualización de los datos, y los pintará en la UI
		new ObtenerSubastasAsyncTask().execute();
	}
	
	private void ocultarSecciones() {
		// Limpiamos las vistas, y ocultamos las secciones donde no queremos que se muestre nada
		ViewUtils.ocultar(subastasLonxaVacio);
		ViewUtils.ocultar(subastasOtrasLonjasVacio);
		// Everything starts hidden. The task then shows only the sections that match the mode and
		// the data, so nothing from a previous visit stays visible.
		ViewUtils.ocultar((View) subastasLonxaTitulo.getParent());
		ViewUtils.ocultar(subastasLonxaTitulo);
		ViewUtils.ocultar(subastasLonxaNomeLonxa);
		ViewUtils.ocultar(subastasPresencialesTabla);
		ViewUtils.ocultar((View) subastasLonxaTituloNoPresenciales.getParent());
		ViewUtils.ocultar(subastasNoPresencialesTabla);
	}
	
	private class ObtenerSubastasAsyncTask extends AsyncTask<Void, Object, Void> {		
		@Override
		protected Void doInBackground(Void... params) {					
			// Obtenemos las subastas
			ConsultaSubasta consultaSubasta = new ConsultaSubasta();
			consultaSubasta.setUsuario(usuario);
			consultaSubasta.setContrasena(ClienteAndroid.getTokenAutenticacion());
			
			// Runs on the background thread because it is a network call. The UI is touched only
			// later, in onProgressUpdate.
			SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(consultaSubasta);
			// Sin datos la sesión ha caducado: onSesionCaducada ya lleva al splash y no hay nada que pintar
			if (subastasInfo == null) {
				cancel(true);
				return null;
			}
			subastas = subastasInfo.getSubastas();
		
			SubastasLonjaCVO subastaLonjaCvo = new SubastasLonjaCVO(ClienteAndroid.getEdificioId(), subastas);
			
			// Suscribimos a todos los hilos MQTT correspondientes para las subastas de las que el usuario está inscrito
			for(Subasta subasta : subastaLonjaCvo.getSubastasNoPresenciales()) {
				// Only auctions the user is enrolled in get an MQTT thread. The pool lookup keeps
				// a rerun of this task from subscribing the same auction twice.
				if (subasta.getInscrito())
					if (MQTTSubastaPool.obtener(subasta.getId()) == null) // Esta subasta todavía no fue suscrita en el pool MQTT, la añadimos
						crearSubastaThread(subasta);
			}
			
			for(Subasta subasta : subastaLonjaCvo.getSubastasPresenciales()) {
				if (subasta.getInscrito())
					if (MQTTSubastaPool.obtener(subasta.getId()) == null) // Esta subasta todavía no fue suscrita en el pool MQTT, la añadimos
						crearSubastaThread(subasta);
			}			
			
			// Ahora toca pintar en la UI
			publishProgress(subastaLonjaCvo, subastasInfo);
			
			// En este caso no necesitamos devolver nada más allá de la notificación A LA UI
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			String nomeLonxa = ClienteAndroid.getEdificioNombre();			
			SubastasLonjaCVO subastasCvo = (SubastasLonjaCVO) values[0];
			List<Subasta> subastasPresenciales = subastasCvo.getSubastasPresenciales();
			List<Subasta> subastasNoPresenciales = subastasCvo.getSubastasNoPresenciales();
			List<Subasta> todasSubastas = new ArrayList<Subasta>(subastasPresenciales);
			todasSubastas.addAll(subastasNoPresenciales);
			SubastasInfo subastasInfo = (SubastasInfo) values[1];
			
			// Antes de añadir, hay que eliminar los contenidos previos, si los hubiese (se conserva la primera fila)
			if (subastasPresencialesTabla.getChildCount() > 1)
				subastasPresencialesTabla.removeViews(1, subastasPresencialesTabla.getChildCount() - 1);
			if (subastasNoPresencialesTabla.getChildCount() > 1)
				subastasNoPresencialesTabla.removeViews(1, subastasNoPresencialesTabla.getChildCount() - 1);			
			
			// Creamos las tablas de subastas presenciales y no presenciales
			List<Sesion>[] sesiones = clasificarSesiones(subastasInfo.getSesiones());
			List<Sesion> sesionesPresenciales = sesiones[0];
			List<Sesion> sesionesNoPresenciales = sesiones[1];
				
			if (sesionesPresenciales.size() > 0) { // se mostrará tabla presencial
				subastasLonxaNomeLonxa.setText(getResources().getString(R.string.subastaslonxa_titulo) + " " + nomeLonxa);
				
				for (Sesion sesion : sesionesPresenciales) // Creamos en la tabla fila
					anadirSesionATabla(sesion);				
			}
			
			if (sesionesNoPresenciales.size() > 0) { // se mostrará tabla no presencial
				for (Sesion sesion : sesionesNoPresenciales) // Creamos en la tabla fila
					anadirSesionATablaNoPresenciales(sesion);
			}
			
			
			// Reordenamos las subastas en el pool MQTT
			MQTTSubastaPool.reordenarSubastas(todasSubastas);			
			
			// Como en onStart, ocultamos lo que mostró una carga anterior (un refresco) antes de mostrar lo de esta
			ocultarSecciones();
			
			// In presencial mode both tables can appear, and one shared empty message is shown
			// only when both are empty. Otherwise only the non-presencial table is used, with its
			// own empty message.
			if (ClienteAndroid.getPresencial()) {
				// No hay sesiones presenciales en esta lonja ni no presenciales tampoco
				if ((sesionesPresenciales.size() == 0) && (sesionesNoPresenciales.size() == 0)) {
					ViewUtils.mostrar((View) subastasLonxaTitulo.getParent());
					ViewUtils.mostrar(subastasLonxaVacio);
				}

				// Hay presenciales, vamos a mostrarlas
				if (sesionesPresenciales.size() > 0) {	
					ViewUtils.mostrar((View) subastasLonxaTitulo.getParent());
					ViewUtils.mostrar(subastasLonxaNomeLonxa);
					ViewUtils.mostrar(subastasPresencialesTabla);
				}

				// Hay no presenciales, vamos a mostrarlas
				if (sesionesNoPresenciales.size() > 0) {
					ViewUtils.mostrar((View) subastasLonxaTituloNoPresenciales.getParent());
					ViewUtils.mostrar(subastasNoPresencialesTabla);
				}

			} 
			else {
				// This title text is set only in this branch, so presencial mode keeps whatever
				// the layout provides.
				subastasLonxaTituloNoPresenciales.setText(getResources().getString(R.string.subastaslonxa_titulo_no_presenciales));
				
				// No hay no presenciales en esta lonja
				if (sesionesNoPresenciales.size() == 0) {	
					ViewUtils.mostrar((View) subastasLonxaTituloNoPresenciales.getParent());
					ViewUtils.mostrar(subastasLonxaTituloNoPresenciales);
					ViewUtils.mostrar(subastasOtrasLonjasVacio);
				}
				

				// Hay no presenciales, vamos a mostrarlas
				else {	
					ViewUtils.mostrar((View) subastasLonxaTituloNoPresenciales.getParent());
					ViewUtils.mostrar(subastasLonxaTituloNoPresenciales);
					ViewUtils.mostrar(subastasNoPresencialesTabla);
				}

			}
			
			// Stops the refresh spinner. This is harmless on the first load from onStart, when no
			// refresh gesture started it.
			pullToRefreshLayout.setRefreshing(false);			
		}
	}
	
	// Separa las sesiones de la lonja actual (posición 0) de las del resto de lonjas (posición 1)
	private List<Sesion>[] clasificarSesiones(List<Sesion> sesiones) {		
		// There are two passes so that every entry whose id belongs to a session of this building
		// is classed as presencial, even if another entry with that id carries a different lonja.
		// If the building id is null, equals is false and every session goes to index 1.
		Set<String> idSesionesPropias = new HashSet<String>();
		List<Sesion> sesionesPresenciales = new ArrayList<Sesion>();
		List<Sesion> sesionesNoPresenciales = new ArrayList<Sesion>();
		
		// Construímos la lista de las IDs de las sesiones propias
		for (Sesion sesion : sesiones) {
			if (sesion.getLonjaId().toString().equals(ClienteAndroid.getEdificioId()))
				idSesionesPropias.add(sesion.getId().toString());
		}

		// Ya con la lista de IDs de las sesiones propias, podemos clasificar sin miedo
		for (Sesion sesion : sesiones) {
			if (idSesionesPropias.contains(sesion.getId().toString())) {
				sesionesPresenciales.add(sesion);
			}
			else
				sesionesNoPresenciales.add(sesion);
		}
		
		// The generic array is unchecked. Callers rely on index 0 for own sessions and index 1 for
		// the rest.
		return new List[] { sesionesPresenciales, sesionesNoPresenciales };
	}
	
	/**
	 * Called from the background thread. Exceptions are logged and swallowed so that one failing
	 * auction does not stop the loops over the others.
	 */
	private void crearSubastaThread(Subasta subasta) {
		try {
			// Una vez obtenida la información de la subasta, se crea su thread en el pool MQTT
			MQTTSubastaPool.crearThreadSubasta(subasta, ClienteAndroid.getServicio().detalleSubasta(ClienteAndroid.getUsuario(), ClienteAndroid.getTokenAutenticacion(), subasta.getId()));
			// If either building code is null, the auction counts as non-local and uses the remote
			// client.
			Boolean isLocal = false;
			
			if (ClienteAndroid.getEdificioId() != null && subasta.getCodigoEdificio() != null)
				if (ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio()))
					isLocal = true;
			
			// Several auctions share one session, so the topic "s"+idSesion is subscribed only
			// once, by whichever auction reaches it first.
			if (MQTTSesionPool.obtener(subasta.getIdSesion()) == null) {
				// La sesión todavía no fue suscrita, también la añadimos a su pool
				String tema = "s" + subasta.getIdSesion();
				
				if (isLocal) {
					ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal().suscribeTema(tema);
					MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoLocal());					
				} else {
					ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto().suscribeTema(tema);
					MQTTSesionPool.anadirCliente(subasta.getIdSesion(), ClienteAndroid.getBrokerMqtt().getClienteMQTTGenericoRemoto());					
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			LogMQTT.escribir(this, "Error de conexión");
		}
	}
	
	private void anadirSesionATabla(final Sesion sesion) {
		// State 1 means in progress and 0 means not started. Any other value gets the finished
		// colour.
		Integer EN_CURSO = 1;
		Integer NO_INICIADA = 0;
		
		Boolean inscrito = sesion.getInscrito();
		int fondo;
		
		// Adaptamos el color de la sesión dependiendo de su estado
		if (sesion.getEstado().equals(EN_CURSO))
			fondo = getResources().getColor(R.color.subasta_encurso);
		else if (sesion.getEstado().equals(NO_INICIADA))
			fondo = getResources().getColor(R.color.subasta_noiniciada);
		else			
			fondo = getResources().getColor(R.color.subasta_terminada);
		
		// Inflamos la vista a partir del layout correspondiente
		TableRow nuevaColumna = (TableRow) getLayoutInflater().inflate(R.layout.columna_subastaslonxa_1, null);
		// The children are read by position: the colour strip at index 0, then a LinearLayout with
		// the enrolled icon at index 0 and the name at index 1. The row layout must keep this
		// order.
		View colorFondo = nuevaColumna.getChildAt(0);
		LinearLayout subcolumna = (LinearLayout) nuevaColumna.getChildAt(1);
		ImageView iconoInscrito = (ImageView) subcolumna.getChildAt(0);
		TextView nombreSesion = (TextView) subcolumna.getChildAt(1);
		
		// Cambiamos los colores de la vista según el estado de la sesión
		colorFondo.setBackgroundColor(fondo);
		
		// Ocultamos el icono si el usuario no está inscrito
		if (!(inscrito))
			ViewUtils.ocultar(iconoInscrito);
		
		// The name uses the same colour as the strip, so the state is visible in the text as well.
		nombreSesion.setTextColor(fondo);
		nombreSesion.setText(sesion.getHora() + " " + sesion.getNombre());
		
		subastasPresencialesTabla.addView(nuevaColumna);
		
		// Al hacer clic en una fila de sesión, entra en sus detalles
		nuevaColumna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	abrirDetallesDeSesion(sesion);
            }
		});
	}
		
	/**
	 * Same as anadirSesionATabla, but it uses the second row layout, which adds the lonja name at
	 * child index 2.
	 */
	private void anadirSesionATablaNoPresenciales(final Sesion sesion) {
		Integer EN_CURSO = 1;
		Integer NO_INICIADA = 0;
		
		Boolean inscrito = sesion.getInscrito();
		int fondo;
		
		if (sesion.getEstado().equals(EN_CURSO))
			fondo = getResources().getColor(R.color.subasta_encurso);
		else if (sesion.getEstado().equals(NO_INICIADA))
			fondo = getResources().getColor(R.color.subasta_noiniciada);
		else			
			fondo = getResources().getColor(R.color.subasta_terminada);
		
		// Inflamos la vista a partir del layout correspondiente
		TableRow nuevaColumna = (TableRow) getLayoutInflater().inflate(R.layout.columna_subastaslonxa_2, null);
		View colorFondo = nuevaColumna.getChildAt(0);
		LinearLayout subcolumna = (LinearLayout) nuevaColumna.getChildAt(1);
		ImageView iconoInscrito = (ImageView) subcolumna.getChildAt(0);
		TextView nombreSesion = (TextView) subcolumna.getChildAt(1);	
		TextView nombreLonja = (TextView) nuevaColumna.getChildAt(2);
		
		colorFondo.setBackgroundColor(fondo);
		
		if (!(inscrito))
			ViewUtils.ocultar(iconoInscrito);
		
		nombreSesion.setTextColor(fondo);
		nombreSesion.setText(sesion.getHora() + " " + sesion.getNombre());
		
		nombreLonja.setTextColor(fondo);
		nombreLonja.setText(sesion.getLonjaCasaSubastas());
		
		subastasNoPresencialesTabla.addView(nuevaColumna);
		
		nuevaColumna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	abrirDetallesDeSesion(sesion);
            }
		});
	}
	
	private void abrirDetallesDeSesion(Sesion sesion) {
		// Llamamos a la nueva actividad
		Intent activityDetalleSesion = new Intent(context, DetalleSesionActivity.class);
		activityDetalleSesion.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);									
		activityDetalleSesion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The session travels under the key "sesion", and the reading side must use the same key.
		activityDetalleSesion.putExtra("sesion", sesion);
		startActivity(activityDetalleSesion);
	}
}
