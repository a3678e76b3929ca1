/*
 * Contract for an MQTT client that subscribes to and unsubscribes from topics, publishes messages
 * and disconnects; failed subscription changes are reported as ConexionMqttException.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionMqttException;

public interface ClienteMQTT extends MqttConexionSubasta {

	public void suscribeTema(String tema) throws ConexionMqttException;
	
	public void desuscribeTema(String tema) throws ConexionMqttException;

	public void publicaMensaje(String tema, String mensaje);

	public void desconectar();

	public boolean comprobarLatencia();
}
