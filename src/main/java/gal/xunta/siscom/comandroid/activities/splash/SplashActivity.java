package gal.xunta.siscom.comandroid.activities.splash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.CompradorService;
import gal.xunta.siscom.comandroid.model.services.entities.ConfiguracionAppsJson;
import gal.xunta.siscom.comandroid.model.services.exceptions.CompradorServiceException;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.receivers.conexion.ConexionUtil;

/**
 * Splash screen that keeps a loading panel up for at least TIEMPO_MINIMO_MOSTRAR_SPLASH ms,
 * fetches the app configuration, and then shows one of four outcomes: install a new app, a forced
 * update, an optional update, or go to login.
 */
public class SplashActivity extends Activity implements OnClickListener {

	/*ATRIBUTOS*/

	private final static int TIEMPO_MINIMO_MOSTRAR_SPLASH = 2500;
	/**
	 * Of these four panels, exactly one is made visible by the showState* methods.
	 */
	private LinearLayout pnlLoading;
	private LinearLayout pnlUpdateMinimalVersion;
	private LinearLayout pnlUpdateOptionalVersion;
	private LinearLayout pnlInstallNewApp;
	private TextView txtLoading;
	private String nuevoPackageName;
	//Para poder cancelar la ejecucion de la tarea cuando sea necesario
	private Handler handler;
	private Runnable task;

	//Atributos conexion
	private LinearLayout panelConexion;
	private TextView textoInformativoConexion;
	private TextView textoInformativoConexion2;
	private Button botonReintentarConexion;
	private ProgressBar progresoReintentarConexion;

	/*CONSTRUCTOR*/

	/**
	 * Constructor por defecto
	 */
	public SplashActivity()
	{
		super();
	}

