/*
 * Shows and saves the user's language and iBeacon settings, and lets the user remove stored
 * credentials. onCreate records the iBeacon state at entry and wires the buttons, and onResume
 * checks the radio buttons from the values held in ClienteAndroid. Saving writes the choices into
 * ClienteAndroid and asks for confirmation only when the language changed. aplicarConfiguracion
 * then runs an AsyncTask that sends the values through the service. On success the task starts or
 * stops the iBeacon service, shows a saved message and, after a language change, restarts the app.
 */
package gal.xunta.siscom.comandroid.activities.configuracion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.util.CompatibilidadIbeacon;

/**
 * Actividad utilizada para mostrar la configuracion de la aplicacion.
 */

public class ConfiguracionActivity extends ActividadConMenu {
	
	/**
	 * Kept as a field so the anonymous listeners and the task can build dialogs and cast it to
	 * Activity.
	 */
	private Context context = this;
	/**
	 * Set in onResume to "es" or "gl"; the save handler compares against it, and a cancelled
	 * dialog restores it.
	 */
	private String idiomaPrevio;
	/**
	 * Stays null when the iBeacon configuration is invalid; otherwise it holds the state at entry,
	 * which the task compares with the new choice.
	 */
	private Boolean ibeaconActualActivado = null;
	
	private RadioButton botonCastellano = null;
	private RadioButton botonGalego = null;
	private LinearLayout seccionIbeacon = null;
	private TextView tituloSeccionIbeacon = null;
	private RadioButton botonIbeaconActivado = null;
	private RadioButton botonIbeaconDesactivado = null;
	private TextView usuarioLabel;
	private Button eliminarCredenciales = null; 
	private Button botonGuardar = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setLogo(R.drawable.menu);
		setTitle(R.string.menu_configuracion);
		setContentView(R.layout.activity_configuracion);
		
		//Obtenemos el estado inicial de iBeacon
		if (CompatibilidadIbeacon.esConfiguracionValida()) {
			// A null stored value counts as disabled, so the field is never null once the
			// configuration is valid.
			if (ClienteAndroid.getIbeacon() != null && ClienteAndroid.getIbeacon()) {
				this.ibeaconActualActivado = true;
			} else {
				this.ibeaconActualActivado = false;
			}
		}
					
		this.botonCastellano = findViewById(R.id.configuracionIdiomaCastellano);
		this.botonGalego = findViewById(R.id.configuracionIdiomaGalego);
		this.tituloSeccionIbeacon = findViewById(R.id.tituloSeccionIbeacon);
		this.botonIbeaconActivado = findViewById(R.id.configuracionIbeaconActivado);
		this.botonIbeaconDesactivado = findViewById(R.id.configuracionIbeaconDesactivado);
		this.botonGuardar = findViewById(R.id.configuracionGuardar);
		this.usuarioLabel = findViewById(R.id.usuario);
		this.eliminarCredenciales = findViewById(R.id.eliminarCredenciales);
				
		this.seccionIbeacon = findViewById(R.id.seccionIbeacon);
		// The iBeacon section and its controls are always hidden, but the radio buttons are still
		// read on save, with states taken from onResume.
		this.seccionIbeacon.setVisibility(View.GONE);
		
		this.tituloSeccionIbeacon.setVisibility(View.GONE);
		this.botonIbeaconActivado.setVisibility(View.GONE);
		this.botonIbeaconDesactivado.setVisibility(View.GONE);
		this.botonGuardar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// For example, with idiomaPrevio "es" and Galician checked, the first branch sets
				// "gl" and cambioIdioma becomes 1.
				Boolean galegoSeleccionado = ConfiguracionActivity.this.botonGalego.isChecked();
				Boolean ibeaconSeleccionado = ConfiguracionActivity.this.botonIbeaconActivado.isChecked();
				int cambioIdioma;
				
				if (galegoSeleccionado && !ConfiguracionActivity.this.idiomaPrevio.equals("gl")) {
					ClienteAndroid.setIdioma("gl");
					cambioIdioma = 1;
				}
				else if (!galegoSeleccionado && !ConfiguracionActivity.this.idiomaPrevio.equals("es")) {
					ClienteAndroid.setIdioma("es");
					cambioIdioma = 1;
				}
				else {
					cambioIdioma = 0;
				}
				
				// The iBeacon choice is stored right away, before any language dialog, so the task
				// always reads it from ClienteAndroid.
				if (CompatibilidadIbeacon.esConfiguracionValida()) {
					if (ibeaconSeleccionado) {
						ClienteAndroid.setIbeacon(true);
					}
					else {
						ClienteAndroid.setIbeacon(false);
					}
				}
			
