package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

/**
 * What a turn needs of its auction's broker connection: publishing a message on a topic.
 */
public interface MqttConexionSubasta {

    public void publicaMensaje(String tema, String mensaje);
}
