package gal.xunta.siscom.comandroid.model.services.exceptions;

/**
 * Checked; carries the description the server gave with an error code. getMensaje() and
 * getMessage() return the same text.
 */
public class CompradorServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompradorServiceException(String mensaje) {
        super(mensaje);
    }

    public String getMensaje() {
        return getMessage();
    }
}
