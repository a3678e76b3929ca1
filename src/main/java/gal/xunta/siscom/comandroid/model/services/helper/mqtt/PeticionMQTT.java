/*
 * Pairs the MQTT client with the message text to publish on it, plus a retry counter that starts
 * at 0.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class PeticionMQTT {

    private final MqttClient mqttClient;
    private final String mensaje;
    /**
     * The only mutable field, so the resend loop can count its attempts while client and message
     * stay fixed.
     */
    private int reintentos;

    public PeticionMQTT(MqttClient mqttClient, String mensaje) {
        this.mqttClient = mqttClient;
        this.mensaje = mensaje;
        this.reintentos = 0;
    }

    public MqttClient getMqttClient() {
        return mqttClient;
    }

    public String getMensaje() {
        return mensaje;
    }

    public int getReintentos() {
        return reintentos;
    }

    public void setReintentos(int reintentos) {
        this.reintentos = reintentos;
    }
}
