/*
 * Unchecked exception with no message, thrown when the auction query returns null.
 */
package gal.xunta.siscom.comandroid.model.services.exceptions;

public class SesionCaducadaException extends RuntimeException {
	
	public SesionCaducadaException(){
		super();
	}
}
