package gal.xunta.siscom.comandroid.activities.servicios;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import gal.xunta.siscom.comandroid.R;

/**
 * Clase utilizada para gestionar la obtención de fechas del usuario.
 */
public class DatePickerFragment extends DialogFragment {

	/**
	 * Objeto utilizado para ejecutar acciones cuando se conjuge la fecha.
	 */
	private DatePickerDialog.OnDateSetListener listener;

	/**
	 * Nueva instancia.
	 *
	 * @param fechaActual Fecha seleccionada en este momento.
	 * @param fechaMinimaEnMilisegundos Fecha minima (en milisegundos) que puede seleccionar el
	 *                                  usuario. Indicar -1 para no establecer fecha minima.
	 * @param fechaMaximaEnMilisegundos Fecha máxima (en milisegundos) que puede seleccionar el
	 *                                  usuario.
	 * @param listener Objeto listener utilizado para ejecutar acciones cuando se conjuga la fecha.
	 */
	static DatePickerFragment newInstance(String fechaActual, long fechaMinimaEnMilisegundos, long
			fechaMaximaEnMilisegundos, DatePickerDialog.OnDateSetListener listener) {
		DatePickerFragment fragment = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putString("fecha_actual", fechaActual);
		// -1 means no lower bound. The key is then left out, and onCreateDialog uses its absence
		// to choose the "desde" title.
		if (fechaMinimaEnMilisegundos != -1) {
			bundle.putLong("fecha_minima_en_milisegundos", fechaMinimaEnMilisegundos);
		}
		bundle.putLong("fecha_maxima_en_milisegundos", fechaMaximaEnMilisegundos);
		fragment.setArguments(bundle);
		// The listener is kept in a field, not in the arguments, so only instances built through
		// newInstance carry it.
		fragment.setListener(listener);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// fecha_actual must be "dd/MM/yyyy". Fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		String[] partesFecha = getArguments().getString("fecha_actual").split("/");
		int agno = Integer.parseInt(partesFecha[2]);
		// DatePickerDialog months are zero-based, so a month part of 11 becomes 10.
		int mes = Integer.parseInt(partesFecha[1]) - 1;
		int dia = Integer.parseInt(partesFecha[0]);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this.listener,
				agno, mes, dia);

		// Si esta establecida la fecha mínima que puede seleccionar el usuario, el dialog es
		// para seleccionar la fecha hasta; en caso contrario, la fecha desde.
		if (getArguments().containsKey("fecha_minima_en_milisegundos")) {
			datePickerDialog.setTitle(getString(R.string.hasta));
			datePickerDialog.getDatePicker().setMinDate(getArguments().getLong("fecha_minima_en_milisegundos"));
		} else {
			datePickerDialog.setTitle(getString(R.string.desde));
		}

		// The upper bound is applied in both modes, whether picking "desde" or "hasta".
		datePickerDialog.getDatePicker().setMaxDate(getArguments().getLong("fecha_maxima_en_milisegundos"));
		return datePickerDialog;
	}

	/**
	 * Establecer el listener.
	 *
	 * @param listener Listener.
	 */
	private void setListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

}
