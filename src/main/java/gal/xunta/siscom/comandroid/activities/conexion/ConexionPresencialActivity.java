/*
 * Shows the connection screen for a user at an auction house. A tap on the main button disables
 * the controls and starts a ReautenticarAsyncTask with the stored credentials, and the exit button
 * closes the application. On resume the screen relaunches itself if ClienteAndroid reports a
 * language other than the one read in onCreate, then registers itself as the current activity. The
 * back key sends the task to the background rather than closing the screen.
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

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import java.util.Locale;

/** Alta en siscom, subscrito a casas de subasta. */
public class ConexionPresencialActivity extends Activity {
	public Button conexionPresencialButton;
	public ReautenticarAsyncTask reautenticarAsyncTask;
	
	/**
	 * Keeps a reference to this activity for use inside the click listeners.
	 */
	private Context contexto = this;
	/**
	 * Language captured in onCreate for the change check in onResume.
	 */
	private String idioma = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conexion_presencial);
		
		idioma = ClienteAndroid.getIdioma();
		
		conexionPresencialButton = findViewById(R.id.conexionPresencialButton);
		final ProgressBar conexionPresencialProgressBar = findViewById(R.id.conexionPresencialProgressBar);
		final Button salirButton = findViewById(R.id.salirButton);
		
		conexionPresencialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons are disabled before the task starts so a second tap cannot launch a
				// parallel reauthentication. They are re-enabled only when the task publishes the
				// excepcion_servicio_rest or error_sin_clientes message.
				conexionPresencialButton.setEnabled(false);
				conexionPresencialButton.setText("");
				conexionPresencialProgressBar.setVisibility(View.VISIBLE);
				salirButton.setEnabled(false);
				
				// Each tap creates a fresh task, since an AsyncTask can run only once. The task
				// receives the views it must re-enable after an error, and this activity, whose
				// class selects the restored button label.
				reautenticarAsyncTask = new ReautenticarAsyncTask(ClienteAndroid.getUsuario(), ClienteAndroid.getContrasena(), 
																	conexionPresencialButton, conexionPresencialProgressBar, 
																	salirButton, (Activity) contexto);
				reautenticarAsyncTask.execute();
			}
		});
		
		salirButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClienteAndroid.cerrarAplicacion((Activity) contexto, null);
			}
		});	
		
	}
	
	@Override
	public void onResume() { 
		super.onResume();
		// Si ha cambiado el idioma se recrea la actividad para aplicarlo
		if(ClienteAndroid.getIdioma() != null && idioma != null && !idioma.equals(ClienteAndroid.getIdioma())) {
			// Both languages must be non-null for this branch. The same intent is relaunched after
			// finish, and the new instance picks up the language in its onCreate.
			setLocale(ClienteAndroid.getIdioma());
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		// Keeps ClienteAndroid pointing at this screen. The iBeacon start and the Bluetooth enable
		// request in ReautenticarAsyncTask use that activity.
		ClienteAndroid.setActividadActual(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // A held back key sends repeated events with a non-zero repeat count. Those are passed to
	    // super, and only the first is intercepted.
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
	    // Writes the locale into the current resource configuration so later string lookups use
	    // it.
	    conf.locale = locale;
	    res.updateConfiguration(conf, dm);
	}
}
