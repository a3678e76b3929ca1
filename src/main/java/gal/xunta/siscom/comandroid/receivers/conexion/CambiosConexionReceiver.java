/*
 * Reacts to each connectivity broadcast by comparing the stored connection state with a fresh
 * probe and moving the user to the matching screen. The background step returns null when there
 * are no credentials, in which case nothing happens. It returns TRUE when the stored state was
 * already "no connection", and false after probing. On the UI thread, TRUE re-triggers the
 * reconnect button, while false switches to the no-server, remote or local screen if the state
 * changed, clears notifications and stores the new state.
 */
package gal.xunta.siscom.comandroid.receivers.conexion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import gal.xunta.siscom.comandroid.activities.conexion.ConexionNoPresencialActivity;
import gal.xunta.siscom.comandroid.activities.conexion.ConexionPresencialActivity;
import gal.xunta.siscom.comandroid.activities.conexion.ServidorSinConexionActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.tareas.SubastaNotificaciones;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

public class CambiosConexionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new task is created for every broadcast because an AsyncTask instance can be executed
        // only once.
        new CambiosConexionAsyncTask().execute();
    }

    private static class CambiosConexionAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes values written in the
         * background step visible to the UI-thread callback.
         */
        private int estadoAnterior;
        private int estadoActual;

        @Override
        protected Boolean doInBackground(Void... params) {

            String usuario = ClienteAndroid.getUsuario();
            String contrasena = ClienteAndroid.getContrasena();

            if (usuario == null || contrasena == null) {
                return null;
            }

            estadoAnterior = ClienteAndroid.getEstadoConexion().intValue();

            // When the stored state is already "no connection", no probe is made; recovery is left
            // to that screen's reconnect button.
            if (estadoAnterior == ConexionUtil.TIPO_SIN_CONEXION) {
                return Boolean.TRUE;
            }

            // The probe pings servers over the network, which is why it runs in doInBackground
            // rather than on the UI thread.
            estadoActual = ConexionUtil.getEstadoConexion();

            return false;
        }

        @Override
        protected void onPostExecute(Boolean estadoAnteriorSinConexion) {
            super.onPostExecute(estadoAnteriorSinConexion);

            if (estadoAnteriorSinConexion == null) {
                return;
            }

            if (estadoAnteriorSinConexion) {
                // The cast relies on the current activity being ServidorSinConexionActivity
                // whenever the stored state is "no connection". A disabled button is taken as a
                // reconnection already in progress, so no click is issued.
                if(((ServidorSinConexionActivity) ClienteAndroid.getActividadActual()).reconectarButton.isEnabled()){
                    ((ServidorSinConexionActivity) ClienteAndroid.getActividadActual()).reconectarButton.callOnClick();
                }

            } else {
                Intent intent = null;
                if (estadoActual == ConexionUtil.TIPO_SIN_CONEXION) {

                    // A disabled connect button is taken to mean reauthentication is running, and
                    // that task is cancelled before the screen is left.
                    if(ClienteAndroid.getActividadActual() instanceof ConexionPresencialActivity){
                        if(!((ConexionPresencialActivity) ClienteAndroid.getActividadActual()).conexionPresencialButton.isEnabled()){
                            ((ConexionPresencialActivity) ClienteAndroid.getActividadActual()).reautenticarAsyncTask.cancel(true);
                        }
                    }else if(ClienteAndroid.getActividadActual() instanceof ConexionNoPresencialActivity){
                        if(!((ConexionNoPresencialActivity) ClienteAndroid.getActividadActual()).conexionNoPresencialButton.isEnabled()){
                            ((ConexionNoPresencialActivity) ClienteAndroid.getActividadActual()).reautenticarAsyncTask.cancel(true);
                        }
                    }


                    intent = new Intent(ClienteAndroid.getActividadActual(), ServidorSinConexionActivity.class);
                } else {
                    // An unchanged state leaves intent null, so no screen switch happens. Because
                    // a previous "no connection" state never reaches this branch, the only other
                    // change is remote to local, which opens the on-site screen.
                    if (estadoAnterior != estadoActual) {
                        if (estadoAnterior == ConexionUtil.TIPO_LOCAL && estadoActual == ConexionUtil.TIPO_REMOTA) {
                            intent = new Intent(ClienteAndroid.getActividadActual(), ConexionNoPresencialActivity.class);
                        } else {
                            intent = new Intent(ClienteAndroid.getActividadActual(), ConexionPresencialActivity.class);
                        }
                    }
                }

                if (intent != null) {

                    // Pending auction notifications are cleared before the current screen is
                    // replaced.
                    SubastaNotificaciones.borrarTodas();

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    ClienteAndroid.getActividadActual().startActivity(intent);
                    ClienteAndroid.getActividadActual().finish();

                    // The new state is stored only when a screen switch happens, so the next
                    // broadcast compares against the screen actually shown.
                    ClienteAndroid.setEstadoConexion(estadoActual);
                }
            }
        }
    }
}
