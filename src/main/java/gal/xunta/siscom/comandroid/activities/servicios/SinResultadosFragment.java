package gal.xunta.siscom.comandroid.activities.servicios;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gal.xunta.siscom.comandroid.R;

/**
 * Fragment que muestra que la consulta no ha devuelto resultados.
 */
public class SinResultadosFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is ServiciosActivity.
        final ServiciosActivity serviciosActivity = (ServiciosActivity)this.getActivity();
        View view = inflater.inflate(R.layout.fragment_sin_resultados, container, false);
        // Reports the SIN_RESULTADOS state every time this view is created, so the filter summary
        // stays visible above the message.
        serviciosActivity.actualizarActividad(ServiciosActivity.Estado.SIN_RESULTADOS);
        return view;
    }

}
