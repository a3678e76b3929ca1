/*
 * Shows a new current price on the auction status screen and sets the bid button from it.
 * publishProgress moves the value to the UI thread.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.util.ValorNumerico;

public class ActualizarPrecioTarea extends AsyncTask<Void, Float, Void> {


    private Activity actividad;
    private Float precio;

    public ActualizarPrecioTarea(Activity actividad, Float precio) {
        this.actividad = actividad;
        this.precio = precio;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress(precio);


        return null;
    }

    @Override
    protected void onProgressUpdate(Float... precio) {
        TextView precioView = this.actividad.findViewById(R.id.estadoSubastaPrecio);
        Button pujarBoton = this.actividad.findViewById(R.id.estadoSubastaBotonPujar);
        precioView.setText(ValorNumerico.formatear(precio[0]));
        // Bidding is enabled for any price except exactly 0.0f. For example, 0.0f disables the
        // button and 0.01f enables it.
        pujarBoton.setEnabled(!precio[0].equals(0.0f));
    }
}
