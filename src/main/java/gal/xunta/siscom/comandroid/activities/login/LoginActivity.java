/*
 * Runs the login screen of the auction client and decides where the app goes after a login.
 * Tapping the login button needs the terms checkbox ticked, and then hands the normalized user and
 * password to AutenticarAsyncTask. The public callbacks actualizarProgresoLogin and
 * terminarProcesoLogin then store or erase credentials, restore the form on failure and route
 * onward on success. On every resume, if ClienteAndroid already holds a user and password, one of
 * three connection screens is reopened, or the auction service is queried on a background thread
 * and enrolled sessions are counted per lonja before routing. Otherwise credentials stored in
 * preferences fill the form and, when the autologin flag is set, an automatic login starts with
 * the form hidden. State is shared through ClienteAndroid statics such as lonjasSesionesInscrito,
 * finalizarActividadesPrevias and the iBeacon service flag.
 */
package gal.xunta.siscom.comandroid.activities.login;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.conexion.ConexionNoPresencialActivity;
import gal.xunta.siscom.comandroid.activities.conexion.ConexionPresencialActivity;
import gal.xunta.siscom.comandroid.activities.conexion.ServidorSinConexionActivity;
import gal.xunta.siscom.comandroid.activities.ibeaconDisp.IBeaconServiceInt;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.entities.SubastasInfo;
import gal.xunta.siscom.comandroid.model.services.helper.rest.ConsultaSubasta;
import gal.xunta.siscom.comandroid.v2.entities.Sesion;

import java.util.HashMap;
import java.util.Locale;

public class LoginActivity extends Activity {
	
	private String urlServidorNube;
	/**
	 * Set from the form on each tap, or in onResume from ClienteAndroid or preferences;
	 * actualizarProgresoLogin saves whichever value was set last.
	 */
	private String usuario;
	private String contrasenha;
	
	private ProgressBar progresoVarios;
	private ProgressBar progresoEntrar;
	private Button botonLogin;
	private CheckBox checkGdpr;
	private CheckBox checkRecordar;
	private TextView txtGdpr;
	private TextView labelAutenticando;
	private TextView labelComprobandoDatos;
	private LinearLayout contenedorLogin;
	
	private EditText usuarioEditText;
	private EditText contrasenhaEditText;
	private ImageButton botonVerContrasenha;
	private ScrollView loginScrollView;
	/**
	 * Starts false for a masked field; each tap of botonVerContrasenha switches the transformation
	 * and then flips this flag.
	 */
	private boolean mostrandoContrasenha;
	
	private Context context;
	
	private static final String AUTOLOGIN = "AUTOLOGIN";
	
	/**
	 * Read from the "cargarConexion" intent extra at the end of onCreate and passed to every
	 * AutenticarAsyncTask this screen starts.
	 */
	private boolean cargarConexion;
	
	/**
	 * Request code sent with the Bluetooth enable prompt in comprobarBluetoothActivado.
	 */
	private static final int REQUEST_ENABLE_BT = 12345;
	
