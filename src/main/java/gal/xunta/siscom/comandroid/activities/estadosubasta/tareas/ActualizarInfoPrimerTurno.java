/*
 * Fetches one turn's details in the background and writes them, together with the auction header,
 * into the views of the activity given to the constructor. doInBackground asks the service for the
 * turn identified by idTurno. It builds an InfoTurnoCVO with the formatted quantity, the product
 * or species name and flags read from the MQTT pool, then publishes it; a null answer cancels the
 * task instead. onProgressUpdate runs on the main thread, looks up views by id in that activity
 * and writes each field, using "-" for missing values, so the activity's layout has to contain
 * every estadoSubasta view it looks up.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta.tareas;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.detallesubasta.util.EspecieLoteToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.EstadoTurnoToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.TipoSubastaToString;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EstadoOperacionSubasta;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

public class ActualizarInfoPrimerTurno extends AsyncTask<Void, InfoTurnoCVO, Void>{
	
	private Activity actividad;
	private Long subastaId;
	private Subasta subasta;
	private Long idTurno;
	/**
	 * State codes compared with the turn's getEstado() in doInBackground.
	 */
	private final Integer INICIADO = 1;
	private final Integer CERRADO = 2;
	

	/**
	 * subastaId selects the MQTT pool entry, and idTurno selects the turn both in the service and
	 * in that entry. subasta supplies the header data and the display rules.
	 */
	public ActualizarInfoPrimerTurno(Activity actividad, Long subastaId, Subasta subasta, Long idTurno) {
		this.actividad = actividad;
		this.subastaId = subastaId;
		this.subasta = subasta;
		this.idTurno = idTurno;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// Runs off the main thread with the stored user and token. A null turn cancels the task,
		// so onProgressUpdate never runs and the views keep their previous content.
		TurnoSubasta turnoActivo= ClienteAndroid.getServicio()
				.detallesTurno(ClienteAndroid.getUsuario(), ClienteAndroid.getTokenAutenticacion(),  idTurno, null);
		if (turnoActivo == null) {
			cancel(true);
		} else {
			// Quantity text is built the same way as the rows of the pre-bid table: total
			// specimens across the turn's lots, formatted quantity, unit, lot count and packaging.
			String cantidad = Informacion.obtenerIndicadorCantidad(subasta, Informacion.obtenerNumEjemplaresTotal(turnoActivo.getLotesTurno()),
					ValorNumerico.formatear(turnoActivo.getCantidadAsFloat()), turnoActivo.getUnidad(),
					String.valueOf(turnoActivo.getLotes()), turnoActivo.getEnvase());
			String especie;
			// PRODUCTO auctions name the turn by its product, and every other kind by its species.
			EspecieLoteEnum tipo = EspecieLoteEnum.get(subasta.getEspecieLote());
			if (tipo.equals(EspecieLoteEnum.PRODUCTO)) {
				especie = turnoActivo.getProducto();
			} else {
				especie = turnoActivo.getEspecie();
			}
			
			// Several positions are passed as null. The starting price fills two positions,
			// asignacionDirecta becomes 1L or 0L and the state starts as NO_INICIADO. Reading the
			// cancelled-by-auctioneer flag needs a pool entry for subastaId holding an operation
			// for idTurno, otherwise the call dereferences null.
			InfoTurnoCVO turno = new InfoTurnoCVO(null, especie,
					turnoActivo.getArteCaptura(), turnoActivo.getProcedencia(),
					cantidad, turnoActivo.getPrecioInicialAsFloat(),
					turnoActivo.getPrecioInicialAsFloat(), null, null,
					turnoActivo.getPrecioPujaPreviaUsuarioAsFloat(), turnoActivo.getAsignacionDirecta() ? 1L : 0L,
					turnoActivo.getEnvase(), turnoActivo.getUnidad(), turnoActivo.getCantidadAsFloat(),
					Informacion.obtenerNumEjemplaresTotal(turnoActivo.getLotesTurno()), turnoActivo.getLotes(),
					turnoActivo.getMatricula(), turnoActivo.getCodigo(), EstadoOperacionSubasta.NO_INICIADO,
					turnoActivo.getTamanho(), turnoActivo.getZona(), turnoActivo.getTipoProveedor(), 
					turnoActivo.getUltimoPrecioAsFloat(), tipo,
					MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno)
							.isCanceladaPorSubastador());
			
			// Whenever the state equals INICIADO it also differs from CERRADO, so the test reduces
			// to "not CERRADO and not admitted in the pool". Such a turn is published as
			// PENDIENTE_ADMINSION, while a closed turn keeps NO_INICIADO.
			if ((turnoActivo.getEstado().equals(INICIADO) || !turnoActivo.getEstado().equals(CERRADO))
					&& !MQTTSubastaPool.obtener(subastaId).getOperacionTurno(idTurno).isTurnoAdmitido()) {
				turno.setEstado(EstadoOperacionSubasta.PENDIENTE_ADMINSION);
			}
			this.publishProgress(turno);
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(InfoTurnoCVO... infoTurno) {
		// The auction header is refreshed only when an auction was passed to the constructor.
		if (subasta != null) {
			int colorIniciada = ClienteAndroid.getContext().getResources().getColor(R.color.subasta_encurso);
			int colorNoIniciada = ClienteAndroid.getContext().getResources().getColor(R.color.puja_retirada);
			
			// Generar la descripción de la subasta:
			TextView tvLonja = this.actividad.findViewById(R.id.estadoSubastaLonjaValor);
			TextView tvSubasta = this.actividad.findViewById(R.id.estadoSubastaSubastaValor);
			TextView tvSubastador = this.actividad.findViewById(R.id.estadoSubastaSubastadorValor);
			TextView tvTipoSubasta = this.actividad.findViewById(R.id.estadoSubastaTipoSubastaValor);
			TextView tvEspecieLote = this.actividad.findViewById(R.id.estadoSubastaEspecieLote);
			
			tvLonja.setText(subasta.getDenominacionEdificio());
			// Date and time share one parenthesis: with description D, date F and time H it reads
			// "D (F H)", with only H "D (H)", and with neither just "D".
			String subastaDesc = subasta.getDescripcionSubasta();
			boolean concatenado = false;
			
			if ((subasta.getFecha() != null) && (subasta.getFecha().length() > 0)) {
				subastaDesc = subastaDesc + " (" + subasta.getFecha();
				concatenado = true;
			}
			
			if ((subasta.getHora() != null) && (subasta.getHora().length() > 0)) {
				subastaDesc = subastaDesc + (concatenado ? " " : " (") + subasta.getHora();
				concatenado = true;
			}
			
			if (concatenado) {
				subastaDesc = subastaDesc + ")";
			}

			// Marks attendance: a client building id equal to the auction's building code adds the
			// in-person text and the subasta_encurso background, and any other case adds the
			// remote text and the puja_retirada background.
			if (ClienteAndroid.getEdificioId() != null && ClienteAndroid.getEdificioId().equals(subasta.getCodigoEdificio())) {
				subastaDesc = subastaDesc + " " + ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_presencial);
				tvSubasta.setBackgroundColor(colorIniciada);
			} else {
				subastaDesc = subastaDesc + " " + ClienteAndroid.getContext().getResources().getString(R.string.estadosubasta_no_presencial);
				tvSubasta.setBackgroundColor(colorNoIniciada);
			}
			
			tvSubasta.setText(subastaDesc);
			
			tvSubastador.setText(subasta.getSubastador() + "\n" + ClienteAndroid.getContext().getResources().getString(R.string.comun_casa, subasta.getLonjaCasaSubastas()));
			tvTipoSubasta.setText(TipoSubastaToString.toString(subasta.getTipoSubasta()));
			tvEspecieLote.setText(EspecieLoteToString.toString(subasta.getEspecieLote()));
		}

		InfoTurnoCVO infoTurnoCVO = infoTurno[0];
		Button btnPujar = this.actividad.findViewById(R.id.estadoSubastaBotonPujar);
		TextView tvProximoLote = this.actividad.findViewById(R.id.estadoSubastaProximoLoteValor);
		TextView tvProcedencia = this.actividad.findViewById(R.id.estadoSubastaProcedenciaValor);
		TextView tvArteCaptura = this.actividad.findViewById(R.id.estadoSubastaArteCapturaValor);
		TextView tvCantidad = this.actividad.findViewById(R.id.estadoSubastaCantidadValor);
		TextView estadoSubastaPrecio = this.actividad.findViewById(R.id.estadoSubastaPrecio);
		TextView tvPrecioSalida = this.actividad.findViewById(R.id.estadoSubastaPrecioSalidaValor);
		TextView tvPrecioSalidaEuro = this.actividad.findViewById(R.id.estadoSubastaPrecioSalidaEuro);
		TextView estadoSubastaPrecioEuro = this.actividad.findViewById(R.id.estadoSubastaPrecioEuro);
		TextView tvEstadoValor = this.actividad.findViewById(R.id.estadoSubastataEstadoValor);
		LinearLayout linearEnCurso = this.actividad.findViewById(R.id.estadoSubastaEnCurso);
		LinearLayout linearEnCurso2 = this.actividad.findViewById(R.id.estadoSubastaEnCurso2);
		TextView tvMatricula = this.actividad.findViewById(R.id.estadoSubastaMatricula);
		TextView tvCodigo = this.actividad.findViewById(R.id.estadoSubastaCodigo);
		TextView tvTamano = this.actividad.findViewById(R.id.estadoSubastaTamanoValor);
		TextView tvZona = this.actividad.findViewById(R.id.estadoSubastaZonaValor);
		TextView tvTipoProveedor = this.actividad.findViewById(R.id.estadoSubastaTipoProveedorValor);
		ProgressBar pbEstadoSubastaPujaActiva = this.actividad.findViewById(R.id.pbEstadoSubastaPujaActiva);
		LinearLayout linearPrepuja = this.actividad.findViewById(R.id.estadoSubastaPrepuja);
		TextView tvProximoLoteEtiqueta = this.actividad.findViewById(R.id.estadoSubastaProximoLoteEtiqueta);
		
	
		// The in-progress block is made visible on every update.
		ViewUtils.mostrar(linearEnCurso);
		
		// Product auctions relabel the next-lot caption, while other kinds keep the layout's
		// caption.
		if(infoTurnoCVO.getTipoSubasta().equals(EspecieLoteEnum.PRODUCTO)){
			tvProximoLoteEtiqueta.setText(this.actividad.getString(R.string.tipo_subasta_producto));
		}
		
		if (infoTurnoCVO.getLote() != null) {
			tvProximoLote.setText(infoTurnoCVO.getLote());
		} else {
			tvProximoLote.setText("-");
		}
		
		// Lot kind "3" hides the second in-progress block.
		if(subasta.getEspecieLote().equals("3")){
			ViewUtils.ocultar(linearEnCurso2);
		}
		
		if (infoTurnoCVO.getArteCaptura() != null) {
			tvArteCaptura.setText(infoTurnoCVO.getArteCaptura());
		} else {
			tvArteCaptura.setText("-");
		}
		
		// Origin, registration and code appear only when the auction shows providers and the value
		// is non-empty; otherwise they show "-".
		if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() && infoTurnoCVO.getProcedencia() != null && !infoTurnoCVO.getProcedencia().isEmpty()) {
			tvProcedencia.setText(infoTurnoCVO.getProcedencia());
		} else {
			tvProcedencia.setText("-");
		}
		
		if (infoTurnoCVO.getCantidad() != null) {
			tvCantidad.setText(infoTurnoCVO.getCantidad());
		} else {
			tvCantidad.setText("-");
		}
		
		// The last price wins over the current price, and when both are null the label keeps its
		// previous text.
		if (infoTurnoCVO.getUltimoPrecio() != null) {
			estadoSubastaPrecio.setText(ValorNumerico.formatear(infoTurnoCVO.getUltimoPrecio()));
		} else if (infoTurnoCVO.getPrecioActual() != null) {
			estadoSubastaPrecio.setText(ValorNumerico.formatear(infoTurnoCVO.getPrecioActual()));
		}
		
		if (infoTurnoCVO.getPrecioSalida() != null) {
			tvPrecioSalida.setText(ValorNumerico.formatear(infoTurnoCVO.getPrecioSalida()));
		} else {
			tvPrecioSalida.setText("-");
		}
		
		// The spinner shows only for EN_MARCHA. Any non-null state also reveals the pre-bid block,
		// which this method never hides again.
		if (infoTurnoCVO.getEstado() != null) {
			if (infoTurnoCVO.getEstado().equals(EstadoOperacionSubasta.EN_MARCHA)) {
				pbEstadoSubastaPujaActiva.setVisibility(View.VISIBLE);
			} else {
				pbEstadoSubastaPujaActiva.setVisibility(View.GONE);
			}
			
			tvEstadoValor.setText(EstadoTurnoToString.toString(infoTurnoCVO.getEstado(), infoTurnoCVO.isCanceladaPorSubastador()));
			
			ViewUtils.mostrar(linearPrepuja);
		} else {
			pbEstadoSubastaPujaActiva.setVisibility(View.GONE);
			tvEstadoValor.setText("-");
		}

		if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() && infoTurnoCVO.getMatricula() != null && !infoTurnoCVO.getMatricula().isEmpty()) {
			tvMatricula.setText(infoTurnoCVO.getMatricula());
		} else {
			tvMatricula.setText("-");
		}
		
		if (subasta.getMostrarProveedor() != null && subasta.getMostrarProveedor() && infoTurnoCVO.getCodigo() != null && !infoTurnoCVO.getCodigo().isEmpty()) {
			tvCodigo.setText(infoTurnoCVO.getCodigo());
		} else {
			tvCodigo.setText("-");
		}
		
		// Bidding is enabled only for an EN_MARCHA turn whose current price is not 0.
		if (infoTurnoCVO.getEstado() != null && infoTurnoCVO.getEstado().equals(EstadoOperacionSubasta.EN_MARCHA) && !infoTurnoCVO.getPrecioActual().equals(0f)) {
			btnPujar.setEnabled(true);
		} else {
			btnPujar.setEnabled(false);
		}
		
		// Both euro labels get the same per-unit indicator, and with no unit they keep their text.
		if (infoTurnoCVO.getUnidad() != null) {
			tvPrecioSalidaEuro.setText(Informacion.obtenerIndicadorUnidad(this.subasta.getPorUnidad(),infoTurnoCVO.getUnidad()));
			estadoSubastaPrecioEuro.setText(Informacion.obtenerIndicadorUnidad(this.subasta.getPorUnidad(),infoTurnoCVO.getUnidad()));
		}
		
		// Size, zone and provider type show "-" only when null; an empty string is written as it
		// is.
		if (infoTurnoCVO.getTamanho() != null) {
			tvTamano.setText(infoTurnoCVO.getTamanho());
		} else {
			tvTamano.setText("-");
		}
		
		if (infoTurnoCVO.getZona() != null) {
			tvZona.setText(infoTurnoCVO.getZona());
		} else {
			tvZona.setText("-");
		}
		
		if (infoTurnoCVO.getTipoProveedor() != null) {
			tvTipoProveedor.setText(infoTurnoCVO.getTipoProveedor());
		} else {
			tvTipoProveedor.setText("-");
		}
		
	}
}
