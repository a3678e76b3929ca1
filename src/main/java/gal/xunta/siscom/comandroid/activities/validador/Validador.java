/*
 * Collects field errors and warnings as CampoError entries, then shows them on their fields
 * through setError, warnings with a warning icon. Lists are filled with anadirError and
 * anadirAlerta, shown with mostrarErrores and mostrarAlertas, and emptied with the limpiar
 * methods.
 */
package gal.xunta.siscom.comandroid.activities.validador;

import android.graphics.drawable.Drawable;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Validador {
    List<CampoError> errores;
    List<CampoError> alertas;
    /**
     * Null until setHayAlertasSinMostrar is called; nothing in this class reads or sets it
     * otherwise.
     */
    Boolean hayAlertasSinMostrar;

    public Validador()
    {
        this.errores = new ArrayList<CampoError>();
        this.alertas = new ArrayList<CampoError>();
    }

    public void anadirError(CampoError error)
    {
        this.errores.add(error);
    }

    public void anadirAlerta(CampoError error)
    {
        this.alertas.add(error);
    }

    public void mostrarErrores()
    {
        // Reverses the stored list in place so the loop ends focusing the first entry added: A, B
        // becomes B, A and focus stays on A. A second call flips the order back.
        Collections.reverse(errores);

        for(CampoError e : errores)
        {
            e.getCampo().requestFocus();
            e.getCampo().setError(e.getMensaje());
        }
    }

    public void mostrarAlertas()
    {
        Collections.reverse(alertas);

        Drawable icon;

        for(CampoError e : alertas){
            // setError with a drawable only draws it when its bounds are set, hence setBounds on
            // the intrinsic size.
            icon = ClienteAndroid.getContext().getResources().getDrawable(R.drawable.ic_action_warning);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            e.getCampo().requestFocus();
            e.getCampo().setError(e.getMensaje(), icon);
        }
    }

    public Boolean hayErrores()
    {
        // True as soon as one error was added since the last limpiarErrores.
        return errores.size() > 0;
    }

    public Boolean getHayAlertasSinMostrar()
    {
        return this.hayAlertasSinMostrar;
    }

    public void setHayAlertasSinMostrar(Boolean hayAlertasSinMostrar) {
        this.hayAlertasSinMostrar = hayAlertasSinMostrar;
    }

    public void limpiarErrores()
    {
        // Only empties the list; messages already shown on the fields stay, unlike limpiarAlertas.
        this.errores.clear();
    }

    public void limpiarAlertas()
    {
        for(CampoError e : alertas) {
            // Clears each warning shown on its field before the list is emptied.
            e.getCampo().setError(null);
        }

        this.alertas.clear();
    }
}