				if (cambioIdioma != 0) {
					// The Cancel button calls dialog.cancel(), which fires the cancel listener, as
					// back does, so both paths restore the previous language.
					new AlertDialog.Builder(ConfiguracionActivity.this.context)
			        .setMessage(ConfiguracionActivity.this.getString(R.string.cambiar_idioma_confirmacion))
			        .setPositiveButton(ConfiguracionActivity.this.getString(R.string.comun_aceptar), 
				        new DialogInterface.OnClickListener() {
			        	@Override
			            public void onClick(DialogInterface dialog, int which) {
			        		ConfiguracionActivity.this.aplicarConfiguracion(true);
		        		}
			        })
			        .setNegativeButton(ConfiguracionActivity.this.getString(R.string.comun_cancelar), 
			        	new DialogInterface.OnClickListener() {
			        	@Override
			            public void onClick(DialogInterface dialog, int which) {
			        		dialog.cancel();
		        		}
			        })
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        	@Override
			            public void onCancel(DialogInterface dialog) {
			        		// Declining keeps the previous language.
			        		ClienteAndroid.setIdioma(ConfiguracionActivity.this.idiomaPrevio);
		        		}
			        })
		            .show();
				}
				else {
					// No language change means no dialog and no restart.
					ConfiguracionActivity.this.aplicarConfiguracion(false);
				}
			}
		});
		
		this.eliminarCredenciales.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ConfiguracionActivity.this.context)
				.setMessage(ConfiguracionActivity.this.getString(R.string.configuracion_credenciales_eliminar_confirmacion))
				.setPositiveButton(ConfiguracionActivity.this.getString(R.string.comun_aceptar), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logs out through ClienteAndroid, passing this activity.
						ClienteAndroid.cerrarSesion((Activity) ConfiguracionActivity.this.context, null);
					}
				}).setNegativeButton(ConfiguracionActivity.this.getString(R.string.comun_cancelar), null)
				.show();
			}
		});
		
		// The label shows the current user for the whole visit, because it is set only once, here.
		this.usuarioLabel.setText(ClienteAndroid.getUsuario());
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
        // Runs on every resume, so the buttons match the stored values after returning to this
        // screen; any value other than "es" or "gl" leaves them unchanged.
        if (ClienteAndroid.getIdioma() != null && ClienteAndroid.getIdioma().equals("es")) {
        	this.botonCastellano.setChecked(true);
        	this.botonGalego.setChecked(false);
        	this.idiomaPrevio = "es";
        }
        if (ClienteAndroid.getIdioma() != null && ClienteAndroid.getIdioma().equals("gl")) {
        	this.botonCastellano.setChecked(false);
        	this.botonGalego.setChecked(true);
        	this.idiomaPrevio = "gl";
        }
        
        if (CompatibilidadIbeacon.esConfiguracionValida()) {
	        if (ClienteAndroid.getIbeacon() != null && ClienteAndroid.getIbeacon()) {
	        	this.botonIbeaconActivado.setChecked(true);
	        	this.botonIbeaconDesactivado.setChecked(false);
	        }
	        else {
	        	this.botonIbeaconActivado.setChecked(false);
	        	this.botonIbeaconDesactivado.setChecked(true);
	        }
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home icon only toggles the navigation drawer.
	    if (item.getItemId() == android.R.id.home) {
	    	if (drawerLayout.isDrawerOpen(Gravity.START)) {
	    		drawerLayout.closeDrawer(Gravity.START);
	    	} else {
	    		drawerLayout.openDrawer(Gravity.START);
	    	}
	    }
	    // Returns true for every item, so no selection is passed on to the superclass.
	    return true;
	}
	
	private void aplicarConfiguracion(boolean reiniciarApp) {
		// Reads language and iBeacon from ClienteAndroid at call time, so it sends the values the
		// save handler just stored.
		new ActualizarPreferenciasAsyncTask(ClienteAndroid.getIdioma(), ClienteAndroid.getIbeacon(), this.ibeaconActualActivado, reiniciarApp).execute();
	}
	
	/**
	 * Sends the preferences off the main thread; the visible results happen in onProgressUpdate,
	 * which runs on the UI thread.
	 */
	private class ActualizarPreferenciasAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private String idioma;
		private Boolean ibeaconActivado;
		private Boolean ibeaconActualActivado;
		private boolean reiniciarApp;
		
		public ActualizarPreferenciasAsyncTask(String idioma, Boolean ibeaconActivado, Boolean ibeaconActualActivado, boolean reiniciarApp) {
			this.idioma = idioma;
			this.ibeaconActivado = ibeaconActivado;
			this.ibeaconActualActivado = ibeaconActualActivado;
			this.reiniciarApp = reiniciarApp;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// usuario is the inherited user field.
			if (ClienteAndroid.getServicio().preferencias(usuario, ClienteAndroid.getTokenAutenticacion(), idioma, ibeaconActivado)) {
				// Success moves the remaining work to onProgressUpdate on the UI thread.
				publishProgress();
			} else {
				// On failure the task is cancelled, so no message appears, the service is
				// untouched and there is no restart.
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... value) {
			if (CompatibilidadIbeacon.esConfiguracionValida()) {
				//Cambia el estado del ibeacon
				if (ibeaconActivado && !this.ibeaconActualActivado){
					// For example, disabled at entry and enabled now starts the service; with no
					// change in either direction nothing happens.
					iniciarServicioIBeacon();
					ClienteAndroid.setServicioArrancado(true);
				}
				if (!ibeaconActivado && this.ibeaconActualActivado){
					finalizarServicioIBeacon();
					ClienteAndroid.setServicioArrancado(false);
				}
			}
			
			// Shown before any restart so the user sees the result.
			ClienteAndroid.publicarMensaje(context, getResources().getString(R.string.configuracion_guardada), null);
			if (this.reiniciarApp) {
				ClienteAndroid.reiniciarApp((Activity)context);
			}
		}	
	}
	
}
