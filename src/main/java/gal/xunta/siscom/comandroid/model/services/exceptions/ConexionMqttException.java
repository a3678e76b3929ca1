/*
 * Checked exception for MQTT connection and subscription failures; the wrapped throwable is kept
 * in its own field and read through getExcepcion.
 */
package gal.xunta.siscom.comandroid.model.services.exceptions;

public class ConexionMqttException extends Exception {
	private static final long serialVersionUID = 1L;
	private Throwable excepcion;

	public ConexionMqttException() {
		super();
		this.excepcion = null;
	}

	public ConexionMqttException(Throwable ex) {
		this.excepcion = ex;
	}

	public Throwable getExcepcion() {
		return excepcion;
	}

	public void setExcepcion(Throwable excepcion) {
		this.excepcion = excepcion;
	}

}
