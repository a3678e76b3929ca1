package gal.xunta.siscom.comandroid.activities.historico;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.util.ViewUtils;
import gal.xunta.siscom.comandroid.activities.validador.Validador;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.Historico;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaHistorico;
import gal.xunta.siscom.comandroid.util.ValorNumerico;
import gal.xunta.siscom.comandroid.v2.entities.Puja;
import gal.xunta.siscom.comandroid.v2.entities.TurnoSubasta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Paginated list of the user's bids, with a filter dialog, a summary dialog and a per-bid turno
 * detail dialog. The filter and page travel as Intent extras and a new request is made on each
 * start.
 */
public class HistoricoSubastasActivity extends ActividadConMenu {
	
	/**numero de elemetos de la consulta al servicio */
	private static final Integer NUM_ELEMENTOS = 5;
	
	/** Contexto de ejecucion */
	private Context context = this;
	/** Tabla con el historico de pujas */
	private TableLayout historicoTabla = null;
	/** Boton para retroceder en la paginacion */
	private Button botonAnterior = null;
	/** Boton para avanzar en la paginacion */
	private Button botonSiguiente = null;
	/** Texto informativo para el historico vacio */
	private TextView mensajeVacio = null;	
	/** Intent de la peticion actual */
	private Intent peticion = null;
	/** Objeto para mantener la consulta realizada al historico */
	private ConsultaHistorico consulta = null;	
	/** Flag para saber si se ha pulsado el boton borrar en un datepicker */
	private Boolean borrar = false;
	/** Campo con el dia inicial del filtro */
	private TextView diaInicio = null;
	/** Campo con el dia final del filtro */
	private TextView diaFin = null;		
	/** Objeto que controla la validacion */
	private Validador validador = null;
	/** Id para el dialogo de seleccion de fecha inicio*/
	final int DIALOGO_DIA_INICIO = 0;
	/** Id para el dialogo de seleccion de fecha fin */
	final int DIALOGO_DIA_FIN = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Coloco el icono de la app en la Action Bar
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.menu);
    	
    	// colocamos el titulo
    	this.setTitle(R.string.menu_historico_subastas);
    	
    	// Inicializamos componentes comunes a todas las paginas
    	this.setContentView(R.layout.activity_historicosubastas);

    	historicoTabla = findViewById(R.id.historicoSubastasTabla);
    	botonAnterior = findViewById(R.id.historicoSubastasAnterior);
    	botonSiguiente= findViewById(R.id.historicoSubastasSiguiente);
    	mensajeVacio = findViewById(R.id.historicoSubastasVacio);
    	
    	// Inicializo el validador
    	validador = new Validador();	
    	
    	// Al pulsar sobre el boton retroceder solo tenemos que tener en cuenta que hemos
    	// cargado la pagina actual, con lo cual tendremos que cargar la anterior
    	botonAnterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// consulta is filled by the background task. These buttons only become visible
				// after that task publishes, so consulta is set by the time they can be pressed.
				Intent peticion = new Intent(context, HistoricoSubastasActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses the instance already in the back stack instead
				// of stacking a new one per page. The extras carry the current filter plus the new
				// page number.
				peticion.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				peticion.putExtra("especie", consulta.getEspecie());
				peticion.putExtra("fechaInicio", consulta.getFechaInicio());
				peticion.putExtra("fechaFin", consulta.getFechaFin());
				// Anterior is only shown when pagina > 1, so the page sent here never drops below
				// 1.
				peticion.putExtra("pagina", consulta.getPagina() - 1);
				peticion.putExtra("confirmada", consulta.getConfirmada());
				startActivity(peticion);
			}
		});
    	
    	// Al pulsar sobre el boton avanzar solo tenemos que tener en cuenta que hemos
    	// cargado la pagina actual, con lo cual tendremos que cargar la siguiente
    	botonSiguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent peticion = new Intent(context, HistoricoSubastasActivity.class);
				peticion.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				peticion.putExtra("especie", consulta.getEspecie());
				peticion.putExtra("fechaInicio", consulta.getFechaInicio());
				peticion.putExtra("fechaFin", consulta.getFechaFin());
				peticion.putExtra("pagina", consulta.getPagina() + 1);
				peticion.putExtra("confirmada", consulta.getConfirmada());
				startActivity(peticion);
			}
		});
  
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// The pages and the filter come back to this instance: onResume loads the new request.
    	setIntent(intent);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Oculto todos los campos que luego mostraremos una vez validada la peticion
    	ViewUtils.ocultar(historicoTabla);
    	ViewUtils.ocultar(botonAnterior);
    	ViewUtils.ocultar(botonSiguiente);
    	ViewUtils.ocultar(mensajeVacio);
    	
    	// Obtengo la informacion de la peticion que tengo que mostrar
		peticion = this.getIntent();
			
		// Ahora obtenemos el historico de pujas asociadas al usuario
		(new ObtenerHistoricoSubastasAsyncTask()).execute();   	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_actividad, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The home icon toggles the side drawer. Any item other than the summary action opens the
    	// filter dialog.
    	if(item.getItemId() == android.R.id.home) {
			// Cuando pulsemos sobre el icono de la aplicacion abrimos el menu lateral
			if(drawerLayout.isDrawerOpen(Gravity.START))
				drawerLayout.closeDrawer(Gravity.START);
			else
				drawerLayout.openDrawer(Gravity.START);
					
		} else {
			// Cuando pulsemos sobre el icono de busqueda abrimos el dialogo
			if(item.getItemId() == R.id.accionVerResumen) {
				dialogoResumenPujas();
			} else {
				dialogoFiltrarPujas();
			}
		}
		
		return true;
     }
    
    // Dialogo a mostrar cuando se pulse el boton de ver resumen
	protected void dialogoResumenPujas() {
		// Creamos el dialogo a partir de su layout
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogoResumenPujas = inflater.inflate(R.layout.dialog_resumenpujas, null);
		// Configuramos el builder del dialogo
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogoResumenPujas);
		builder.setTitle(getString(R.string.resumenpujas_titulo)).setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		
		(new ObtenerResumenHistoricoSubastasAsyncTask(dialogoResumenPujas)).execute();
	}	
	
	// Dialogo a mostrar cuando se pulse sobre un elemento del historico 
	protected void dialogoDetallesTurno(final Puja puja) {
		// Creamos el dialogo a partir de su layout
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogoDetalleTurno = inflater.inflate(R.layout.dialog_detalleturno, null);
		// Configuramos el builder del dialogo
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogoDetalleTurno);
		builder.setTitle(getString(R.string.detalleturno_titulo)).setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
		
		(new ObtenerDetalleTurnoAsyncTask(dialogoDetalleTurno, puja)).execute();
	}	
	
	// Campos para el dialogo de filtrado
	protected void dialogoFiltrarPujas() {
		// Como el filtro es complejo, creamos un objeto view con el layout del dialogo
		LayoutInflater inflater = LayoutInflater.from(context);
		final View dialogoFiltrar = inflater.inflate(R.layout.dialog_filtrarhistorico, null);
		// Configuramos el builder para mostar el dialogo con el filtro
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogoFiltrar);
		builder.setTitle(getString(R.string.dialogo_filtro_historico_titulo)).setCancelable(true);
		
		// Mostramos el spinner con los posibles valores del estado
		List<EstadoSubasta> listaEstado = new ArrayList<EstadoSubasta>();
	    // A null id means "todas". Ids 0 to 3 are sent as the "confirmada" value, and ArrayAdapter
	    // shows each item by its toString().
	    listaEstado.add(new EstadoSubasta(null, getResources().getString(R.string.dialogo_filtro_historico_estado_todas)));
	    listaEstado.add(new EstadoSubasta(new Long(0), getResources().getString(R.string.dialogo_filtro_historico_estado_confirmada)));
	    listaEstado.add(new EstadoSubasta(new Long(1), getResources().getString(R.string.dialogo_filtro_historico_estado_noconfirmada)));
	    listaEstado.add(new EstadoSubasta(new Long(2), getResources().getString(R.string.dialogo_filtro_historico_estado_previaganada)));
	    listaEstado.add(new EstadoSubasta(new Long(3), getResources().getString(R.string.dialogo_filtro_historico_estado_previanoganada)));
	    @SuppressWarnings({ "unchecked", "rawtypes" })
		final Spinner spinner = dialogoFiltrar.findViewById(R.id.filtroHistoricoEstadoValor);
	    ArrayAdapter<EstadoSubasta> arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, listaEstado);
	    spinner.setAdapter(arrayAdapter);
		
		// Cuando pulsemos sobre el campo fecha seleccionamos un datepicker
		final TextView especie = dialogoFiltrar.findViewById(R.id.filtroHistoricoEspecieValor);
		// These are fields, not locals, because the date picker listeners in onCreateDialog write
		// to them. Each time the filter dialog opens they are reassigned, so the listeners always
		// reach the views of the latest dialog.
		diaInicio = dialogoFiltrar.findViewById(R.id.filtroHistoricoFechaInicial);		
		// Not focusable, so a tap opens the date picker instead of the keyboard.
		diaInicio.setFocusable(false);
		diaInicio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				borrar = false;
				showDialog(DIALOGO_DIA_INICIO);
			}
		});
		// Cuando pulsemos sobre el campo fecha seleccionamos un datepicker	
		diaFin = dialogoFiltrar.findViewById(R.id.filtroHistoricoFechaFinal);	
		diaFin.setFocusable(false);
		diaFin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				borrar = false;
				showDialog(DIALOGO_DIA_FIN);
			}
		});
		
		// Mostramos el dialogo
		final AlertDialog alert = builder.create();
		alert.show();	
		
		// Boton para aceptar el filtrado
		final Button botonAceptar = dialogoFiltrar.findViewById(R.id.filtroHistoricoAceptar);
		// Boton para cancelar
		Button botonCancelar = dialogoFiltrar.findViewById(R.id.filtroHistoricoCancelar);
		
		// Listener para el boton cancelar
		botonCancelar.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Cerramos el dialogo sin aplicar el filtro
				alert.cancel();	
			}
		});
		
		// Listener para el boton aceptar
		botonAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pasamos a validar los datos el filtro
				validador.limpiarErrores();
				if(!validador.hayErrores()) {
					// Recuperamos el valor seleccionado del estado
					EstadoSubasta valorEstado = (EstadoSubasta)spinner.getSelectedItem();

					// Recuperamos cada uno de los campos con el filtro que el usuario ha seleccionado
					String valorEspecie = especie.getText().toString();
					String valorFechaInicio = diaInicio.getText().toString().equals("") ? "" : diaInicio.getText().toString();
					String valorFechaFin = diaFin.getText().toString().equals("") ? "" : diaFin.getText().toString();
					
					// Quitar el dialogo
					alert.dismiss();
					
					// Le pasamos a la actividad los datos seleccionados por el usuario
					final Intent peticion = new Intent(context, HistoricoSubastasActivity.class);
					peticion.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					peticion.putExtra("especie", valorEspecie);
					peticion.putExtra("fechaInicio", valorFechaInicio);
					peticion.putExtra("fechaFin", valorFechaFin);
					// Applying a new filter always restarts at page 1.
					peticion.putExtra("pagina", 1);
					// Only states with an id are sent. For "todas" the extra is left out, so the
					// reading side falls back to -1 and does not filter.
					if(valorEstado.getId() != null)
						peticion.putExtra("confirmada", valorEstado.getId().intValue());
					// Lanzamos la actividad con el filtrado
					startActivity(peticion);						
				} else {
					// Mostramos los errores ocurridos
					validador.mostrarErrores();
				}
			}
		});
	}	
	
	/** Metodo para anadir una puja a la tabla con el historico */
	@SuppressWarnings("deprecation")
	private void anadirPujaATabla(final Puja puja, final Boolean anhadirFecha) {
		int colorTexto = 0;
		// A null confirmation is shown with the same colour as a withdrawn bid.
		if(puja.getConfirmada() != null && puja.getConfirmada()) {
			colorTexto = getResources().getColor(R.color.puja_confirmada);
		} else {
			colorTexto = getResources().getColor(R.color.puja_retirada);
		}	
		
		// Anhadimos la fecha como una fila independiente
		if(anhadirFecha) {
			TableRow fila = new TableRow(context);
			TextView fecha = new TextView(context);
			// Width 0 with weight 0.25 lets the weight alone size the date cell.
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
							0, 
							TableRow.LayoutParams.FILL_PARENT, 
							0.25f);		
			layoutParams.setMargins(1, 1, 1, 1);
	
			fecha.setBackgroundColor(getResources().getColor(R.color.subasta_fondo_celda));
			fecha.setGravity(Gravity.CENTER);
			fecha.setTextSize(13);
			fecha.setPadding(3, 3, 3, 3);
			fecha.setLayoutParams(layoutParams);
			fecha.setText(puja.getFecha());
			
			fila.addView(fecha);
			historicoTabla.addView(fila);	
		}

		// The cells are read by position. The children of columna_historico must stay in the order
		// background, hora, subasta, lonja, especie, puntuacion.
		TableRow columnaHistorico = (TableRow)getLayoutInflater().inflate(R.layout.columna_historico, null);
		View fondo = columnaHistorico.getChildAt(0);
		TextView hora = (TextView)columnaHistorico.getChildAt(1);
		TextView subasta = (TextView)columnaHistorico.getChildAt(2);
		TextView lonja = (TextView)columnaHistorico.getChildAt(3);
		TextView especie = (TextView)columnaHistorico.getChildAt(4);
		TextView puntuacion = (TextView)columnaHistorico.getChildAt(5);

		fondo.setBackgroundColor(colorTexto);
		hora.setTextColor(colorTexto);
		hora.setText(puja.getHora());
		subasta.setTextColor(colorTexto);
		subasta.setText(puja.getSubasta());
		lonja.setTextColor(colorTexto);
		// comun_casa is a format string that takes the lonja denomination as its argument.
		lonja.setText(getResources().getString(R.string.comun_casa, puja.getDenominacionLonjaVendeduria()));
		especie.setTextColor(colorTexto);
		especie.setText(puja.getEspecie());
		puntuacion.setTextColor(colorTexto);
		// The amount is shown in euros, with the previa label on a second line for advance bids.
		puntuacion.setText(ValorNumerico.formatear(puja.getPujaAsFloat()) +  " \u20ac" +
				(Boolean.TRUE.equals(puja.getPrevia()) ? "\n" + getResources().getString(R.string.historicosubasta_tabla_previa) : ""));
		// Anhadimos el turno a la tabla
		historicoTabla.addView(columnaHistorico);
		
		// Al pulsar sobre la fila mostramos el detalle del turno
		columnaHistorico.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogoDetallesTurno(puja);
			}
		});
	}
	
	// Dialogo de seleccion de la fecha
    @Override
    protected Dialog onCreateDialog(final int id) {

        DatePickerDialog dialogoFecha = null;

        // The picker opens on today's date.
        Calendar fecha = Calendar.getInstance();
        Integer ano = fecha.get(Calendar.YEAR);
        Integer mes = fecha.get(Calendar.MONTH);
        Integer dia = fecha.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener manejadorFecha = null;

        switch (id) {
        case DIALOGO_DIA_INICIO:
        	// Coloca la fecha seleccionada en el campo de fecha inicial del filtro
        	manejadorFecha = new DatePickerDialog.OnDateSetListener() {
        		@Override
        		public void onDateSet(DatePicker view, int ano, int mes, int dia) {
        			// Borrar sets this flag and empties the field. If the picker still reports a
        			// date afterwards, the flag stops it from refilling the field. The flag is
        			// then reset, and opening a picker resets it too (newer pickers report no
        			// date after Borrar), so the next real pick is written.
        			if(borrar == false) {
        				// DatePicker months are zero-based, so mes 0 is written as 1. The text is
        				// stored as d/m/yyyy without zero padding and is sent to the service as
        				// is.
        				diaInicio.setText(dia + "/" + (mes + 1) + "/" + ano);
        			}
        			borrar = false;
        		}
        	};
        	break;
        case DIALOGO_DIA_FIN:
        	// Coloca la fecha seleccionada en el campo de fecha final del filtro
        	manejadorFecha = new DatePickerDialog.OnDateSetListener() {
        		@Override
        		public void onDateSet(DatePicker view, int ano, int mes, int dia) {
        			if(borrar == false) {
        				diaFin.setText(dia + "/" + (mes + 1) + "/" + ano);
        			}
        			borrar = false;
        		}
        	};
        	break;
        }

        if (manejadorFecha != null) {
        	dialogoFecha = new DatePickerDialog(this, manejadorFecha, ano, mes, dia);
        	// Coloco el titulo del dialogo
        	dialogoFecha.setTitle(getResources().getString(R.string.historicosubasta_dialogo_fecha));
        	// La rueda esta establecida y por defecto se pone con el dia actual 
        	dialogoFecha.setButton(DialogInterface.BUTTON_NEGATIVE, "Borrar", new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			borrar = true;
        			switch(id) {
        			case DIALOGO_DIA_INICIO:
        				diaInicio.setText("");		
        				break;
        			case DIALOGO_DIA_FIN:
        				diaFin.setText("");
        				break;
        			}
        		}
        	});
        }

        return dialogoFecha;
    }
	
	/**
	 * Loads the page named by the current Intent extras and fills the table and paging buttons.
	 */
	private class ObtenerHistoricoSubastasAsyncTask extends AsyncTask<Void, Historico, Void> {
		private Boolean hayAnterior = false;
		private Boolean haySiguiente = false;	
		private String error = null;	
		
		public ObtenerHistoricoSubastasAsyncTask() {
			super();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String especie = peticion.getStringExtra("especie");
			String fechaInicio = peticion.getStringExtra("fechaInicio");
			String fechaFin = peticion.getStringExtra("fechaFin");
			Integer pagina = peticion.getIntExtra("pagina", 1);
			// -1 stands for no state filter. The filter dialog puts no "confirmada" extra for
			// "todas", so the default applies and no state is sent to the service.
			Integer confirmada = peticion.getIntExtra("confirmada", -1);
			
			// Realizamos la peticion al servicio para recuperar el historico
			consulta = new ConsultaHistorico();
			consulta.setUsuario(usuario);
			consulta.setContrasena(ClienteAndroid.getTokenAutenticacion());
			consulta.setPagina(pagina);
			consulta.setContador(NUM_ELEMENTOS);
			if(especie != null)
				consulta.setEspecie(especie);
			if(fechaInicio != null)
				consulta.setFechaInicio(fechaInicio);
			if(fechaFin != null)
				consulta.setFechaFin(fechaFin);
			if(confirmada != -1)
				consulta.setConfirmada(confirmada);
			
			Historico historico = ClienteAndroid.getServicio().verHistoricoSubastas(consulta);	
			
			if(historico == null) {
				// Cancelling skips onProgressUpdate. The table, message and paging buttons stay
				// hidden as onResume left them.
				this.cancel(true);
			} else {				
				// The total bid count from the summary drives the paging.
				Long elementosTotales = historico.getResumenHistorico().getPujas();
				// There is a next page only while the rows up to this page are fewer than the
				// total. With 5 per page and 12 bids, page 2 covers 10 < 12 so Siguiente shows,
				// and page 3 covers 15 ≥ 12 so it does not.
				if(pagina * NUM_ELEMENTOS < elementosTotales) {
					haySiguiente = true;
				}
				if(pagina > 1)
					hayAnterior = true;
				
				// The result is delivered through publishProgress so that onProgressUpdate builds
				// the views on the UI thread. Nothing is done in onPostExecute.
				this.publishProgress(historico);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Historico... historico) {
			// A null or empty list shows the empty message and leaves the table hidden. Paging
			// buttons are still handled below.
			if(historico[0] == null || historico[0].getHistorico() == null || historico[0].getHistorico().size() <= 0) {
				ViewUtils.mostrar(mensajeVacio);
			} else {
				// Child 0 is kept as the table header. Only the rows from an earlier load are
				// removed before the new page is added.
				if(historicoTabla.getChildCount() > 1)
					historicoTabla.removeViews(1, historicoTabla.getChildCount() - 1);
				String fecha = null;
				for(Puja puja : historico[0].getHistorico()) {
					Boolean anhadirFecha = false;
					// A date row is inserted whenever the date differs from the previous bid's
					// date. Consecutive bids of the same day share one header, so the order the
					// service returns decides the grouping.
					if(fecha == null || !fecha.equals(puja.getFecha())) {
						anhadirFecha = true;
					} 
					fecha = puja.getFecha();
					
					anadirPujaATabla(puja, anhadirFecha);					
				}
				
				ViewUtils.mostrar(historicoTabla);
			}
			
			if(hayAnterior || haySiguiente) {
        		if(hayAnterior)
        			ViewUtils.mostrar(botonAnterior);        			
        		if(haySiguiente)
        			ViewUtils.mostrar(botonSiguiente);
        	}
			
			if(error != null) {
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Obtenemos los detalles del turno asociado a una puja
	private class ObtenerDetalleTurnoAsyncTask extends AsyncTask<Void, Void, Void> {
		private View dialogoDetalleTurno = null;
		private Puja puja = null;
		private TurnoSubasta turno = null;
		
		public ObtenerDetalleTurnoAsyncTask(final View dialogoDetalleTurno, final Puja puja) {
			super();
			this.dialogoDetalleTurno = dialogoDetalleTurno;
			this.puja = puja;
			this.turno = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Recuperamos los detalles del turno al que esta asociada la puja
				turno = ClienteAndroid.getServicio().detallesTurno(usuario, ClienteAndroid.getTokenAutenticacion(), puja.getTurnoSubastaId(), null);
				
				// If the call fails or returns nothing, nothing is published and the dialog keeps
				// its layout's initial values.
				if(turno == null) {
					this.cancel(true);
				} else {
					this.publishProgress();
				}
			} catch (ConexionRestException e) {
				// Ignoramos el error
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... params) {
			// Colocamos los valores de la puja y el turno
			TextView fecha = dialogoDetalleTurno.findViewById(R.id.detalleTurnoFecha);
			TextView hora = dialogoDetalleTurno.findViewById(R.id.detalleTurnoHora);
			TextView subasta = dialogoDetalleTurno.findViewById(R.id.detalleTurnoSubasta);
			TextView lonja = dialogoDetalleTurno.findViewById(R.id.detalleTurnoLonja);
			TextView subastador = dialogoDetalleTurno.findViewById(R.id.detalleTurnoSubastador);
			TextView casa = dialogoDetalleTurno.findViewById(R.id.detalleTurnoCasa);
			TextView especie = dialogoDetalleTurno.findViewById(R.id.detalleTurnoEspecie);
			TextView artecaptura = dialogoDetalleTurno.findViewById(R.id.detalleTurnoArteCaptura);
			TextView codigo = dialogoDetalleTurno.findViewById(R.id.detalleTurnoCodigo);
			TextView matricula = dialogoDetalleTurno.findViewById(R.id.detalleTurnoMatricula);
			TextView precioSalida = dialogoDetalleTurno.findViewById(R.id.detalleTurnoPrecioSalida);
			TextView precioPujado = dialogoDetalleTurno.findViewById(R.id.detalleTurnoPrecioPujado);
			TextView pesoasignado = dialogoDetalleTurno.findViewById(R.id.detalleTurnoCantidadAsignada);
			TextView cantidadtotal = dialogoDetalleTurno.findViewById(R.id.detalleTurnoCantidadSubastada);
			TextView previa = dialogoDetalleTurno.findViewById(R.id.detalleTurnoPrevia);
			TextView confirmada = dialogoDetalleTurno.findViewById(R.id.detalleTurnoConfirmada);

			// Every field below shows "-" when the value is null or empty, so the dialog never
			// shows blank cells.
			if(puja.getFecha() != null && !puja.getFecha().equals("")) {
				fecha.setText(puja.getFecha());
			} else {
				fecha.setText("-");
			}
			
			if(puja.getHora() != null && !puja.getHora().equals("")) {
				hora.setText(puja.getHora());
			} else {
				hora.setText("-");
			}
			
			if(puja.getSubasta() != null && !puja.getSubasta().equals("")) {
				subasta.setText(puja.getSubasta());
			} else {
				subasta.setText("-");
			}
			
			if(puja.getDenominacionEdificio() != null && !puja.getDenominacionEdificio().equals("")) {
				lonja.setText(puja.getDenominacionEdificio());
			} else {
				lonja.setText("-");
			}
			
			if(puja.getSubastador() != null && !puja.getSubastador().equals("")) {
				subastador.setText(puja.getSubastador());
			} else {
				subastador.setText("-");
			}
			
			if(puja.getDenominacionLonjaVendeduria() != null && !puja.getDenominacionLonjaVendeduria().equals("")) {
				casa.setText(puja.getDenominacionLonjaVendeduria());
			} else {
				casa.setText("-");
			}
						
			if(turno.getEspecie() != null && !turno.getEspecie().equals("")) {
				especie.setText(turno.getEspecie());
			} else {
				especie.setText("-");
			}
			
			if(turno.getArteCaptura() != null && !turno.getArteCaptura().equals("")) {
				artecaptura.setText(turno.getArteCaptura());
			} else {
				artecaptura.setText("-");
			}
			
			if(turno.getCodigo() != null && !turno.getCodigo().equals("")) {
				codigo.setText(turno.getCodigo());
			} else {
				codigo.setText("-");
			}
			
			if(turno.getMatricula() != null && !turno.getMatricula().equals("")) {
				matricula.setText(turno.getMatricula());
			} else {
				matricula.setText("-");
			}
			
			// The price per unit is shown as amount, euro sign and, when present, "/unidad".
			if(turno.getPrecioInicial() != null && turno.getPrecioInicialAsFloat() != null) {
				String valor = ValorNumerico.formatear(turno.getPrecioInicialAsFloat()) + " \u20ac";
				if(turno != null && turno.getUnidad() != null && !turno.getUnidad().equals("")) {
					valor += "/" + turno.getUnidad();
				}
				precioSalida.setText(valor);
			} else {
				precioSalida.setText("-");
			}
			
			if(puja.getPuja() != null && puja.getPujaAsFloat() != null) {
				String valor = ValorNumerico.formatear(puja.getPujaAsFloat()) + " \u20ac";
				if(turno != null && turno.getUnidad() != null && !turno.getUnidad().equals("")) {
					valor += "/" + turno.getUnidad();
				}
				precioPujado.setText(valor);
			} else {
				precioPujado.setText("-");
			}
			
			if(puja.getPesoAsignado() != null && puja.getPesoAsignadoAsFloat() != null) {
				String valor = ValorNumerico.formatear(puja.getPesoAsignadoAsFloat());
				// Only the first space-separated word of the lot text is kept. For example "3
				// cajas" becomes "3", followed by the envase when the turno has one.
				valor = valor + " " + turno.getUnidad() + " / " + puja.getLotesAsignados().split(" ")[0];
				if(turno != null && turno.getEnvase() != null && !turno.getEnvase().equals("")) {
					valor += " " + turno.getEnvase();
				}
				pesoasignado.setText(valor);
			} else {
				pesoasignado.setText("-");
			}
			
			if(turno.getCantidadTotal() != null && turno.getCantidadTotalAsFloat() != null) {
				String valor = ValorNumerico.formatear(turno.getCantidadTotalAsFloat());
				// Shown as total quantity and unit, followed by total lots and envase.
				valor = valor + " " + turno.getUnidad() + " / " + turno.getTotalLotes() + " " + turno.getEnvase();
				cantidadtotal.setText(valor);
			} else {
				cantidadtotal.setText("-");
			}
			
			if(puja.getPrevia() != null) {
				previa.setText(puja.getPrevia() ? getResources().getString(R.string.comun_si) : getResources().getString(R.string.comun_no));
			} else {
				previa.setText("-");
			}
			
			if(puja.getConfirmada() != null) {
				confirmada.setText(puja.getConfirmada() ? getResources().getString(R.string.comun_si) : getResources().getString(R.string.comun_no));
			} else {
				confirmada.setText("-");
			}
		}
	}	
	
	// Obtenemos los datos del resumen del historico
	private class ObtenerResumenHistoricoSubastasAsyncTask extends AsyncTask<Void, Historico, Void> {
		private View dialogoResumenPujas = null;
		
		public ObtenerResumenHistoricoSubastasAsyncTask(final View dialogoResumenPujas) {
			super();
			this.dialogoResumenPujas = dialogoResumenPujas;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String especie = peticion.getStringExtra("especie");
			String fechaInicio = peticion.getStringExtra("fechaInicio");
			String fechaFin = peticion.getStringExtra("fechaFin");
			Integer confirmada = peticion.getIntExtra("confirmada", -1);
			
			// Realizamos la peticion al servicio para recuperar el historico
			ConsultaHistorico consultaResumen = new ConsultaHistorico();
			consultaResumen.setUsuario(usuario);
			consultaResumen.setContrasena(ClienteAndroid.getTokenAutenticacion());
			if(especie != null)
				consultaResumen.setEspecie(especie);
			if(fechaInicio != null)
				consultaResumen.setFechaInicio(fechaInicio);
			if(fechaFin != null)
				consultaResumen.setFechaFin(fechaFin);
			if(confirmada != -1)
				consultaResumen.setConfirmada(confirmada);
			
			Historico historico = ClienteAndroid.getServicio().verHistoricoSubastas(consultaResumen);	
			
			if(historico == null) {
				// No se pudo conectar con el servidor
				this.cancel(true);
			} else {				
				this.publishProgress(historico);
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Historico... historico) {
			// Colocamos los valores del resumen en el layout del dialogo
			TextView pujasRealizadas = dialogoResumenPujas.findViewById(R.id.resumenPujasRealizadasValor);
			TextView pujasGanadasConfirm = dialogoResumenPujas.findViewById(R.id.resumenPujasConfirmadasValor);
			TextView pujasGanadasRetira =  dialogoResumenPujas.findViewById(R.id.resumenPujasRetiradasValor);
			TextView pujasDifEspecies = dialogoResumenPujas.findViewById(R.id.resumenPujasEspeciesValor);
			TextView pujasTotalLotes =  dialogoResumenPujas.findViewById(R.id.resumenPujasLotesValor);
			TextView pujasPesoTotalFull = dialogoResumenPujas.findViewById(R.id.resumenPujasPesoValor);
			
			// All counts come from the resumen part of the response. The bid list is not used
			// here.
			pujasRealizadas.setText(historico[0].getResumenHistorico().getPujas().toString());
			pujasGanadasConfirm.setText(historico[0].getResumenHistorico().getPujasGanadasConfirmadas().toString());
			pujasGanadasRetira.setText(historico[0].getResumenHistorico().getPujasGanadasRetiradas().toString());
			pujasDifEspecies.setText(historico[0].getResumenHistorico().getEspeciesDiferentes().toString());
			pujasTotalLotes.setText(historico[0].getResumenHistorico().getLotesAsignados().toString());
			pujasPesoTotalFull.setText(ValorNumerico.formatear(historico[0].getResumenHistorico().getPesoAsignadoAsFloat()));
		}
	}
}
