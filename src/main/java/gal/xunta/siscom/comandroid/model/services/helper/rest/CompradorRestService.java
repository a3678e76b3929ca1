/*
 * Sends GET requests to the buyer-side REST server and returns each response body as a string.
 * Each public method builds a URL from the base returned by ClienteAndroid.getServidorRest(), a
 * fixed path and a query string, and runs it through FirebasePerfHttpClient. Every request takes a
 * fresh HttpClient from getHttpClient, which also records it in the shared clients list; on
 * success the method removes it again. cerrarConexion shuts down every client still recorded, on a
 * background thread, and replaces the singleton. Apart from pingUrl, a status other than 200 or a
 * body not starting with "{" ends in ConexionRestException, and logged URLs have the contrasena
 * value masked.
 */
package gal.xunta.siscom.comandroid.model.services.helper.rest;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.util.http.HttpClientFactory;
import gal.xunta.siscom.comandroid.v2.entities.PujaPrevia;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 *
 * Clase que se conecta al servicio REST de Comprador
 *
 * */
public class CompradorRestService {
	public static String URL_SERVICIO_COMPRAS 			= "/servicioweb/comprador/compras";
	public static String URL_SERVICIO_COTIZACIONES 		= "/servicioweb/comprador/cotizaciones";
	public static String URL_SERVICIO_VENTAS 			= "/servicioweb/comprador/ventas";

	/**
	 * Read once per instance when it is constructed: the REST timeout from the database
	 * configuration if one is loaded, otherwise the PING_TIMEOUT property parsed with
	 * Integer.valueOf, which throws NumberFormatException if the property is missing or not
	 * numeric. Because cerrarConexion builds a new instance, the value is read again after each
	 * close. It is used as the connection timeout in milliseconds.
	 */
	private Integer TIMEOUT 							= ClienteAndroid.getConfiguracionBD() != null ? ClienteAndroid.getConfiguracionBD().getRestTimeout() : Integer.valueOf(ClienteAndroid.getConfiguracion().getProperty("configuracion.PING_TIMEOUT"));

	/**
	 * Paths relative to the server base; each request method appends one of them directly to
	 * ClienteAndroid.getServidorRest().
	 */
	private String URL_CONFIGURACION_APPS 				= "/servicioweb/comprador/apps";
	private String URL_AUTENTICACION 					= "/servicioweb/comprador/autenticacion";
	private String URL_OBTENER_LONJAS 					= "/servicioweb/comprador/lonjas";
	private String URL_OBTENER_EDIFICIOS				= "/servicioweb/comprador/edificios";
	private String URL_OBTENER_SUBASTAS		 			= "/servicioweb/comprador/subastas";
	private String URL_OBTENER_SUBASTAS_DE_SESION 		= "/servicioweb/comprador/subastassesion";
	private String URL_DETALLE_SUBASTA					= "/servicioweb/comprador/subasta";
	private String URL_INSCRICION_SUBASTA				= "/servicioweb/comprador/inscricionsubastas";
	private String URL_VER_PUJA_PREVIA					= "/servicioweb/comprador/pujaprevia";
	private String URL_ANHADIR_PUJA_PREVIA				= "/servicioweb/comprador/anadirpujaprevia";
	private String URL_ELIMINAR_PUJA_PREVIA				= "/servicioweb/comprador/eliminarpujaprevia";
    private String URL_ELIMINAR_INSCRIPCION             = "/servicioweb/comprador/eliminarinscripcion";
	private String URL_HISTORICO_SUBASTAS				= "/servicioweb/comprador/historicosubastas";
	private String URL_DETALLES_TURNO					= "/servicioweb/comprador/turno";
	private String URL_PUJAS_PREVIAS				    = "/servicioweb/comprador/pujasprevias";
	private String URL_CONFIGURACION                    = "/servicioweb/comprador/preferencias";
	private String URL_SUBASTAS_CON_TURNOS				= "/servicioweb/comprador/infosubastas";
	/**
	 * Single shared instance, created lazily by getServicio and replaced by cerrarConexion.
	 */
	private static CompradorRestService compradorRestService = null;

	/**
	 * Registry of clients whose requests have not yet completed successfully. A
	 * CopyOnWriteArrayList lets the shutdown thread in cerrarConexion iterate a snapshot while
	 * request methods keep adding and removing, without ConcurrentModificationException.
	 */
	private List<HttpClient> clients = new CopyOnWriteArrayList<>();