	public LoginActivity() {
		// Read in the constructor, before onCreate, from ClienteAndroid's configuration map; the
		// value is cast to String.
		this.urlServidorNube = (String)ClienteAndroid.getConfiguracion().get("configuracion.SERVIDOR_NUBE_REST");
		// Kept so the anonymous listeners and Toasts below can reach this activity as a Context.
		this.context = this;
		
		this.usuarioEditText = null;
		this.contrasenhaEditText = null;
		this.botonVerContrasenha = null;
		this.botonLogin = null;
		this.progresoEntrar = null;
		this.progresoVarios = null;
		this.loginScrollView = null;
		
		this.usuario = null;
		this.contrasenha = null;
		
		this.mostrandoContrasenha = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		this.botonLogin = this.findViewById(R.id.loginBotonEntrar);
		this.progresoEntrar = this.findViewById(R.id.progresoEntrar);
		this.botonVerContrasenha = this.findViewById(R.id.loginBotonVerContrasenha);
		this.progresoVarios = this.findViewById(R.id.progresoVarios);
		this.usuarioEditText = this.findViewById(R.id.loginNombreUsuario);
		this.contrasenhaEditText = this.findViewById(R.id.loginPassword);
		this.loginScrollView = this.findViewById(R.id.loginScrollView);
		this.checkGdpr = this.findViewById(R.id.check_gdpr);
		this.checkRecordar = this.findViewById(R.id.check_recordar);
		this.txtGdpr = findViewById(R.id.txt_gdpr);
		this.labelAutenticando = findViewById(R.id.labelAutenticando);
		this.labelComprobandoDatos = findViewById(R.id.labelComprobandoDatos);
		this.contenedorLogin = findViewById(R.id.contenedorLogin);
		
		TextView lblVersion = findViewById(R.id.txt_version);
		// The version label is built from the version string resource filled with a fixed literal.
		lblVersion.setText(getString(R.string.version, "1.18.0"));

		// Opens the data-protection page in an external app through ACTION_VIEW.
		txtGdpr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://subastas.example/comweb/loginPage#homeDatos"));
				startActivity(browserIntent);
			}
		});

		// Captured because inside the anonymous listener "this" is the listener, not the activity.
		final LoginActivity act = this;
		
		this.botonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getCurrentFocus() returns null when no view has focus, so hiding the keyboard
				// may throw; the error is ignored so login still goes ahead.
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				catch(Exception e) { }

				if(checkGdpr.isChecked()) {//Check aceptar condiciones
					// The button is disabled and the spinner shown so the user cannot submit
					// twice; actualizarProgresoLogin enables it again on failure.
					botonLogin.setEnabled(false);
					botonLogin.setText("");
					progresoEntrar.setVisibility(View.VISIBLE);
					
					// For example " User01 " becomes "user01".
					usuario = normalizarUsuario(usuarioEditText.getText().toString());
					contrasenha = contrasenhaEditText.getText().toString();
					if(usuario != null) {
						// The second argument marks a manual attempt, whereas the autologin call
						// in onResume passes false.
						new AutenticarAsyncTask(act, true, cargarConexion, usuario, contrasenha).execute();
					}
				}
				else {
					Toast.makeText(context, R.string.login_acepte_gdpr, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		contrasenhaEditText.setTypeface(Typeface.DEFAULT);
		
		this.botonVerContrasenha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the password is visible, masking is put back with the "invisible" icon;
				// otherwise the transformation is removed and the eye icon is shown.
				if(mostrandoContrasenha) {
					contrasenhaEditText.setTransformationMethod(new PasswordTransformationMethod());
					botonVerContrasenha.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_invisible));
				}
				else {
					contrasenhaEditText.setTransformationMethod(null);
					botonVerContrasenha.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_eye));
				}
				mostrandoContrasenha = !mostrandoContrasenha;
			}
		});
		
		// Runs on every layout pass. If the root is more than 100 px taller than the scroll view,
		// the keyboard is taken to be open and the view scrolls to the bottom. For example, root
		// 1920 and scroll view 1100 gives 820, so it scrolls.
		this.loginScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        int heightDiff = loginScrollView.getRootView().getHeight() - loginScrollView.getHeight();
		        if (heightDiff > 100) {
		        	loginScrollView.smoothScrollTo(0, loginScrollView.getRootView().getHeight());
		        }
		    }
		});
		
		// onResume runs after onCreate, so this is set before any autologin task starts.
		this.cargarConexion = getIntent().getBooleanExtra("cargarConexion", false);
	}
	
	private String normalizarUsuario(String nombreUsuario) {
		// Lowercasing uses the default locale; input from getText().toString() is never null.
		return nombreUsuario.trim().toLowerCase() ;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Non-null values here mean this process already has an authenticated user.
		this.usuario = ClienteAndroid.getUsuario();
		this.contrasenha = ClienteAndroid.getContrasena();
		
		// Si hay un usuario autenticado, se va a la actividad en la que
		// estaba la aplicación.
		
		if ((this.usuario != null) && (this.contrasenha != null)) {
			Activity actividadActual = ClienteAndroid.getActividadActual();
			
			String actClass = null;
			
			// With no recorded current activity, actClass stays null and the code falls through to
			// the service query.
			if (actividadActual != null) {
				actClass = actividadActual.getClass().getName();
			}
			
			Intent intent = null;
			
			// Only these three connection activities are restored; any other current activity
			// leads to the service query.
			if ((actClass != null) && actClass.equals(ServidorSinConexionActivity.class.getName())) {
				intent = new Intent(this.context, ServidorSinConexionActivity.class);
			}
			else if ((actClass != null) && actClass.equals(ConexionPresencialActivity.class.getName())) {
				intent = new Intent(this.context, ConexionPresencialActivity.class);
			}
			else if ((actClass != null) && actClass.equals(ConexionNoPresencialActivity.class.getName())) {
				intent = new Intent(this.context, ConexionNoPresencialActivity.class);
			}
			
			if (intent == null) {
				this.contenedorLogin.setVisibility(View.GONE);
				this.labelComprobandoDatos.setVisibility(View.VISIBLE);
				this.progresoVarios.setVisibility(View.VISIBLE);
				
				// Created on the main thread in onResume, so runnables posted from the worker
				// thread run on the UI thread.
				final Handler handler = new Handler();
				
				new Thread() {
					public void run() {
						ConsultaSubasta consultaSubasta = new ConsultaSubasta();
						consultaSubasta.setUsuario(LoginActivity.this.usuario);
						// The authentication token, not the typed password, goes in the contrasena
						// field of the query.
						consultaSubasta.setContrasena(ClienteAndroid.getTokenAutenticacion());

						SubastasInfo subastasInfo = ClienteAndroid.getServicio().obtenerSubastas(
								consultaSubasta);
						
						// A null result ends the thread without posting anything to the UI.
						if (subastasInfo == null) {
							this.interrupt();
						}
						else {
							// The map is rebuilt from scratch and counts enrolled sessions per
							// getLonjaCasaSubastas key, skipping sessions the user is not enrolled
							// in. For example, two enrolled sessions in lonja A and one in B give
							// {A=2, B=1}.
							ClienteAndroid.lonjasSesionesInscrito = new HashMap<>();
							
							for (Sesion sesion : subastasInfo.getSesiones()) {
								if(sesion.getInscrito()) {
									if(ClienteAndroid.lonjasSesionesInscrito.containsKey(sesion.getLonjaCasaSubastas())) {
										ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), ClienteAndroid.lonjasSesionesInscrito.get(sesion.getLonjaCasaSubastas()) + 1);
									}
									else {
										ClienteAndroid.lonjasSesionesInscrito.put(sesion.getLonjaCasaSubastas(), 1);
									}
								}
							}
							
							// Routing matches terminarProcesoLogin: the cards screen when any
							// lonja has an enrolled session, otherwise the sessions screen with
							// finalizarActividadesPrevias set.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Intent intent;
									
									if(ClienteAndroid.lonjasSesionesInscrito.size() > 0) {
										intent = new Intent(context, SubastasTarjetasActivity.class);
									}
									else {
										ClienteAndroid.finalizarActividadesPrevias = true;
										intent = new Intent(context, SesionesActivity.class);
									}
									
									intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									startActivity(intent);
									finish();
								}
							});
						}
					}
				}.start();
			}
			else {
				// Reopens the connection screen that was current and closes this login screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivityForResult(intent, 0);
				finish();
			}
		}
		else {
			// Si no se encontró un usuario aún, se busca en las preferencias.
			
			this.usuario = obtenerUsuarioAlmacenado();
			this.contrasenha = obtenerContrasenaAlmacenada();
			
			// Si se encontró un usuario, se carga en la interfaz gráfica y se
			// comprueba si hay que autenticar automáticamente (autologin).
			if (usuario != null && contrasenha != null) {
				this.usuarioEditText.setText(usuario);
				this.contrasenhaEditText.setText(this.contrasenha);
				// Both boxes are ticked because credentials are only stored after a successful
				// login with checkRecordar ticked.
				this.checkGdpr.setChecked(true);
				this.checkRecordar.setChecked(true);
				
				// The autologin flag is written by ClienteAndroid.guardarRealizarAutologin in
				// actualizarProgresoLogin.
				if (isRealizarAutologin()) {
					this.contenedorLogin.setVisibility(View.GONE);
					this.labelAutenticando.setVisibility(View.VISIBLE);
					this.progresoVarios.setVisibility(View.VISIBLE);
					
					// Si se autentica correctamente, se continúa al siguiente
					// paso.
					// En caso contrario, se vuelve a mostrar el formulario
					// para una autenticación manual.
					new AutenticarAsyncTask(this, false, this.cargarConexion, usuario, contrasenha).execute();
				}
			}
		}
		
		// Runs on every resume while the intent carries "mensaje"; onNewIntent swaps the intent so
		// a new message is picked up.
		String error = getIntent().getStringExtra("mensaje");
		if(error != null) {
			Toast.makeText(this.context, error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
	    // Without this, getIntent() in onResume keeps returning the intent that first launched the
	    // activity.
	    this.setIntent(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back sends the whole task to the background instead of destroying the login screen;
	    // other keys keep the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	moveTaskToBack(true);
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Obtiene el nombre del último usuario autenticado.
	 * 
	 * @return Nombre de usuario, o null si no se encuentra.
	 */
	private String obtenerUsuarioAlmacenado() {
		SharedPreferences preferencias = ClienteAndroid.getPreferencias();
		
		return preferencias.getString("USUARIO", null);
	}
	
	/**
	 * Obtiene la contraseña del último usuario autenticado.
	 * 
	 * @return Contraseña de usuario, o null si no se encuentra.
	 */
	private String obtenerContrasenaAlmacenada() {
		SharedPreferences preferencias = ClienteAndroid.getPreferencias();
		
		return preferencias.getString("CONTRASENA", null);
	}
	
	/**
	 * Indica si se realiza el autologin al reanudar la aplicación.
	 * 
	 * @return Indicador de autologin.
	 */
	private boolean isRealizarAutologin() {
		SharedPreferences preferencias = ClienteAndroid.getPreferencias();
		
		// Returns false when the key has never been written, so autologin stays off until a
		// remembered successful login turns it on.
		return preferencias.getBoolean(LoginActivity.AUTOLOGIN, false);
	}
	
	/**
	 * Actualiza el progreso de la autenticación del usuario.
	 * 
	 * @param loginManual
	 *            Autenticación iniciada manualmente por el usuario.
	 * @param mensaje
	 *            Mensaje que se muestra si la autenticación es correcta.
	 * @param conectadoConExito
	 *            Autenticación correcta.
	 * @param errorIncorrectPassword
	 *            Credenciales incorrectas.
	 * @param errorNotFound
	 *            Usuario sin clientes.
	 */
	public void actualizarProgresoLogin(boolean loginManual, String mensaje, boolean conectadoConExito, boolean errorIncorrectPassword, boolean errorNotFound) {
		// On success the caller's message is shown unchanged, and checkRecordar decides whether
		// credentials and autologin are saved or erased.
		if (conectadoConExito) {
			if (this.checkRecordar.isChecked()) {
				// Guardar las credenciales.
				ClienteAndroid.guardarCredenciales(this.usuario, this.contrasenha);
				ClienteAndroid.guardarRealizarAutologin(true);
			}
			else {
				// Se eliminan las credenciales almacenadas y se deshabilita el autologin.
				ClienteAndroid.eliminarCredenciales();
				ClienteAndroid.guardarRealizarAutologin(false);
			}
		}
		else {
			// Undoes whichever waiting state is showing: the autologin overlay or the disabled
			// button with its spinner.
			if(labelAutenticando.getVisibility() == View.VISIBLE) {
				labelAutenticando.setVisibility(View.GONE);
				this.progresoVarios.setVisibility(View.GONE);
				this.contenedorLogin.setVisibility(View.VISIBLE);
			}
			
			if(!botonLogin.isEnabled()) {
				botonLogin.setEnabled(true);
				botonLogin.setText(getString(R.string.login_entrar));
				progresoEntrar.setVisibility(View.GONE);
			}
			
			// Wrong credentials erase the stored ones in every case. After an autologin the
			// password field is also cleared and both boxes are unticked, so the user has to
			// accept the terms again.
			if (errorIncorrectPassword) {
				if(!loginManual) {
					contrasenhaEditText.setText(null);
					checkGdpr.setChecked(false);
					checkRecordar.setChecked(false);
				}
				
				ClienteAndroid.eliminarCredenciales();
				// On failure the caller's message is always replaced. Wrong password is checked
				// first, then user not found, and anything else gets the generic REST error.
				mensaje = getString(R.string.mensaje_credenciales_error);
			} else if (errorNotFound) {
				mensaje = getString(R.string.error_sin_clientes);
			} else {
				mensaje = getString(R.string.excepcion_servicio_rest);
			}
		}

		Toast.makeText(this.context, mensaje, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Termina el proceso de login con éxito.
	 */
	public void terminarProcesoLogin() {
		Intent intent;
		
		// Expects ClienteAndroid.lonjasSesionesInscrito to be non-null when this is called.
		if(ClienteAndroid.lonjasSesionesInscrito.size() > 0) {
			intent = new Intent(this.context, SubastasTarjetasActivity.class);
		}
		else {
			// The flag is set only on the branch that opens the sessions screen.
			ClienteAndroid.finalizarActividadesPrevias = true;
			intent = new Intent(this.context, SesionesActivity.class);
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		
		startActivity(intent);
		finish();
	}
	
	public void setLocale(String lang) {
		// The argument is a language code, for example "gl" gives new Locale("gl").
		Locale myLocale = new Locale(lang);
		// Changes the configuration of ClienteAndroid's context resources, not this activity's own
		// resources.
		Resources res = ClienteAndroid.getContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}

	public void iniciarServicioIBeacon(){
		
		// When Bluetooth is off, the enable prompt is shown and the service is not started in this
		// call. It starts only when Bluetooth is on and the started flag is non-null and false.
		if(comprobarBluetoothActivado(ClienteAndroid.getUsuario())){
			Intent i= new Intent(this, IBeaconServiceInt.class);
			// Passes the user held in usuario, a login action marker and the distance limit from
			// ClienteAndroid.getLimite().
			i.putExtra("login", usuario);
			i.putExtra("loginAction", Boolean.TRUE);
			i.putExtra("loginDist", ClienteAndroid.getLimite());
            if(ClienteAndroid.getServicioArrancado() != null && !ClienteAndroid.getServicioArrancado()) {
                startService(i);
            }
		}
		
	}

	public boolean comprobarBluetoothActivado(String loginClienteSubasta){
		// Returns true only if the adapter is already enabled. Otherwise it launches the system
		// enable request and returns false whatever the user answers.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean ret;
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}
    
    public void finalizarServicioIBeacon(){
    	
    	// Stopping is requested by sending a logoutAction intent to the same service. This happens
    	// only when the started flag is true; null or false does nothing.
    	Intent i= new Intent(this, IBeaconServiceInt.class);
    	i.putExtra("logoutAction",Boolean.TRUE);
        if(ClienteAndroid.getServicioArrancado() != null && ClienteAndroid.getServicioArrancado()) {
            startService(i);
        }
    	
    }
	
}
