/*
 * Fragment that shows a vertical list of quotations starting from a given date, built by
 * ListaCotizacionesAdapter. newInstance stores the date string in the arguments bundle, and
 * onCreateView passes it unchanged to the adapter. The host must be ServiciosActivity, which is
 * told the state is COTIZACIONES after the list is set up.
 */
package gal.xunta.siscom.comandroid.activities.servicios;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.servicios.adapter.ListaCotizacionesAdapter;

/**
 * Fragment que muestra la información de la opción de cotizaciones del menú principal de la
 * aplicación.
 */
public class CotizacionesFragment extends Fragment {

    /**
     * Keeping the date in the arguments bundle lets it survive fragment recreation, and
     * getArguments is null unless this factory is used.
     */
    static CotizacionesFragment newInstance(String desdeFecha) {
        CotizacionesFragment fragment = new CotizacionesFragment();

        Bundle bundle = new Bundle();
        bundle.putString("desde_fecha", desdeFecha);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ServiciosActivity activity = (ServiciosActivity)this.getActivity();
        View view = inflater.inflate(R.layout.fragment_cotizaciones, container, false);
        RecyclerView listaRecyclerView = view.findViewById(R.id.listaCotizacionesRecyclerView);
        // The date string is passed to the adapter as it was given, with no parsing here.
        final ListaCotizacionesAdapter adapter = new ListaCotizacionesAdapter(activity, getArguments().getString("desde_fecha"));
        listaRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        listaRecyclerView.setAdapter(adapter);
        // The host is notified only after the adapter is attached.
        activity.actualizarActividad(ServiciosActivity.Estado.COTIZACIONES);
        return view;
    }


}
