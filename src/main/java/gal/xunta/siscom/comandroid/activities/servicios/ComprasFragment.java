/*
 * Fragment that shows a vertical list of purchases built by ListaComprasAdapter for a range of
 * group positions. newInstance stores the first and last group positions in the arguments bundle,
 * and onCreateView reads them back to build the adapter. The fragment must be created through
 * newInstance, or getArguments returns null. It expects ServiciosActivity as its host and tells it
 * the state is COMPRAS once the list is attached.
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
import gal.xunta.siscom.comandroid.activities.servicios.adapter.ListaComprasAdapter;

public class ComprasFragment extends Fragment {

    /**
     * Values kept in the arguments bundle are restored when the system recreates the fragment,
     * unlike fields set through a constructor.
     */
    static ComprasFragment newInstance(int posicionPrimerGrupo, int posicionUltimoGrupo) {
        ComprasFragment fragment = new ComprasFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("posicion_primer_grupo", posicionPrimerGrupo);
        bundle.putInt("posicion_ultimo_grupo", posicionUltimoGrupo);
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
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        final ServiciosActivity activity = (ServiciosActivity)this.getActivity();
        View view = inflater.inflate(R.layout.fragment_compras, container, false);
        RecyclerView listaRecyclerView = view.findViewById(R.id.listaComprasRecyclerView);
        final ListaComprasAdapter adapter = new ListaComprasAdapter(activity, getArguments().getInt("posicion_primer_grupo"), getArguments().getInt("posicion_ultimo_grupo"));
        listaRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        listaRecyclerView.setAdapter(adapter);
        // The state is reported only after the adapter and layout manager are in place.
        activity.actualizarActividad(ServiciosActivity.Estado.COMPRAS);
        return view;
    }

}
