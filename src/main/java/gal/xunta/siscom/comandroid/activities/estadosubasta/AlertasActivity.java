/*
 * Lets callers read an activity's alert dialog and set it along with an auction id.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta;

import android.app.AlertDialog;

public interface AlertasActivity {
    AlertDialog getDialogoAlerta();

    void setDialogoAlerta(AlertDialog dialogoAlerta, Long idSubasta);
}
