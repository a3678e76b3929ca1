/*
 * Fragment that shows a load error screen with a retry button inside ServiciosActivity. When its
 * view is created, it reports the ERROR state to the host. A tap on the button sets the state to
 * CARGANDO and then asks the activity to retry loading.
 */
package gal.xunta.siscom.comandroid.activities.servicios;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import gal.xunta.siscom.comandroid.R;

/**
 * Fragment que muestra un error de carga con la opción de reintentar.
 */
public class ErrorFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ServiciosActivity serviciosActivity = (ServiciosActivity)this.getActivity();
        View view = inflater.inflate(R.layout.fragment_error, container, false);
        Button reintentarButton = view.findViewById(R.id.reintentarButton);
        reintentarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state switches to loading before the retry starts, so the screen reflects
                // the new attempt.
                serviciosActivity.actualizarActividad(ServiciosActivity.Estado.CARGANDO);
                serviciosActivity.reintentarCargarEstado();
            }
        });
        // The host learns of the error state every time this view is built, including on
        // recreation.
        serviciosActivity.actualizarActividad(ServiciosActivity.Estado.ERROR);
        return view;
    }

}
