/*
 * Retries failed MQTT publishes on the main looper. Requests are queued by topic, and a Handler
 * loop started by iniciarServicio tries the oldest one every 2000 ms. Each attempt URL-encodes the
 * message as UTF-8, publishes it with at-least-once QoS and waits for completion. Success removes
 * the request and reports true to EnvioPeticionesMQTT; the third failure removes it, shows a toast
 * and reports false. The queue, handler and runnable are static state shared by all callers.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.util.LogMQTT;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.fusesource.mqtt.client.QoS;

public class ReenvioPeticionesMQTT {

    private static final String TAG = ReenvioPeticionesMQTT.class.getSimpleName();
    private static final int PREF_NUMERO_MAXIMO_REINTENTOS = 3;
    private static final int PREF_RETARDO_ENTRE_REINTENTOS = 2000; // 2000 ms
    /**
     * Keyed by topic in insertion order, so the oldest queued topic is retried first.
     */
    private static LinkedHashMap<String, PeticionMQTT> colaPeticionesMQTT = null;
    private static Handler handler = null;
    private static Runnable runnable = null;

    /**
     * Must run before agregarPeticionACola, which uses the map created here. Calling it again
     * stops the previous loop and replaces the map, discarding any queued requests.
     */
    public static void iniciarServicio() {
        if (handler != null)
            cancelarServicio();
        colaPeticionesMQTT = new LinkedHashMap<>();
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                if (colaPeticionesMQTT.size() > 0) {
                    // The first key is the oldest topic still queued, and only this one request is
                    // tried per tick.
                    String tema = colaPeticionesMQTT.keySet().iterator().next();
                    PeticionMQTT peticionMQTT = colaPeticionesMQTT.get(tema);
                    if (peticionMQTT != null) {
                        // The count rises before the attempt, so the first attempt is number 1.
                        peticionMQTT.setReintentos(peticionMQTT.getReintentos() + 1);
                        try {
                            MqttTopic topic = peticionMQTT.getMqttClient().getTopic(tema);
                            MqttMessage mensajeMQTT = new MqttMessage(
                                    URLEncoder.encode(peticionMQTT.getMensaje(), "UTF-8").getBytes());
                            // The ordinal of AT_LEAST_ONCE is 1, which matches MQTT QoS level 1.
                            mensajeMQTT.setQos(QoS.AT_LEAST_ONCE.ordinal());
                            // Waits up to 2000 ms for the publish to complete; the queue entry is
                            // removed only when this returns without an exception.
                            topic.publish(mensajeMQTT).waitForCompletion(PREF_RETARDO_ENTRE_REINTENTOS);
                            Log.i(TAG, String.format("Mensaxe: %s ---> Reenvío correcto", peticionMQTT.getMensaje()));
                            colaPeticionesMQTT.remove(tema);
                            EnvioPeticionesMQTT.modificarResultadoPeticion(tema, true);
                        } catch (UnsupportedEncodingException | MqttException e) {
                            String tipoError = e instanceof UnsupportedEncodingException ?
                                    "UnsupportedEncodingException" : "MqttException";
                            LogMQTT.escribir(ClienteAndroid.getContext(),
                                    String.format("%s: %s (RETRY)", tipoError, e.getMessage()));
                            Log.i(TAG, String.format("Mensaxe: %s ---> Reenvío incorrecto, reintento %d", peticionMQTT.getMensaje(), peticionMQTT.getReintentos()));
                            // With a maximum of 3, failures on attempts 1 and 2 keep the request
                            // queued, and the failure on attempt 3 drops it. The count grows by
                            // one each tick, so the equality check always reaches 3.
                            if (peticionMQTT.getReintentos() == PREF_NUMERO_MAXIMO_REINTENTOS) {
                                colaPeticionesMQTT.remove(tema);
                                Toast.makeText(
                                        ClienteAndroid.getContext(),
                                        ClienteAndroid.getContext().getString(R.string.error_reenvio_mqtt, peticionMQTT.getReintentos()),
                                        Toast.LENGTH_LONG
                                ).show();
                                EnvioPeticionesMQTT.modificarResultadoPeticion(tema, false);
                            }
                        }
                    }
                }
                // Reposts itself after the delay between retries, so polling continues even while
                // the queue is empty. Only cancelarServicio stops it.
                handler.postDelayed(this, PREF_RETARDO_ENTRE_REINTENTOS);
            }
        };
        handler.post(runnable);
    }

    public static void agregarPeticionACola(String tema, MqttClient mqttClient, String mensaje) {
        // Putting an already-queued topic replaces its message and resets its retry count to 0,
        // but the topic keeps its original queue position.
        colaPeticionesMQTT.put(tema, new PeticionMQTT(mqttClient, mensaje));
    }

    public static void cancelarServicio() {
        // Only stops the repeating post; queued requests stay in the map until iniciarServicio
        // replaces it. Requires iniciarServicio to have run first, since the handler is created
        // there.
        handler.removeCallbacks(runnable);
    }

}
