/*
 * Holds up to two MQTT clients, one for the local broker and one for the remote. Each is created
 * only when its host and port are configured. Both use the same generated client id, and each
 * constructor connects immediately, so conectar throws as soon as one connection fails.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;
import gal.xunta.siscom.comandroid.v2.entities.Configuracion;

public class BrokerMqtt {

	private ClienteMQTTGenerico clienteMQTTGenericoLocal;
	private ClienteMQTTGenerico clienteMQTTGenericoRemoto;
	private final Configuracion configuracion;

	public BrokerMqtt(Configuracion configuracion) {
		this.configuracion = configuracion;
	}


	public void conectar(String identificacion) throws ConexionMqttException {
		// The id has the form comprador_<identificacion>_<n>, with n from 1000000000 to
		// 9999999999; for example, a random value of 0.5 gives n = 4500000000 + 1000000000 =
		// 5500000000.
		String idMqtt = String.format("%s_%s_%d", "comprador", identificacion,
				((long) Math.floor(Math.random() * 9000000000L) + 1000000000L));
		if (configuracion.getMqttHostLocal() != null && configuracion.getMqttPortLocal() != null)
			clienteMQTTGenericoLocal = new ClienteMQTTGenerico(configuracion, true, idMqtt);
		if (configuracion.getMqttHostRemoto() != null && configuracion.getMqttPortRemoto() != null)
			clienteMQTTGenericoRemoto = new ClienteMQTTGenerico(configuracion, false, idMqtt);
	}

	public void desconectar() {
		if (clienteMQTTGenericoLocal != null) {
			clienteMQTTGenericoLocal.desconectar();
		}
		if (clienteMQTTGenericoRemoto != null) {
			clienteMQTTGenericoRemoto.desconectar();
		}
	}

	/**
	 * Null until conectar creates this client, and it stays null when the local host or port is
	 * missing.
	 */
	public ClienteMQTTGenerico getClienteMQTTGenericoLocal() {
		return clienteMQTTGenericoLocal;
	}

	public ClienteMQTTGenerico getClienteMQTTGenericoRemoto() {
		return clienteMQTTGenericoRemoto;
	}
}
