/*
 * Tracks one MQTT request held in EnvioPeticionesMQTT: its topic, whether it is still in progress,
 * whether it was sent, and the activity and Handler tied to it. A new instance starts in progress
 * with enviada null until modificarResultadoPeticion records the outcome.
 * cancelarAccionesVinculadas uses the Handler to drop its pending callbacks.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

import android.app.Activity;
import android.os.Handler;

public class EstadoPeticionMQTT {
    private final String tema;
    private boolean enProgreso;
    private Boolean enviada;
    private Activity actividad;
    private Handler handler;


    public EstadoPeticionMQTT(String tema) {
        this.tema = tema;
        this.enProgreso = true;
    }

    public String getTema() {
        return tema;
    }

    public boolean isEnProgreso() {
        return enProgreso;
    }

    public void setEnProgreso(boolean enProgreso) {
        this.enProgreso = enProgreso;
    }

    public Boolean getEnviada() {
        return enviada;
    }

    public void setEnviada(Boolean enviada) {
        this.enviada = enviada;
    }

    public Activity getActividad() {
        return actividad;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setAccionVinculada(Activity actividadActual, Handler handler) {
        this.actividad = actividadActual;
        this.handler = handler;
    }
}
