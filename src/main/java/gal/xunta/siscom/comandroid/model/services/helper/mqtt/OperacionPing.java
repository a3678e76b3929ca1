/*
 * Lists the ping operations: check, end wait, end ping and request connection quality.
 */
package gal.xunta.siscom.comandroid.model.services.helper.mqtt;

public enum OperacionPing {
    COMPROBAR_PING,
    FINALIZAR_ESPERA,
    FINALIZAR_PING,
    PETICION_CALIDAD_CONEXION
}
