/*
 * Switches the alerts screen between its connected and disconnected layouts. doInBackground
 * republishes the connection flag, so onProgressUpdate runs on the UI thread, where any open alert
 * dialog is first dismissed and cleared. When the connection is down, it also starts an
 * AlertaMalaConexion task with the bad-connection message and title.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.estadosubasta.AlertasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

public class ActualizarNoConexionTarea extends AsyncTask<Void, Boolean, Void> {

    private AlertasActivity activity;
    private Boolean conexion;

    public ActualizarNoConexionTarea(AlertasActivity activity, Boolean conexion) {
        this.activity = activity;
        this.conexion = conexion;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress(conexion);
        return null;
    }

    @Override
    protected void onProgressUpdate(Boolean... conexion) {


        // The dialog is closed and its reference cleared before either branch, so no alert from
        // before the change stays on screen.
        if (activity.getDialogoAlerta() != null) {
            activity.getDialogoAlerta().dismiss();
            activity.setDialogoAlerta(null, null);
        }

        if (conexion[0]) {
            ((Activity) activity).findViewById(R.id.ocultarSinConexion).setVisibility(View.VISIBLE);
            ((Activity) activity).findViewById(R.id.mostrarSinConexion).setVisibility(View.GONE);
        } else {

            RelativeLayout ocultarLayout = ((Activity) activity).findViewById(R.id.ocultarSinConexion);
            if (ocultarLayout != null) {
                ocultarLayout.setVisibility(View.GONE);
            }

            RelativeLayout mostrarLayout = ((Activity) activity).findViewById(R.id.mostrarSinConexion);
            if (mostrarLayout != null) {
                mostrarLayout.setVisibility(View.VISIBLE);
            }

            // A new alert task is started on every false update, after both layouts have been
            // switched.
            AlertaMalaConexion tarea = new AlertaMalaConexion(activity, true, ClienteAndroid.getContext().getResources()
                    .getString(R.string.operacion_subasta_malaconexion), ClienteAndroid.getContext().getResources().getString(R.string
                    .operacion_subasta_malaconexion_titulo));
            tarea.execute();
        }


    }
}
