package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import android.app.Activity;

import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static registry of sent requests, keyed by a unique id and shared by every caller.
 */
public class EnvioPeticionesMQTT {

    // Recopilación de las peticiones enviadas al servidor MQTT con información sobre su estado
    private static HashMap<String, EstadoPeticionMQTT> peticionesMQTT = new LinkedHashMap<>();


    public static HashMap<String, EstadoPeticionMQTT> getPeticionesMQTT() {
        return peticionesMQTT;
    }

    /**
     * Agrega una nueva peticion MQTT a la cola de las ya enviadas
     *
     * @param IDUnico Identificador unico de la petición
     * @param tema    Tema al cual se envia el mensaje
     */
    public static void agregarPeticion(String IDUnico, String tema) {
        EnvioPeticionesMQTT.peticionesMQTT.put(IDUnico, new EstadoPeticionMQTT(tema));
    }

    /**
     * Actualiza la informacion de una peticion MQTT enviada
     *
     * @param tema           Tema sobre el que se envio la peticion
     * @param enviada        Estado de la peticion (enviada/no enviada)
     */
    public static void modificarResultadoPeticion(String tema, boolean enviada) {
        // The result is for the newest request on this topic still in progress: each one is
        // registered just before it is published, and the resend queue keeps the newest message
        // of each topic. The map keeps the order in which they were registered.
        EstadoPeticionMQTT ultima = null;
        for (Map.Entry<String, EstadoPeticionMQTT> p : peticionesMQTT.entrySet()) {
            if (p.getValue().getTema().equals(tema) && p.getValue().isEnProgreso()) {
                ultima = p.getValue();
            }
        }
        if (ultima != null) {
            ultima.setEnProgreso(false);
            ultima.setEnviada(enviada);
        }
    }

    /**
     * Cancela las peticiones vinculadas a la pantalla actual si es la de tarjetas de subastas o la de estado de subasta
     *
     * @param actividadActual Actividad actual de la aplicación
     */
    public static void cancelarAccionesVinculadas(Activity actividadActual) {
        // Iterates over a copy so entries can be removed from the live map inside the loop.
        for (Map.Entry p : new HashMap<>(EnvioPeticionesMQTT.peticionesMQTT).entrySet()) {
            if (((actividadActual instanceof SubastasTarjetasActivity) && (peticionesMQTT.get(p.getKey()).getActividad() instanceof SubastasTarjetasActivity))
                    || ((actividadActual instanceof EstadoSubastaActivity)
                    && (peticionesMQTT.get(p.getKey()).getActividad() instanceof EstadoSubastaActivity))) {
                EnvioPeticionesMQTT.peticionesMQTT.get(p.getKey()).getHandler().removeCallbacksAndMessages(null);
                EnvioPeticionesMQTT.peticionesMQTT.remove(p.getKey());
            }
        }
    }
}
