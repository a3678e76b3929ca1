/*
 * Dismisses whatever alert dialog the auction status activity is holding and clears its slot. The
 * work runs in onProgressUpdate, on the UI thread, reached through publishProgress.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.os.AsyncTask;

import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;

/**
 * Pecha a alerta activa da pantalla de estado da subasta.
 */
public class CerrarAlertasTarea extends AsyncTask<Void, Void, Void> {

    private EstadoSubastaActivity actividad;

    public CerrarAlertasTarea(EstadoSubastaActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress();
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
        // With no alert stored, nothing happens.
        if (actividad.getDialogoAlerta() != null) {
            actividad.getDialogoAlerta().dismiss();
            actividad.setDialogoAlerta(null, null);
        }
    }


}