	/**
	 * Creates the instance on the first call and then returns the same object until cerrarConexion
	 * swaps in a new one.
	 */
	public static CompradorRestService getServicio() {
		if (compradorRestService == null)
			compradorRestService = new CompradorRestService();
		return compradorRestService;
	}

	private List<HttpClient> getClients() {
		return clients;
	}

	/**
	 * Each call builds a new client whose connection timeout is TIMEOUT and registers it so that
	 * cerrarConexion can shut it down. Callers are expected to pass it to removeHttpClient once
	 * their request succeeds.
	 */
	private HttpClient getHttpClient() {
		BasicHttpParams parametros = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parametros, TIMEOUT);
		HttpClient httpClient = HttpClientFactory.create(parametros);
		clients.add(httpClient);
		return httpClient;
	}

	/**
	 * Only drops the client from the registry; its connection manager is not shut down here.
	 */
	private void removeHttpClient(HttpClient httpClient) {
		clients.remove(httpClient);
	}

	/** Oculta el valor del parametro contrasena para no escribirlo en el log */
	private static String ocultarContrasena(String url) {
		// Group 1 captures "?contrasena=" or "&contrasena=", and the value up to the next "&" is
		// replaced. For example "lonjas?usuario=u1&contrasena=x%21y&pagina=2" becomes
		// "lonjas?usuario=u1&contrasena=***&pagina=2". Other parameters are left as they are.
		return url.replaceAll("([?&]contrasena=)[^&]*", "$1***");
	}

	public static void cerrarConexion() {
		// The list is captured before the singleton is replaced further down, so the thread still
		// reaches the old instance's clients after the swap.
		final List<HttpClient> clients = getServicio().getClients();
		// Shutting down connection managers can block on network I/O, so it runs on a separate
		// thread and the caller returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("CompradorRestService", "Cerrando " + clients.size() + " conexiones HTTP.");
				for (HttpClient client : clients) {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();

		// Later getServicio calls get a new instance with an empty client list and a freshly read
		// TIMEOUT; the old clients are left to the thread above.
		compradorRestService = new CompradorRestService();
	}


	/**
	 * The url is a full base address, not a path, and a trailing slash is added to it. Returns
	 * true only for status 200. An IOException from the request propagates unwrapped, unlike the
	 * other methods.
	 */
	public boolean pingUrl (String url) throws IOException {
		HttpClient httpClient = getHttpClient();
		Log.d("CompradorRestService", "Ping: " + url);
		HttpGet getRequest = new HttpGet(url + "/");
		HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
		int responseCode = response.getStatusLine().getStatusCode();
		// The body is read and discarded so that the connection is released before the client is
		// dropped from the registry.
		EntityUtils.consume(response.getEntity());
		removeHttpClient(httpClient);
		return responseCode == HttpStatus.SC_OK;
	}


	/**
	 * Recupera la configuracion de las Apps.
	 * */
	public String configuracion() throws ConexionRestException {
		// Needs no credentials: the URL is just the server base plus the apps path.
		HttpClient httpClient = getHttpClient();
		String respStr = "";

        try {
             String URL = ClienteAndroid.getServidorRest() + this.URL_CONFIGURACION_APPS;
             HttpGet getRequest = new HttpGet(URL);
             HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
             respStr = EntityUtils.toString(response.getEntity());

             // No password is in this URL, so it is logged without masking.
             Log.i("ClienteAndroid", "Petición: " + URL + "\nResposta" + respStr);

             // Thrown inside the try, so the catch below logs it and wraps it again; the caller
             // receives a ConexionRestException whose cause is this one.
             if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
            	 throw new ConexionRestException();

            // Reached only on success; after a failure the client stays registered until
            // cerrarConexion shuts it down.
            removeHttpClient(httpClient);
         } catch (Exception e) {
             Log.e("CompradorRestService","configuracion",e);
             throw new ConexionRestException(e);
         }

		 // On success the body starts with "{", so it is never the initial empty string.
		 return respStr;
	}

	/**
	 * Comprueba usuario y contraseña en el servicio REST y devuelve su respuesta
	 * */
	public String autenticacion(String usuario, String contrasenha) throws ConexionRestException {
		// Returns the server's raw body for the credential check. Rejection shows up as a non-200
		// status or a body not starting with "{", both turned into ConexionRestException.
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_AUTENTICACION;
			// URLEncoder applies form encoding in UTF-8, so "a b&c" becomes "a+b%26c". A null
			// usuario or contrasenha throws NullPointerException here, which the catch wraps in
			// ConexionRestException.
			URL += "?usuario=" + java.net.URLEncoder.encode(usuario, "UTF-8");
			URL += "&contrasena=" + java.net.URLEncoder.encode(contrasenha, "UTF-8");

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			// The password is masked in the log only; the request itself carries it in clear text.
			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene las lonjas */
	public String obtenerLonjas(String usuario, String contrasenha) throws ConexionRestException {
		// Same request shape as autenticacion, against the lonjas path.
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_OBTENER_LONJAS;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
			 	throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene los edificios */
	public String obtenerEdificios(String usuario, String contrasenha) throws ConexionRestException {
		// Same request shape as obtenerLonjas, against the edificios path.
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_OBTENER_EDIFICIOS;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
			 	throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene las subastas que cumplen la consulta */
	public String obtenerSubastas(ConsultaSubasta consultaSubasta) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_OBTENER_SUBASTAS;
			URL+="?usuario="+ java.net.URLEncoder.encode(consultaSubasta.getUsuario(), "UTF-8");
			// The password comes from the token held by the query's contrasena object rather than
			// from a plain string.
			URL+="&contrasena="+ java.net.URLEncoder.encode(consultaSubasta.getContrasena().getToken(), "UTF-8");
			// especie and arteCaptura are left out when null or empty, while origen below is left
			// out only when null, so an empty origen is still sent as "&origen=".
			if(consultaSubasta.getEspecie()!=null && !consultaSubasta.getEspecie().equals(""))
				URL+="&especie="+ java.net.URLEncoder.encode(consultaSubasta.getEspecie(), "UTF-8");
			if(consultaSubasta.getArteCaptura()!=null && !consultaSubasta.getArteCaptura().equals(""))
				URL+="&arteCaptura="+ java.net.URLEncoder.encode(consultaSubasta.getArteCaptura(), "UTF-8");

			if(consultaSubasta.getOrigen()!=null)
				URL+="&origen="+ java.net.URLEncoder.encode(consultaSubasta.getOrigen(), "UTF-8");
			// Numeric filters are appended through string concatenation without encoding. With
			// lonjaId 3 and pagina 1 the query continues "&lonjaId=3&pagina=1".
			if(consultaSubasta.getLonjaId()!=null)
				URL+="&lonjaId="+ consultaSubasta.getLonjaId();
			if(consultaSubasta.getCodigoEdificio()!=null)
				URL+="&codigoEdificio="+ consultaSubasta.getCodigoEdificio();
			if(consultaSubasta.getInscritas()!=null)
				URL+="&inscritas="+ consultaSubasta.getInscritas();
			if(consultaSubasta.getPagina()!=null)
				URL+="&pagina="+ consultaSubasta.getPagina();
			if(consultaSubasta.getContador()!=null)
				URL+="&contador="+ consultaSubasta.getContador();
            // The beacon UUID is sent under the parameter name uidIbeacon.
            if(consultaSubasta.getBeaconUUID()!=null)
                URL+="&uidIbeacon="+ consultaSubasta.getBeaconUUID();
			if(consultaSubasta.getSubastaId()!=null)
				URL+="&subastaId="+ consultaSubasta.getSubastaId();

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
			 	throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene las subastas de una sesion */
	public String obtenerSubastasDeSesion(ConsultaSubasta consultaSubasta) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_OBTENER_SUBASTAS_DE_SESION;
			URL+="?usuario="+ java.net.URLEncoder.encode(consultaSubasta.getUsuario(), "UTF-8");
			// Like obtenerSubastas, the password is the token from the query object.
			URL+="&contrasena="+ java.net.URLEncoder.encode(consultaSubasta.getContrasena().getToken(), "UTF-8");
			// idSesion is added only when getSesionId() is non-null and not equal to ""; its
			// toString() form is encoded.
			if(consultaSubasta.getSesionId()!=null && !consultaSubasta.getSesionId().equals(""))
			    URL+="&idSesion="+ java.net.URLEncoder.encode(consultaSubasta.getSesionId().toString(), "UTF-8");

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/**
	 * Same request shape as obtenerLonjas, against the infosubastas path, returning the raw body.
	 */
	public String obtenerSubastasConTurnos(String usuario, String contrasenha) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_SUBASTAS_CON_TURNOS;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene el detalle de una subasta */
	public String detalleSubastas(String usuario, String contrasenha, Long subastaId) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_DETALLE_SUBASTA;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
			// Appended by concatenation, so a null subastaId is sent as the text "subastaId=null".
			URL+="&subastaId="+ subastaId;

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Inscribe a una sesion */
	public String inscricionSesion(String usuario, String contrasenha, Long sesionId) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			// Registers the user in a session through the inscricionsubastas path, passing
			// sesionId unencoded.
			String URL = ClienteAndroid.getServidorRest() + this.URL_INSCRICION_SUBASTA;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
			URL+="&sesionId="+ sesionId;

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene las pujas previas de un turno */
	public String verPujaPrevia(String usuario, String contrasenha, Long turnoSubastaId) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_VER_PUJA_PREVIA;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
			// Identifies the turn whose advance bids are requested; a null value is sent as
			// "null".
			URL+="&turnoSubastaId="+ turnoSubastaId;

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			 if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
			 	throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Anhade una puja previa a un turno */
	public String anhadirPujaPrevia(String usuario, String contrasenha, Long turnoSubastaId, PujaPrevia pujaPrevia, Boolean comprobarPrevias) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_ANHADIR_PUJA_PREVIA;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
			URL+="&turnoSubastaId="+ turnoSubastaId;
			// precio is always sent, even when null, in which case the value is "null".
			URL+="&precio="+ pujaPrevia.getPrecio();
			// cantidad and cantidadMinima are always present. When null they are sent empty, so a
			// bid with price 5.0 and no quantities produces
			// "&precio=5.0&cantidad=&cantidadMinima=".
			if(pujaPrevia.getCantidad()!=null)
				URL+="&cantidad="+ pujaPrevia.getCantidad();
			else URL+="&cantidad=";
			if(pujaPrevia.getCantidadMinima()!=null)
				URL+="&cantidadMinima="+ pujaPrevia.getCantidadMinima();
			else URL+="&cantidadMinima=";

			// Sent only when true, so false and null both omit the parameter rather than sending
			// "false".
			if (comprobarPrevias != null && comprobarPrevias) {
				URL+="&comprobarPrevias="+ comprobarPrevias;
			}
			// previaId is added only when the bid already has an id.
			if (pujaPrevia.getId() != null) {
				URL+="&previaId="+ pujaPrevia.getId();
			}

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Elimina una puja previa de un turno */
	public String eliminarPujaPrevia(String usuario, String contrasenha, Long turnoSubastaId, Long pujaPreviaId) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_ELIMINAR_PUJA_PREVIA;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
			// Both identifiers are sent unencoded, and a null one becomes the text "null".
			URL+="&turnoSubastaId="+ turnoSubastaId;
			URL+="&pujaPreviaId="+ pujaPreviaId;

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}


    /**
     * Elimina la inscripcion a una sesion
     */
    public String eliminarInscripcion(String usuario, String contrasenha, Long sesionId) throws ConexionRestException{
		HttpClient httpClient = getHttpClient();
        String respStr = "";

        try {
            // Same request shape as inscricionSesion, against the eliminarinscripcion path.
            String URL = ClienteAndroid.getServidorRest() + this.URL_ELIMINAR_INSCRIPCION;
            URL += "?usuario=" + java.net.URLEncoder.encode(usuario, "UTF-8");
            URL += "&contrasena=" + java.net.URLEncoder.encode(contrasenha, "UTF-8");
            URL += "&sesionId=" + sesionId;

            HttpGet getRequest = new HttpGet(URL);
            HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
            respStr = EntityUtils.toString(response.getEntity());

            Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
                throw new ConexionRestException();

			removeHttpClient(httpClient);
        } catch (Exception e) {
            throw new ConexionRestException(e);
        }

        return respStr;
	}


	/** Obtiene el historico de subastas */
	public String verHistoricoSubastas(ConsultaHistorico consultaHistorico ) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_HISTORICO_SUBASTAS;
			URL+="?usuario="+ java.net.URLEncoder.encode(consultaHistorico.getUsuario(), "UTF-8");
			// Credentials are built the same way as in obtenerSubastas, from the query's user and
			// token.
			URL+="&contrasena="+ java.net.URLEncoder.encode(consultaHistorico.getContrasena().getToken(), "UTF-8");
			// Dates are included only when non-null and non-empty and are form-encoded as given;
			// the format is whatever the query object holds.
			if(consultaHistorico.getFechaInicio() !=null && !consultaHistorico.getFechaInicio().equals(""))
				URL+="&fechaInicio="+ java.net.URLEncoder.encode(consultaHistorico.getFechaInicio(), "UTF-8");
			if(consultaHistorico.getFechaFin() !=null && !consultaHistorico.getFechaFin().equals(""))
				URL+="&fechaFin="+ java.net.URLEncoder.encode(consultaHistorico.getFechaFin(), "UTF-8");
			// The confirmada value is sent under the parameter name estado.
			if(consultaHistorico.getConfirmada() !=null )
				URL+="&estado="+ consultaHistorico.getConfirmada();
			if(consultaHistorico.getEspecie() !=null && !consultaHistorico.getEspecie().equals(""))
				URL+="&especie="+ java.net.URLEncoder.encode(consultaHistorico.getEspecie(), "UTF-8");
			// pagina and contador are concatenated without encoding, as in obtenerSubastas.
			if(consultaHistorico.getPagina()!=null)
				URL+="&pagina="+ consultaHistorico.getPagina();
			if(consultaHistorico.getContador()!=null)
				URL+="&contador="+ consultaHistorico.getContador();

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

	/** Obtiene los detalles de un Turno */
	public String detallesTurno(String usuario, String contrasenha, Long turnoSubastaId,Long idLonja) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();

		try {
			// Uri.Builder percent-encodes each query value, so URLEncoder is not used here; a
			// space becomes %20 rather than "+".
			Uri.Builder builder = Uri.parse(String.format("%s%s", ClienteAndroid.getServidorRest(), URL_DETALLES_TURNO)).buildUpon();
			builder.appendQueryParameter("usuario", usuario)
					.appendQueryParameter("contrasena", contrasenha)
					.appendQueryParameter("turnoSubastaId", String.valueOf(turnoSubastaId));
			// idLonja is optional and omitted when null.
			if (idLonja != null) {
				builder.appendQueryParameter("idLonja", String.valueOf(idLonja));
			}

			String URL = builder.build().toString();
			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			// Kept local and returned from inside the try, unlike the other methods, which declare
			// it before the try.
			String respStr = EntityUtils.toString(response.getEntity());

			// The built URI keeps the parameter name contrasena, so the same masking regex
			// applies.
			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
			return respStr;
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}
	}

	/**
	 * Treats any body not beginning with "{" as a failure. For example "", " {" with a leading
	 * space, "[1,2]" and an HTML error page all return true, while "{}" returns false. A null body
	 * would throw NullPointerException, which the callers' catch blocks wrap.
	 */
	private boolean isRespuestaError (String respStr) {
		return !respStr.startsWith("{");
	}

	/** Obtiene las pujas previas*/
	public String pujasPrevias(String usuario, String contrasenha,Long turnoSubastaId) throws ConexionRestException {
		// Same request shape as verPujaPrevia, against the pujasprevias path.
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_PUJAS_PREVIAS;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
			URL+="&turnoSubastaId="+ turnoSubastaId;

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

    /**
     * Envia el idioma de las preferencias
     */
	public String preferencias(String usuario, String contrasenha, String idioma, Boolean ibeacon) throws ConexionRestException {
		HttpClient httpClient = getHttpClient();
		String respStr = "";

		try {
			String URL = ClienteAndroid.getServidorRest() + this.URL_CONFIGURACION;
			URL+="?usuario="+ java.net.URLEncoder.encode(usuario, "UTF-8");
			URL+="&contrasena="+ java.net.URLEncoder.encode(contrasenha, "UTF-8");
            // idioma is appended as given, without URLEncoder, so it must already be valid in a
            // query string. The ibeacon argument does not take part in building this request.
            URL+="&idioma="+ idioma;

			HttpGet getRequest= new HttpGet(URL);
			HttpResponse response = FirebasePerfHttpClient.execute(httpClient, getRequest);
			respStr = EntityUtils.toString(response.getEntity());

			Log.i("ClienteAndroid", "Petición: " + ocultarContrasena(URL) + "\nResposta" + respStr);

			// The same success rule as the other methods applies: status 200 and a body starting
			// with "{".
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || isRespuestaError(respStr))
				throw new ConexionRestException();

			removeHttpClient(httpClient);
		} catch (Exception e) {
			throw new ConexionRestException(e);
		}

		return respStr;
	}

}
