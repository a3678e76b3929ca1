/*
 * Error codes a ConexionRestException can carry; only one is defined.
 */
package gal.xunta.siscom.comandroid.model.services.exceptions;

public enum ConexionRestExceptionCodigos {
	CODE_CREDENCIALES_INCORRECTAS;
}
