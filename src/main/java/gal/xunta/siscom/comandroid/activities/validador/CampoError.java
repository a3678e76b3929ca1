package gal.xunta.siscom.comandroid.activities.validador;

import android.widget.EditText;

/**
 * A form field together with the message that Validador shows on it.
 */
public class CampoError {
    private EditText campo;
    private String mensaje;

    public CampoError(EditText campo, String mensaje)
    {
        this.campo = campo;
        this.mensaje = mensaje;
    }

    public EditText getCampo()
    {
        return this.campo;
    }

    public String getMensaje()
    {
        return this.mensaje;
    }
}
