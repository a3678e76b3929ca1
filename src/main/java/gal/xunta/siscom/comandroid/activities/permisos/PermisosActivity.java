/*
 * Runtime permission screen that decides whether to go on to SplashActivity. Each time the screen
 * resumes, it forwards there when the first-run flag in shared preferences has been cleared or all
 * three permissions are already granted. Otherwise it waits for the button, which requests
 * write-storage, phone-call and reorder-tasks permissions and clears the flag in the same click.
 * Because the flag is cleared when the request is made and not when the result arrives, the next
 * onResume forwards to the splash screen whatever the user chose.
 */
package gal.xunta.siscom.comandroid.activities.permisos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.splash.SplashActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

/**
 * Activity utilizada para realizar la petición de permisos en tiempo de ejecución.
 */
public class PermisosActivity extends Activity {

	/**
	 * Request code passed to requestPermissions to identify this request.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 0;
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permisos);
		activity = this;
		findViewById(R.id.botonConcederPermisos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityCompat.requestPermissions(activity,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.CALL_PHONE,
								Manifest.permission.REORDER_TASKS
						},
						MY_PERMISSIONS_REQUEST);
				setPrimeraEjecucion();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Either a previous request was made or nothing is missing; in both cases this screen is
		// skipped.
		if (!esPrimeraEjecucion() || isPermisosConcedidos()) {
			irASplash();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private boolean esPrimeraEjecucion(){
		SharedPreferences preferencias = ClienteAndroid.getPreferencias();
		// Defaults to true when the key was never written, so a fresh install counts as a first
		// run.
		return preferencias.getBoolean("ES_FIRST_RUN", true);
	}

	private boolean isPermisosConcedidos() {
		// Below Android 6.0 (M), permissions are granted at install time, so this returns true. On
		// newer versions, all three permissions must be granted.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED &&  ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
				PackageManager.PERMISSION_GRANTED &&  ContextCompat.checkSelfPermission(this, Manifest.permission.REORDER_TASKS) ==
				PackageManager.PERMISSION_GRANTED);

	}

	private void setPrimeraEjecucion(){
		SharedPreferences.Editor editorPreferencias = ClienteAndroid.getEditorPreferencias();
		editorPreferencias.putBoolean("ES_FIRST_RUN", false);
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background, so esPrimeraEjecucion already sees false on the next resume.
		editorPreferencias.apply();
	}
	
	/**
	 * Transicionar a la activity {@link SplashActivity}
	 */
	private void irASplash() {
		startActivityForResult(new Intent(activity, SplashActivity.class), 0);
		// Finishing removes this screen from the back stack, so pressing back from the splash does
		// not return here.
		finish();
	}

}
