package gal.xunta.siscom.comandroid.activities.servicios;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.servicios.adapter.ListaDetalleVentasAdapter;
import gal.xunta.siscom.comandroid.activities.servicios.adapter.ListaVentasAdapter;

/**
 * Fragment que muestra la información de la opción de ventas del menú principal de la aplicación.
 */
public class VentasFragment extends Fragment {

    /**
     * true shows the general list of sales; false shows the detailed sales of one header from that
     * list.
     */
    static VentasFragment newInstance(boolean ventas) {
        VentasFragment fragment = new VentasFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("ventas", ventas);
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
        View view = inflater.inflate(R.layout.fragment_ventas, container, false);
        RecyclerView listaRecyclerView = view.findViewById(R.id.listaVentasRecyclerView);

        // Si el Fragment va a mostrar la lista general de las ventas
        if (getArguments().getBoolean("ventas")) {

            // Obtiene el adapter y lo asigna al recyclerView.
            ListaVentasAdapter adapter = new ListaVentasAdapter(activity);
            listaRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            listaRecyclerView.setAdapter(adapter);

            // Si cuando el usuario accede a la opción todavía no tenemos las ventas detalladas en
            // memoria, es la primera vez que accede a ellas.
            if (activity.detalleVentas == null) {
                // Only a first visit, with no detail cached, reports VENTAS. Returning from a
                // detail leaves the activity state unchanged.
                activity.actualizarActividad(ServiciosActivity.Estado.VENTAS);
            } else {
                // -1 marks that no scroll position is saved. The saved position and offset are
                // restored once and then reset, so a later creation does not jump again.
                if (activity.posicionScrollVentas != -1) {
                    ((LinearLayoutManager) listaRecyclerView.getLayoutManager()).scrollToPositionWithOffset(activity.posicionScrollVentas, activity.offsetScrollVentas);
                    activity.posicionScrollVentas = -1;
                    activity.offsetScrollVentas = -1;
                }
                // Borramos los valores en cache existentes.
                activity.estadoCabecerasVentas = null;
                // With both caches cleared, the next creation of the general list takes the
                // first-visit branch and reports VENTAS again.
                activity.detalleVentas = null;
            }
        }
        // En caso contrario el Fragment va a mostrar la lista de las ventas detalladas de una
        // cabecera de la lista general de las ventas.
        else {
            // Obtiene el adapter y lo asigna al recyclerView.
            ListaDetalleVentasAdapter adapter = new ListaDetalleVentasAdapter(activity);
            // The detail adapter reads from the activity itself, so this branch reports no state.
            listaRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            listaRecyclerView.setAdapter(adapter);
        }
        return view;
    }
}
