/*
 * Wraps one Paho MqttClient connected to the local or the remote broker and turns incoming
 * messages into auction work. The constructor connects at once. suscribeTema records each topic in
 * the static temas list, so that connectionLost can subscribe to all of them again through
 * reconexion. Topics starting with "s" carry session notices, which reload the visible activity
 * and then create, feed or drop SubastaThread entries in MQTTSubastaPool on a new thread. Any
 * other topic is an auction id, and its payload goes to that auction's SubastaThread. Outgoing
 * messages are URL-encoded, and failed publishes go to ReenvioPeticionesMQTT.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import gal.xunta.siscom.comandroid.activities.detallesesion.DetalleSesionActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastaTurnos;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.exceptions.SesionCaducadaException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.receivers.conexion.ConexionUtil;
import gal.xunta.siscom.comandroid.util.LogMQTT;
import gal.xunta.siscom.comandroid.v2.entities.Configuracion;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.fusesource.mqtt.client.QoS;

public class ClienteMQTTGenerico implements ClienteMQTT, MqttCallback {

	private final MqttClient mqtt;
	/**
	 * Kept so that suscribeTema can reconnect with the same clean-session, timeout and keep-alive
	 * settings.
	 */
	private final MqttConnectOptions conOpt;
	/**
	 * Static, so every instance shares it, local and remote alike; each constructor replaces it
	 * with a new empty list, and reconexion resubscribes whatever it holds.
	 */
	private static List<String> temas;
	/**
	 * Maps a session id to a subscribed flag: suscribeTema stores true under key 42 for topic
	 * "s42", and messageArrived acts on a session notice only when its key maps to true.
	 */
	private final Map<Long, Boolean> inscripciones;
	/**
	 * Static and overwritten by each constructor; reconexion and desconectar read it for the retry
	 * sleep.
	 */
	private static Configuracion configuracion;

	/**
	 * Picks the host, port, TLS flag and certificate file name for the local or remote broker,
	 * builds the client with in-memory persistence and connects before returning. Any failure,
	 * such as a missing certificate file or a null ssl flag when it is unboxed, is logged and
	 * rethrown as ConexionMqttException.
	 */
	public ClienteMQTTGenerico(Configuracion configuracion, boolean local, String identificacion) throws ConexionMqttException {
		try {
			ClienteMQTTGenerico.configuracion = configuracion;

			String host = null;
			Integer puerto = null;
			Boolean ssl = null;
			String nombreCertificado = null;

			if (local) {
				host = configuracion.getMqttHostLocal();
				puerto = configuracion.getMqttPortLocal();
				ssl = configuracion.getMqttSslLocal();
				nombreCertificado = "mqtt-pasarela.der";
			} else {
				host = configuracion.getMqttHostRemoto();
				puerto = configuracion.getMqttPortRemoto();
				ssl = configuracion.getMqttSslRemoto();
				nombreCertificado = "mqtt-central.der";
			}

			int pingCompradorAndroid = configuracion.getMqttPingCompradorAndroid();
			short mqttKeepAlive = configuracion.getMqttKeepAlive().shortValue();

			MemoryPersistence memoryPersistence = new MemoryPersistence();
			String protocolo = ssl ? "ssl" : "tcp";
			mqtt = new MqttClient(protocolo + "://" + host + ":" + puerto, identificacion, memoryPersistence);
			mqtt.setCallback(this);

			conOpt = new MqttConnectOptions();
			// With a clean session the broker drops the subscriptions when the connection ends, so
			// connectionLost has to subscribe to every topic again.
			conOpt.setCleanSession(true);
			// The ping setting is in milliseconds, since it also feeds Thread.sleep, while Paho
			// takes seconds: 5000 becomes 5, and any value under 1000 becomes 0, which Paho treats
			// as no timeout.
			conOpt.setConnectionTimeout(pingCompradorAndroid / 1000);
			conOpt.setKeepAliveInterval(mqttKeepAlive);

			if (ssl) {
				String pathCert = ClienteAndroid.getContext().getFilesDir().getPath() + "/";
				conOpt.setSocketFactory(getSocketFactory(pathCert + nombreCertificado));
			}
			mqtt.connect(conOpt);
			// Reset only after connect succeeds; this discards the topics recorded by any earlier
			// instance.
			temas = new ArrayList<>();
			inscripciones = new HashMap<>();
		} catch (Exception e) {
			e.printStackTrace();
			LogMQTT.escribir(ClienteAndroid.getContext(), "Error de conexión");
			throw new ConexionMqttException(e);
		}

	}

	/**
	 * Reconnects first if needed, then subscribes at QoS 1, the ordinal of AT_LEAST_ONCE. A topic
	 * "s<id>" also marks its session as subscribed. If the text after "s" isn't numeric, parsing
	 * throws after the subscription and the temas entry already took effect, and the error is
	 * wrapped.
	 */
	@Override
	public void suscribeTema(String tema) throws ConexionMqttException {
		try {
			if (!mqtt.isConnected()) {
				mqtt.connect(conOpt);
			}
			mqtt.subscribe(tema, QoS.AT_LEAST_ONCE.ordinal());
			// Recorded once so reconexion can subscribe to it again after a lost connection.
			if (!temas.contains(tema))
				temas.add(tema);
			if (tema.startsWith("s"))
				inscripciones.put(Long.valueOf(tema.substring(1)), true);
		} catch (Exception e) {
			throw new ConexionMqttException(e);
		}
	}

	/**
	 * Used for auction topics, which are numeric ids: the same string is parsed to remove that
	 * auction's thread from MQTTSubastaPool. When a step throws, the error is wrapped and the
	 * later steps are skipped, so the topic can stay in temas.
	 */
	@Override
	public void desuscribeTema(String tema) throws ConexionMqttException {
		try {
			mqtt.unsubscribe(tema);
			MQTTSubastaPool.eliminar(Long.valueOf(tema));
			temas.remove(tema);
		} catch (Exception e) {
			throw new ConexionMqttException(e);
		}
	}

	/**
	 * Publishes at QoS 1 and blocks up to 2000 ms for completion. On any exception, including a
	 * completion timeout, the error is logged and the raw message is queued in
	 * ReenvioPeticionesMQTT together with this client for a later resend.
	 */
	@Override
	public void publicaMensaje(String tema, String mensaje) {
		try {
			// El mensaje se envía codificado en formato URL
			String mensajeCodificado = URLEncoder.encode(mensaje, "UTF-8");
			MqttTopic topic = mqtt.getTopic(tema);
			MqttMessage message = new MqttMessage(mensajeCodificado.getBytes());
			message.setQos(QoS.AT_LEAST_ONCE.ordinal());
			topic.publish(message).waitForCompletion(2000);
			// Marks the newest recorded request with this topic still in progress as sent.
			EnvioPeticionesMQTT.modificarResultadoPeticion(tema, true);
		} catch (Exception e) {
			// Only the encoding error gets its own label; every other exception is logged as
			// MqttException.
			String exception = (e instanceof UnsupportedEncodingException)
					? "UnsupportedEncodingException"
					: "MqttException";
			LogMQTT.escribir(ClienteAndroid.getContext(), String.format("%s: %s", exception, e.getMessage()));
			ReenvioPeticionesMQTT.agregarPeticionACola(tema, mqtt, mensaje);
		}
	}

	@Override
	public boolean comprobarLatencia() {
		// Always reports false; no latency check is made.
		return false;
	}

	@Override
	public void desconectar() {
		// Retries while the client is connected, sleeping the ping interval between attempts. This
		// blocks the caller, and interrupts are swallowed.
		while (mqtt.isConnected())
			try {
				mqtt.disconnect();
				break;
			} catch (MqttException ignored) {
				try {
					Thread.sleep(configuracion.getMqttPingCompradorAndroid());
				} catch (InterruptedException ignored2) {
				}
			}
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Paho calls this when the connection drops; reconexion resubscribes, and suscribeTema
		// reconnects first.
		reconexion(this);
	}

	@Override
	public void messageArrived(final String tema, MqttMessage message) {
		if (tema.startsWith("s")) {

			String s = new String(message.getPayload());
			String sDecoded = "";
			try {
				// El mensaje llega codificado en formato URL
				sDecoded = URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogMQTT.escribir(ClienteAndroid.getContext(), "UnsupportedEncodingException: " + e.getMessage());
			}

			// The decoded payload is split on "_" into the auction id, "1" for in person, and a
			// new session id where 0 skips the session check; for example, "17_1_0" gives auction
			// 17, in person, no check.
			String[] cadena = sDecoded.split("_");
			final Long idSubasta = Long.parseLong(cadena[0]);
			final boolean presencial = "1".equals(cadena[1]);
			final Long idNuevaSesion = Long.parseLong(cadena[2]);

			// Sólo actualizamos la actividad si se trata de una pasarela
			if (ClienteAndroid.getEstadoConexion() == ConexionUtil.TIPO_LOCAL
					// o si se trata de una sala remota y es una subasta remota
					|| (ClienteAndroid.getEstadoConexion() == ConexionUtil.TIPO_REMOTA && !presencial)) {

				// Actualizamos la actividad actual en función de la activa en ese momento
				if ((ClienteAndroid.getActividadActual() instanceof SesionesActivity)) {
					SesionesActivity sesionesActivity = ((SesionesActivity) ClienteAndroid.getActividadActual());
					sesionesActivity.recargarSesiones();
				} else if ((ClienteAndroid.getActividadActual() instanceof DetalleSesionActivity)) {
					DetalleSesionActivity detalleSesionActivity = ((DetalleSesionActivity) ClienteAndroid.getActividadActual());
					detalleSesionActivity.recargarDetalleSesion();
				}
			}

			// Runs off the MQTT callback thread, since estaSuscritoASesion makes a REST call.
			new Thread(new Runnable() {
				@Override
				public void run() {

					// The key is the topic without its leading "s".
					if (inscripciones.get(Long.valueOf(tema.substring(1)))) {
						try {
							procesarPresencialidad(presencial, idSubasta);
							// Looked up again because procesarPresencialidad may have just removed
							// or created the auction thread.
							SubastaThread subastaThread = MQTTSubastaPool.obtener(idSubasta);
							if (subastaThread != null) {
								// An empty turn list means the thread has no turns yet, so they
								// are built from the pool's SubastaTurnos.
								if (subastaThread.obtenerListaOperacioTurnos().size() == 0)
									crearNuevosTurnos(subastaThread);
								// If the auction moved to a non-zero session that the user isn't
								// subscribed to, the auction is unsubscribed, notified and removed
								// from the pool.
								if (!idNuevaSesion.equals(0L) && !estaSuscritoASesion(idNuevaSesion))
									eliminarSubasta(subastaThread, idSubasta);
							}
						} catch (SesionCaducadaException ste) {
							ste.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} else {

			// Any other topic is an auction id; its decoded payload goes to that auction's
			// SubastaThread on a new thread and is dropped if the pool holds none.
			String s = new String(message.getPayload());
			String sDecoded = "";
			try {
				// El mensaje llega codificado en formato URL
				sDecoded = URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogMQTT.escribir(ClienteAndroid.getContext(), "UnsupportedEncodingException: " + e.getMessage());
			}

			final String sDecodedAsyn = sDecoded;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SubastaThread subastaThread = MQTTSubastaPool.obtener(Long.valueOf(tema));
						if (subastaThread != null)
							subastaThread.interpretarMensaje(sDecodedAsyn);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Queries the REST service with the stored user and token, and returns true only when a
	 * session with this id is listed and marked inscrito. A null answer is raised as
	 * SesionCaducadaException, which messageArrived catches and prints.
	 */
	private boolean estaSuscritoASesion(Long idSesion) throws ConexionRestException, SesionCaducadaException {
		ConsultaSubasta consultaSubastas = new ConsultaSubasta();
		consultaSubastas.setUsuario(ClienteAndroid.getUsuario());
		consultaSubastas.setContrasena(ClienteAndroid.getTokenAutenticacion());
		SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(consultaSubastas);

		if (subastasInfo == null)
			throw new SesionCaducadaException();
		List<Sesion> sesiones = subastasInfo.getSesiones();
		for (Sesion sesion : sesiones) {
			if (sesion.getId().equals(idSesion) && sesion.getInscrito()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds one OperacionTurno for each turn of the auction's SubastaTurnos, keyed by turn id,
	 * then asks the thread to take them in. Does nothing when the pool holds no turn data for the
	 * auction.
	 */
	private void crearNuevosTurnos(SubastaThread subastaThread) {

		SubastaTurnos turnos = MQTTSubastaPool.obtenerSubasta(subastaThread.getIdSubasta());

		if (turnos == null)
			return;

		for (TurnoSubasta turnoSubasta : turnos.getTurnosSubasta()) {
			OperacionTurno turno = new OperacionTurno(ClienteAndroid.getUsuario(), new Subasta(turnos), turnoSubasta);
			subastaThread.anadirOperacionTurno(turnoSubasta.getId(), turno);
		}
		subastaThread.intentarIncorporarTurnos();
	}

	/**
	 * An existing thread is dropped when the auction is in person and the user isn't; a missing
	 * thread is created; an existing remote auction is left as it is.
	 */
	private void procesarPresencialidad(boolean presencial, Long idSubasta) throws ConexionMqttException {
		SubastaThread subastaThread = MQTTSubastaPool.obtener(idSubasta);
		if (subastaThread != null) {
			if (presencial && !ClienteAndroid.getPresencial())
				eliminarSubasta(subastaThread, idSubasta);
		} else
			MQTTSubastaPool.crearThreadSubasta(idSubasta);
	}

	/**
	 * Unsubscribes the auction topic through the thread's own client, then notifies the thread and
	 * removes it from the pool. If unsubscribing throws, notification and removal are skipped and
	 * the exception reaches the caller.
	 */
	private void eliminarSubasta(SubastaThread subastaThread, Long idSubasta) throws ConexionMqttException {
		subastaThread.getClienteMqtt().desuscribeTema(idSubasta.toString());
		subastaThread.notificarEliminacionSubasta(idSubasta);
		MQTTSubastaPool.eliminar(idSubasta);
	}

	/**
	 * Static synchronized, so the reconnections of the local and remote clients run one at a time.
	 * Each topic in the shared temas list is retried until its subscription succeeds, with a sleep
	 * of the ping interval between tries, so the caller is blocked until every topic is back.
	 */
	private static synchronized void reconexion(ClienteMQTTGenerico cliente) {

		for (String tema : temas) {

			while (true) {
				try {
					cliente.suscribeTema(tema);
					break;
				} catch (ConexionMqttException ex) {
					try {
						Thread.sleep(configuracion.getMqttPingCompradorAndroid());
					} catch (InterruptedException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Builds a TLS 1.2 socket factory that trusts only the certificate read from the given file.
	 * Certificates are read until the stream is empty, and only the last one is kept.
	 */
	public static SSLSocketFactory getSocketFactory(final String caCrtFile) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		FileInputStream fis = new FileInputStream(caCrtFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		X509Certificate result = null;
		while (bis.available() > 0) {
			result = (X509Certificate) cf.generateCertificate(bis);
		}

		KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null initialises an empty keystore, which must be loaded before
		// setCertificateEntry can be used.
		caKs.load(null, null);
		caKs.setCertificateEntry("ca-certificate", result);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(caKs);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		// With no key managers, no client certificate is offered; a null SecureRandom means the
		// default one is used.
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}


	/**
	 * Returns the live map, so callers see, and can change, the flags that messageArrived reads.
	 */
	public Map<Long, Boolean> getInscripciones() {
		return inscripciones;
	}

	/**
	 * Left empty; publicaMensaje already waits on the delivery token.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
