/*
 * Unchecked exception for REST failures that either wraps a cause or carries a
 * ConexionRestExceptionCodigos code; the code stays null unless it is given or set.
 */
package gal.xunta.siscom.comandroid.model.services.exceptions;

public class ConexionRestException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	protected ConexionRestExceptionCodigos code;

	public ConexionRestException() {
	}

	public ConexionRestException(Exception e) {
		super(e);
	}

	public ConexionRestException(ConexionRestExceptionCodigos c) {
		this.code = c;
	}

	public ConexionRestExceptionCodigos getCode() {
		return code;
	}

	public void setCode(ConexionRestExceptionCodigos code) {
		this.code = code;
	}

}
