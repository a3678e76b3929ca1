/*
 * Shows an auction's pre-bid summary: header labels come from the Subasta passed in the launching
 * Intent, and a table has one row per turn fetched from the server. onCreate reads the auction and
 * binds the views. onStart checks that the auction is still in the MQTT pool; if it is not, it
 * goes back to SesionesActivity, and if it is, it fills the labels and starts
 * ObtenerTurnosAsyncTask. That task fetches the turns off the main thread and then rebuilds the
 * table on the main thread through anadirTurnoATabla, whose rows each open a lot-list dialog for
 * their turn.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.detallesubasta.util.EspecieLoteToString;
import gal.xunta.siscom.comandroid.activities.estadosubasta.util.TipoSubastaToString;
import gal.xunta.siscom.comandroid.activities.lotes.DialogoListaLotes;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.util.Informacion;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.EspecieLoteEnum;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.List;

public class PujasPreviasActivity extends ActividadConMenu {
	
	// Datos de sesión:
	private Context contexto = this;
    private TableLayout detalleSubastaTurnos = null;
    
    // Datos de la subasta:
    private Long idSubasta = null;
    private Subasta subasta = null;
    
    // Etiquetas y valores de la interfaz:
    private TextView lonjaTv = null;
    private TextView subastadorTv = null;
    private TextView tipoSubastaTv = null;
    private TextView tipoEspecieLoteTv = null;
    private TextView estadoSubastaTurnosEspecie = null;
    /**
     * True when the auction's lot kind code is "3"; set in onStart and read by anadirTurnoATabla
     * to hide the species and quantity cells.
     */
    private boolean subastaSinLotes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.arrow_back);

		// Recuperar la subasta de los parámetros:
		subasta = (Subasta) this.getIntent().getSerializableExtra("subasta");
		
		// The title is set only when the extra holds an auction, but onStart reads its id and so
		// needs it present.
		if (subasta != null) {
			setTitle(subasta.getDescripcionSubasta());
		}
		
		setContentView(R.layout.activity_pujasprevias);
		
		this.lonjaTv = this.findViewById(R.id.pujasPreviasLonjaValor);
		this.subastadorTv= this.findViewById(R.id.pujasPreviasSubastadorValor);
		this.tipoSubastaTv= this.findViewById(R.id.pujasPreviasTipoSubastaValor);
		this.tipoEspecieLoteTv = findViewById(R.id.detalleSubastaEspecieLote);
		this.detalleSubastaTurnos = this.findViewById(R.id.estadoSubastaTurnos);
		this.estadoSubastaTurnosEspecie = findViewById(R.id.estadoSubastaTurnosEspecie);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Bloquear el menú lateral cerrado:
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		this.idSubasta = subasta.getId();

		// Verificar que la subasta seleccionada esté realmente en el pool de MQTT:
		if (MQTTSubastaPool.obtener(idSubasta) == null) {
			// Without a pool entry the screen is not shown: it opens SesionesActivity without a
			// transition and finishes, so no labels are filled and no task starts.
			Intent i = new Intent(contexto, SesionesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		} else {
			lonjaTv.setText(subasta.getDenominacionEdificio());
			subastadorTv.setText(subasta.getSubastador() + "\n" + getResources().getString(R.string.comun_casa, subasta.getLonjaCasaSubastas()));
			
			tipoSubastaTv.setText(TipoSubastaToString.toString(subasta.getTipoSubasta()));
			tipoEspecieLoteTv.setText(EspecieLoteToString.toString(subasta.getEspecieLote()));
			
			// The task's row callbacks are posted to the main thread, so they run only after
			// onStart returns, by which time subastaSinLotes below has been set.
			new ObtenerTurnosAsyncTask().execute(subasta);
			
			// Header caption for the species column: BARCO and PRODUCTO get their own text, and
			// any other kind keeps the layout's text.
			EspecieLoteEnum ele = EspecieLoteEnum.get(subasta.getEspecieLote()); 
			if(ele.equals(EspecieLoteEnum.BARCO)){
				estadoSubastaTurnosEspecie.setText(R.string.detallesubasta_tabla_barco);
			}else{
				if(ele.equals(EspecieLoteEnum.PRODUCTO)){
					estadoSubastaTurnosEspecie.setText(R.string.tipo_subasta_producto);
				}
			}
			subastaSinLotes = subasta.getEspecieLote().equals("3");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (logo) item acts, by going back; every item is reported as handled because
        // the method returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
            	onBackPressed();
        }
		return true;
    }
	
	
	private class ObtenerTurnosAsyncTask extends AsyncTask<Subasta, List<TurnoSubasta>, Void> {
		
		// Subasta activa:
		private Subasta subasta = null;
		
		@Override
		protected Void doInBackground(Subasta... subastas) {
			try {
				subasta = subastas[0];
				
				// Uses the inherited usuario and the current token. A null list cancels the task,
				// so the table keeps the rows it already had.
				List<TurnoSubasta> turnos =ClienteAndroid.getServicio().detalleSubasta(usuario, ClienteAndroid.getTokenAutenticacion(), subasta.getId());
				
				if (turnos == null) {
					this.cancel(true);
				} else {
					this.publishProgress(turnos);
				}
			} catch (CompradorServiceException e) {
				// On a service error the message is shown with an Intent that leads back to
				// SesionesActivity, and the method then returns null as on success.
				Intent i = new Intent(contexto, SesionesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ClienteAndroid.publicarMensaje((Activity) contexto, e.getMensaje(), i);
			}
			
			return null;
		}
		

		@Override
		protected void onProgressUpdate(List<TurnoSubasta>... turnos) {
			if (turnos[0] != null) {
				// Conservar la fila de cabecera de la tabla:
				PujasPreviasActivity.this.detalleSubastaTurnos.removeViews(1, PujasPreviasActivity.this.detalleSubastaTurnos.getChildCount() - 1);
				for (TurnoSubasta turno : turnos[0]) {
					anadirTurnoATabla(turno, subasta);
				}
			}
		}
	}
	
	/**
	 * Inflates one row for a turn and appends it. The subasta parameter decides product versus
	 * species name and the quantity text, while the activity's own field decides whether the
	 * provider is shown.
	 */
	private void anadirTurnoATabla(final TurnoSubasta turno, Subasta subasta){
		TableRow tr = (TableRow) getLayoutInflater().inflate(R.layout.columna_pujasprevias, null);
		
		// 0 means no colour override; an exhausted turn sets a colour that is then applied to both
		// the product and the quantity text.
		int color = 0;
		
		TextView producto = (TextView) tr.getChildAt(0);
		TextView cantidad = tr.findViewById(R.id.cantidad);
		Button botonVerLotes = tr.findViewById(R.id.botonVerLotes);
		
		TextView especie = tr.findViewById(R.id.especieValor);
		RelativeLayout estadoSubastaEspecie = tr.findViewById(R.id.estadoSubastaTurnosEspecieValor);
		// Looked up on the activity, not on the row, so this is the header's quantity cell.
		TextView estadoSubastaTurnosCantidad = findViewById(R.id.estadoSubastaTurnosCantidad);
		
		// A turn with zero remaining quantity cannot open its lot list and is drawn in the
		// finished-auction colour.
		if (turno.getCantidadAsFloat() == 0) {
			botonVerLotes.setEnabled(false);
			color = getResources().getColor(R.color.subasta_terminada);
		} else {
			botonVerLotes.setEnabled(true);
		}
		String productoStr = "";
		EspecieLoteEnum tipo = subasta.getEspecieLoteEnum();
		if (tipo.equals(EspecieLoteEnum.PRODUCTO)) {
			productoStr = turno.getProducto();
		} else {
			productoStr = turno.getEspecie();
		}

		// Provider suffix on a new line: kind "2" shows the boat and other kinds the origin, so
		// species S with origin O becomes "S\n(O)".
		if (this.subasta.getMostrarProveedor() != null && this.subasta.getMostrarProveedor()) {

			productoStr = productoStr + "\n(";
			if (this.subasta.getEspecieLote().equals("2")) {
				productoStr = productoStr + turno.getBarco();
			} else {
				productoStr = productoStr + turno.getProcedencia();
			}
			productoStr = productoStr + ")";
		}
		
		producto.setText(productoStr);
		// Kind "3" hides the row's species cells and also the species and quantity headers, which
		// is repeated for every row.
		if(subastaSinLotes){
			ViewUtils.ocultar(especie);
			ViewUtils.ocultar(estadoSubastaEspecie);
			ViewUtils.ocultar(estadoSubastaTurnosEspecie);
			ViewUtils.ocultar(estadoSubastaTurnosCantidad);
		}
		if (color != 0) {
			producto.setTextColor(color);
		}
		
		cantidad.setText(Informacion.obtenerIndicadorCantidad(subasta, Informacion.obtenerNumEjemplaresTotal(turno.getLotesTurno()),
					ValorNumerico.formatear(turno.getCantidadAsFloat()), turno.getUnidad(), String.valueOf(turno.getLotes()), turno.getEnvase()));
		
		if (color != 0) {
			cantidad.setTextColor(color);
		}
		
		detalleSubastaTurnos.addView(tr);
		
		// The listener captures this turn, so each button opens the lot list of its own row.
		botonVerLotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarDialogoLotes(turno);
			}
		});
	
	}
	
	/**
	 * Opens the lot-list dialog for a turn and passes it the activity's current auction.
	 */
	private void mostrarDialogoLotes(TurnoSubasta turno) {
		DialogoListaLotes dialogo = new DialogoListaLotes(contexto, 
				turno, 
				subasta);
		
		dialogo.mostrar();
	}
	
}
