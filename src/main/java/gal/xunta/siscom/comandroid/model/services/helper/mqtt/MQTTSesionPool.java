/*
 * Lazily created singleton that maps a topic to its ClienteMQTTGenerico. anadirCliente keeps the
 * first client registered for a topic. limpiar empties the map and drops the instance, so the next
 * call builds a fresh one.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MQTTSesionPool {

    private static MQTTSesionPool instancia;
    private Map<String, ClienteMQTTGenerico> mapaSesiones = new HashMap<>();


    /**
     * Only limpiar is synchronized; getInstance and the other methods are not.
     */
    private static MQTTSesionPool getInstance() {
        if (instancia != null) {
            return instancia;
        } else {
            instancia = new MQTTSesionPool();
            return instancia;
        }
    }

    private MQTTSesionPool() {
    }

    public static void anadirCliente(String tema, ClienteMQTTGenerico cliente) {
        if (!getInstance().mapaSesiones.containsKey(tema))
            getInstance().mapaSesiones.put(tema, cliente);
    }

    public synchronized static void limpiar() {
        for (String sesion : new ArrayList<>(getInstance().mapaSesiones.keySet()))
            getInstance().mapaSesiones.remove(sesion);
        getInstance().mapaSesiones = null;
        instancia = null;
    }

    /**
     * Returns null for a topic that has no client.
     */
    public static ClienteMQTTGenerico obtener(String sesion) {
        return getInstance().mapaSesiones.get(sesion);
    }


}
