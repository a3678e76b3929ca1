/*
 * Carries a Subasta from the constructor through doInBackground, which hands it to
 * publishProgress. onProgressUpdate then receives it on the UI thread, alongside the
 * EstadoSubastaActivity held by the task.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.os.AsyncTask;

import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

public class ActualizarSubastaTarea extends AsyncTask<Void,Subasta,Void> {

    private EstadoSubastaActivity estadoSubastaActivity;
    private Subasta subasta;

    public ActualizarSubastaTarea(EstadoSubastaActivity estadoSubastaActivity, Subasta subasta) {
        this.estadoSubastaActivity = estadoSubastaActivity;
        this.subasta = subasta;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress(subasta);
        return null;
    }

    @Override
    protected void onProgressUpdate(Subasta... subastas) {

    }
}
