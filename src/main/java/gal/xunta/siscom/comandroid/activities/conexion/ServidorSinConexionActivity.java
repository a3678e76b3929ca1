/*
 * Shown when the application server cannot be reached. The reconnect button disables the controls
 * and queries ConexionUtil.getEstadoConexion on a background thread, then handles the result on
 * the UI thread. State 0 restores the controls with an error toast. States 1 and 2 open the
 * presential or non-presential connection screen, finish the current activity and store the state
 * in ClienteAndroid. Like the connection screens, it relaunches itself after a language change,
 * registers itself as the current activity on resume and moves the task back on the back key.
 */
package gal.xunta.siscom.comandroid.activities.conexion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.receivers.conexion.ConexionUtil;

import java.util.Locale;

/**
 * Servidor aplicación caído, no es posible autenticación
 *
 */
public class ServidorSinConexionActivity extends Activity {
	public Button reconectarButton;
	
	private ProgressBar reconectarProgressBar;
	private Button salirButton;
	private Context contexto = this;
	
	private String idioma = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		idioma = ClienteAndroid.getIdioma();
		
		setContentView(R.layout.activity_conexion_servidor_sin);
		reconectarButton = findViewById(R.id.reconectarButton);
		reconectarProgressBar = findViewById(R.id.reconectarProgressBar);
		salirButton = findViewById(R.id.salirButton);
		
		reconectarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disables both buttons before the check starts, so repeated taps cannot start
				// several checks at once.
				modificarEstadoBotones(true);
				
				new Thread(){
	            	public void run(){
	                	// The connection check runs on this worker thread. Its result is kept in a
	                	// final variable so the UI Runnable can read it.
	                	final int estadoActual = ConexionUtil.getEstadoConexion();
	                	// View changes and activity starts must run on the main thread.
	                	runOnUiThread(new Runnable() {
	                		@Override
	                		public void run() {
	                			// 0: sin conexión; 1 y 2: conexión local o remota
	                			switch (estadoActual) {
		    	                	case 0:
		    	                		modificarEstadoBotones(false);
	                					break;
	                				// Any state other than 0, 1 or 2 matches no case, and the
	                				// controls stay disabled.
	                				case 1:
	                				case 2:
	                					Intent conexionDisponibleIntent;
										// Of the two accepted states, the one equal to
										// ConexionUtil.TIPO_LOCAL opens
										// ConexionPresencialActivity, and the other opens
										// ConexionNoPresencialActivity.
										if (estadoActual == ConexionUtil.TIPO_LOCAL) {
											conexionDisponibleIntent = new Intent(ClienteAndroid.getActividadActual(), ConexionPresencialActivity.class);
										}
										else {
											conexionDisponibleIntent = new Intent(ClienteAndroid.getActividadActual(), ConexionNoPresencialActivity.class);
										}
										conexionDisponibleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);					
										ClienteAndroid.getActividadActual().startActivity(conexionDisponibleIntent);
										// Navigation goes through the activity last registered in
										// an onResume. That is this screen, since it registers
										// itself there.
										ClienteAndroid.getActividadActual().finish();
										
										ClienteAndroid.setEstadoConexion(estadoActual);
	                					break;
	                			}
	                		}
	                	});
	                }
				}.start();
			}
		});
		
		salirButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses ClienteAndroid.salir, while the connection screens exit through
				// cerrarAplicacion.
				ClienteAndroid.salir((Activity) contexto);
			}
		});	
	}
	
	@Override
	public void onResume() { 
		super.onResume();
		// Si ha cambiado el idioma se recrea la actividad para aplicarlo
		if(ClienteAndroid.getIdioma() != null && idioma != null && !idioma.equals(ClienteAndroid.getIdioma())) {
			setLocale(ClienteAndroid.getIdioma());
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		
		ClienteAndroid.setActividadActual(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        moveTaskToBack(true);  
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void setLocale(String lang) {
		Locale locale = new Locale(lang);
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    conf.locale = locale;
	    res.updateConfiguration(conf, dm);
	}
	
	/**
	 * When true, shows the busy state. When false, restores the reconnect label, hides the
	 * progress bar and shows the REST error toast, so false is used only after a failed check.
	 */
	private void modificarEstadoBotones(boolean conProgreso) {
		if(conProgreso) {
			reconectarButton.setEnabled(false);
			reconectarButton.setText("");
			reconectarProgressBar.setVisibility(View.VISIBLE);
			salirButton.setEnabled(false);
		} else {
			reconectarButton.setEnabled(true);
			reconectarButton.setText(getString(R.string.conexion_reconectar));
			reconectarProgressBar.setVisibility(View.GONE);
			salirButton.setEnabled(true);
			
			Toast.makeText(this, getString(R.string.excepcion_servicio_rest), Toast.LENGTH_LONG).show();
		}
	}
}
