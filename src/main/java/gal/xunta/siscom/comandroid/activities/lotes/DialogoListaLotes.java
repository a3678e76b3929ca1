/*
 * Builds and shows a dialog that lists each lot of an auction turn as a row of a table. The
 * constructor only stores the context, turn and auction. mostrar inflates the dialog layout and
 * adds one row per LoteTurno to its table before the dialog is shown. The auction's settings
 * decide whether each row shows the lot's provenance, and they are also passed to the helper that
 * formats the quantity.
 */
package gal.xunta.siscom.comandroid.activities.lotes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.LoteTurno;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

/**
 * Clase que muestra un dialog con la lista de lotes que componen un turno.
 */
public class DialogoListaLotes {

	private Context contexto;
	private TurnoSubasta turno;
	private Subasta subasta;

	public DialogoListaLotes(Context contexto, TurnoSubasta turno, Subasta subasta) {
		this.contexto = contexto;
		this.turno = turno;
		this.subasta = subasta;
	}

	public void mostrar() {
		View view = LayoutInflater.from(contexto).inflate(R.layout.dialog_lotes, null);
		TableLayout layout = view.findViewById(R.id.lotes);
		AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
		builder.setView(view);
		builder.setTitle(contexto.getString(R.string.dialogo_lotes_titulo));
		// Back presses and taps outside do not close the dialog, so the close button is the only
		// way to dismiss it.
		builder.setCancelable(false)
				.setPositiveButton(contexto.getResources().getString(R.string.comun_cerrar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// Rows follow the order of the turn's lot list; with an empty list the dialog still opens
		// with an empty table.
		for (LoteTurno loteTurno : turno.getLotesTurno()) {
			TableRow row = (TableRow) LayoutInflater.from(contexto).inflate(R.layout.columna_lotes, null);
			TextView textoEspecie = row.findViewById(R.id.especie);
			TextView textoCantidad = row.findViewById(R.id.cantidad);

			// Checking for null first avoids unboxing a null Boolean, which would throw. For
			// example, species "X", provenance "P" and weighing 3 give "X\n(P - 3)" when the flag
			// is true, and "X\n(3)" otherwise.
			String especie = loteTurno.getEspecie() + "\n(" + (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() ? (loteTurno.getProcedencia() + " - "): "");
			textoEspecie.setText(especie + loteTurno.getNumPesada() + ")");

			// The first line holds the quantity text from Informacion, built from the number of
			// specimens, formatted quantity, unit, container count and container type. The second
			// line holds the size label followed by the size.
			String cantidad = String.format("%s\n%s %s", Informacion.obtenerIndicadorCantidad(subasta,
					loteTurno.getNumEjemplares().intValue(), ValorNumerico.formatear(loteTurno.getCantidadAsFloat()),
					loteTurno.getUnidad(), String.valueOf(loteTurno.getNumeroEnvases()), loteTurno.getEnvase()),
					contexto.getString(R.string.dialogo_lotes_tamano), loteTurno.getTamanho());

			textoCantidad.setText(cantidad);

			layout.addView(row);
		}
		builder.show();
	}


}