	/**
	 * @see Activity#onCreate(Bundle) 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		//Capturamos los elemento a usar
		pnlLoading = findViewById(R.id.pnl_loading);
		panelConexion = findViewById(R.id.panelConexion);
		pnlUpdateMinimalVersion = findViewById(R.id.pnl_update_minimal_version);
		pnlUpdateOptionalVersion = findViewById(R.id.pnl_update_optional_version);
		pnlInstallNewApp = findViewById(R.id.pnl_install_new_app);
		txtLoading = findViewById(R.id.txtLoading);
		textoInformativoConexion = findViewById(R.id.textoInformativoConexion);
		textoInformativoConexion2 = findViewById(R.id.textoInformativoConexion2);
		botonReintentarConexion = findViewById(R.id.botonReintentarConexion);
		progresoReintentarConexion = findViewById(R.id.progresoReintentarConexion);
		TextView txtVersion = findViewById(R.id.txt_version);
		// The shown version and the 11800 compared in onPostExecute both refer to the installed
		// build, so change them together.
		txtVersion.setText(getString(R.string.version, "1.18.0"));

		//Eventos al clickar el usuario en los botones
		Button btnUpdateVersionMinimal = findViewById(R.id.btnUpdateMinimalVersion);
		btnUpdateVersionMinimal.setOnClickListener(this);
		Button btnUpdateVersionOptional = findViewById(R.id.btnUpdateOptionalVersion);
		btnUpdateVersionOptional.setOnClickListener(this);
		Button btnUpdateLater = findViewById(R.id.btnUpdateLater);
		btnUpdateLater.setOnClickListener(this);
		Button btnInstallNewApp = findViewById(R.id.btnInstallNewApp);
		btnInstallNewApp.setOnClickListener(this);

		// The flag is read only here, in onCreate. A new intent delivered through onNewIntent does
		// not clear the data again.
		boolean sesion_caducada = getIntent().getBooleanExtra("sesion_caducada", false);
		if (sesion_caducada)
		{
			//Eliminamos de memoria los datos almacenados de la sesion que se ha cerrado
			ClienteAndroid.limpiarDatos();
		}
	}

	/**
	 * @see Activity#onResume() 
	 */
	@Override
	public void onResume() {
		super.onResume();
		showStateLoading();

		handler = new Handler();
		task = new Runnable() {
			@Override public void run() {
				new CargarConfiguracionAsyncTask().execute();
			}
		};

		// The configuration request starts only after the delay, so the splash stays visible for
		// at least 2500 ms even when the server answers at once.
		handler.postDelayed(task, TIEMPO_MINIMO_MOSTRAR_SPLASH);

		//Si el intent trae un mensaje, lo mostramos en un toast
		String result = getIntent().getStringExtra("mensaje");
		if(result != null) {
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @see Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(handler != null && task != null)
		{
			handler.removeCallbacks(task);
		}
		// Nulling these marks the screen as paused. onPostExecute then returns without changing
		// the UI, and the retry button posts nothing.
		handler = null;
		task = null;
	}

	/**
	 * @see Activity#onNewIntent(Intent)
	 */
	@Override
	public void onNewIntent(Intent intent)
	{		
		// Without setIntent, getIntent() in onResume would still return the first intent, and a
		// new "mensaje" extra would never be shown.
		setIntent(intent);
	}
	
	/**
	 * @see Activity#onKeyDown(int, KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing the splash, so no other
        // screen is revealed underneath it.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	//Enviamos la aplicacion a segundo plano
        	moveTaskToBack(true);
            return true;        	
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Gestiona la pulsacion de los botones de actualizacion e instalacion.
	 *
	 * @param view The View that was clicked.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btnUpdateMinimalVersion:
		case R.id.btnUpdateOptionalVersion:
			btnUpdateVersionOnClick();
			break;
		case R.id.btnUpdateLater:
			btnUpdateLaterOnClick();
			break;
		case R.id.btnInstallNewApp:
			btnInstallNewAppOnClick();
			break;
		}
	}

	/*METODOS AUXILIARES*/

	private void showStateLoading()
	{
		pnlLoading.setVisibility(View.VISIBLE);
		pnlUpdateMinimalVersion.setVisibility(View.GONE);
		pnlUpdateOptionalVersion.setVisibility(View.GONE);
		pnlInstallNewApp.setVisibility(View.GONE);
	}

	private void showStateUpdateMinimalVersion()
	{
		pnlLoading.setVisibility(View.GONE);
		panelConexion.setVisibility(View.GONE);
		pnlUpdateMinimalVersion.setVisibility(View.VISIBLE);
		pnlUpdateOptionalVersion.setVisibility(View.GONE);
		pnlInstallNewApp.setVisibility(View.GONE);
	}

	private void showStateUpdateOptionalVersion()
	{
		pnlLoading.setVisibility(View.GONE);
		panelConexion.setVisibility(View.GONE);
		pnlUpdateMinimalVersion.setVisibility(View.GONE);
		pnlUpdateOptionalVersion.setVisibility(View.VISIBLE);
		pnlInstallNewApp.setVisibility(View.GONE);
	}

	private void showStateInstallNewApp()
	{
		pnlLoading.setVisibility(View.GONE);
		panelConexion.setVisibility(View.GONE);
		pnlUpdateMinimalVersion.setVisibility(View.GONE);
		pnlUpdateOptionalVersion.setVisibility(View.GONE);
		pnlInstallNewApp.setVisibility(View.VISIBLE);
	}
	
	//Metodos para el caso en que estando en el splash falla la obtencion de la configuracion
	
	private void showStateLoadingWithError()
	{
		// The first failure swaps the loading panel for the connection panel and wires the retry
		// button. Every failure resets the retry controls to their enabled state, also after a
		// retry whose answer was dropped because the screen was left.
		if(pnlLoading.getVisibility() == View.VISIBLE)
		{
			pnlLoading.setVisibility(View.GONE);
			panelConexion.setVisibility(View.VISIBLE);
			
			botonReintentarConexion.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					textoInformativoConexion.setVisibility(View.INVISIBLE);
					textoInformativoConexion2.setVisibility(View.VISIBLE);
					botonReintentarConexion.setEnabled(false);
					// The label is cleared while the spinner is visible. The error branch below
					// restores it from R.string.splash_reintentar.
					botonReintentarConexion.setText("");
					progresoReintentarConexion.setVisibility(View.VISIBLE);
					//Relanzamos la consulta de configuracion
					if (handler != null) {
						// This re-posts the same task with no delay, so a retry runs the request
						// at once instead of waiting another 2500 ms.
						handler.post(task);
					}
				}
			});
			
		}
		
		textoInformativoConexion.setVisibility(View.VISIBLE);
		textoInformativoConexion2.setVisibility(View.INVISIBLE);
		botonReintentarConexion.setEnabled(true);
		botonReintentarConexion.setText(getString(R.string.splash_reintentar));
		progresoReintentarConexion.setVisibility(View.GONE);
	}

	private void btnUpdateLaterOnClick()
	{
		//Saltamos a la pantalla de login
		goToLogin();
	}

	private void btnUpdateVersionOnClick()
	{	
		try {
			// The market: scheme opens the store app. If no app handles it,
			// ActivityNotFoundException is thrown and the web page is opened instead.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private void btnInstallNewAppOnClick()
	{
		try {
			Uri uri = Uri.parse("market://details?id=" + nuevoPackageName);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + nuevoPackageName);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private void goToLogin()
	{
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);      
		startActivityForResult(intent, 0); 
		// finish() takes the splash off the back stack, so Back from login does not return here.
		finish();
	}

	/**
	 * Loads the configuration in the background. Its result picks the screen state on the UI
	 * thread.
	 */
	private class CargarConfiguracionAsyncTask extends AsyncTask<Void, Void, ConfiguracionAppsJson> {

		/**
		 * Realiza una tarea de consulta de configuracion en un hilo en segundo plano.
		 * <p/>
		 * <p>This method is invoked on the background thread immediately after {@link #onPreExecute()}
		 * finishes executing.  The specified parameters are the parameters passed to {@link #execute}
		 * by the caller of this task.
		 * <p/>
		 * <p>This will normally run on a background thread. But to better
		 * support testing frameworks, it is recommended that this also tolerates
		 * direct execution on the foreground thread, as part of the {@link #execute} call.</p>
		 * <p/>
		 * <p>This method can call {@link #publishProgress} to publish updates
		 * on the UI thread.</p>
		 *
		 * @param params The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected ConfiguracionAppsJson doInBackground(Void... params) {

			ConfiguracionAppsJson configuracion = null;

			try
			{
				// The REST server comes from the local configuration before any request is made.
				// The presencial flag is always set to false on this path.
				String servidorRest = (String) ClienteAndroid.getConfiguracion().get("configuracion.SERVIDOR_NUBE_REST");
				ClienteAndroid.setServidorRest(servidorRest);
				ClienteAndroid.setPresencial(false);

				CompradorService servicio = new CompradorService();
				configuracion = servicio.configuracion();

				// A codigo of -1 marks an error answer. The gateway URL is stored only for a valid
				// answer with a non-empty URL.
				if(configuracion!=null && !configuracion.getCodigo().equals(-1L) && configuracion.getUrlPasarela()!=null && !configuracion.getUrlPasarela().equals("")) {
					ClienteAndroid.setServidorLocalRest(configuracion.getUrlPasarela());
					ConexionUtil.comprobarConexionPasarela(getApplicationContext());
				}
			}
			catch (CompradorServiceException e)
			{
			}
			catch (ConexionRestException e) {}

			// When the service call throws, configuracion is still null here, so onPostExecute
			// shows the retry panel.
			return configuracion;
		}

		/**
		 * <p>Runs on the UI thread after {@link #doInBackground}. The
		 * specified result is the value returned by {@link #doInBackground}.</p>

		 * <p>This method won't be invoked if the task was cancelled.</p>
		 *
		 * @param configuracion The result of the operation computed by {@link #doInBackground}.
		 * @see #onPreExecute
		 * @see #doInBackground
		 * @see #onCancelled(Object)
		 */
		@Override
		protected void onPostExecute(ConfiguracionAppsJson configuracion) {
			super.onPostExecute(configuracion);

			// This removes a retry still pending in the handler. If the activity was paused, the
			// result is dropped.
			if(handler != null && task != null) {
				handler.removeCallbacks(task);
			}
			else {
				return;
			}
			
			if(configuracion!=null && !configuracion.getCodigo().equals(-1L))
			{
				int androidVersionActual = configuracion.getAndroidVersionActual();
				int androidVersionMinima = configuracion.getAndroidVersionMinima();

				// A new package name takes precedence over both version checks.
				if(configuracion.getAndroidNuevoPackageName() != null && !configuracion.getAndroidNuevoPackageName().isEmpty()) {
					nuevoPackageName = configuracion.getAndroidNuevoPackageName();
					showStateInstallNewApp();
				}
				//11800 es el numero de la version instalada
				else if (11800 < androidVersionMinima) {
					// For example, if the minimum is 11900, then 11800 < 11900 and the
					// forced-update panel is shown.
					showStateUpdateMinimalVersion();
				}
				else if (11800 < androidVersionActual) {
					// For example, with a minimum of 11800 and a current version of 11900, only
					// the optional update is offered. If both are 11800 or less, the app goes
					// straight to login.
					showStateUpdateOptionalVersion();
				}
				else {
					goToLogin();
				}
			}
			//Si ocurre algun error, mostramos un mensaje en la pantalla y un boton para reintentar la obtencion de las configuraciones
			else
			{
				showStateLoadingWithError();
			}
		}
	}
}
