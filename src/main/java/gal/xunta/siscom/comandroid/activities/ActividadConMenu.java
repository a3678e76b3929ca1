/*
 * Base activity that puts each subclass's layout inside a navigation drawer, disables the menu
 * entry for the current screen and sends menu taps to the other screens or to logout. Credentials
 * are read from ClienteAndroid on start and on resume. If either is missing, onStart opens
 * PermisosActivity and onResume finishes this activity. It also shows a building search dialog
 * whose spinner a background task fills, and it starts or stops the iBeacon service based on
 * Bluetooth state and the started flag kept in ClienteAndroid.
 */
package gal.xunta.siscom.comandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.acercade.AcercaDeActivity;
import gal.xunta.siscom.comandroid.activities.configuracion.ConfiguracionActivity;
import gal.xunta.siscom.comandroid.activities.historico.HistoricoSubastasActivity;
import gal.xunta.siscom.comandroid.activities.ibeaconDisp.IBeaconServiceInt;
import gal.xunta.siscom.comandroid.activities.permisos.PermisosActivity;
import gal.xunta.siscom.comandroid.activities.servicios.ServiciosActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.activities.subastasbuscadas.SubastasBuscadasActivity;
import gal.xunta.siscom.comandroid.activities.subastasfavoritas.SubastasTarjetasActivity;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.exceptions.ConexionRestException;
import gal.xunta.siscom.comandroid.v2.entities.Edificio;

import java.util.List;
import java.util.Locale;

public abstract class ActividadConMenu extends Activity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Assigned only in setContentView(int), so a subclass must call it before any menu tap reaches
	 * onNavigationItemSelected.
	 */
	public DrawerLayout drawerLayout;
	/**
	 * context and actividad point to this activity so the anonymous listeners and the inner task
	 * can use them.
	 */
	private Context context = this;
	private Activity actividad = this;
	/**
	 * Refreshed from ClienteAndroid in both onStart and onResume; usuario is sent to
	 * obtenerEdificios and to the beacon service.
	 */
	protected String usuario = null, contrasena = null;
	/**
	 * Holds the latest dialog from dialogoBuscarSubastas; the buttons and the task close whichever
	 * dialog it points to at that moment.
	 */
	protected AlertDialog alert = null;
	/**
	 * Request code that onActivityResult checks to recognise the reply to the Bluetooth enable
	 * request.
	 */
	private static final int REQUEST_ENABLE_BT = 12345;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A zero transition matches the FLAG_ACTIVITY_NO_ANIMATION flag put on every intent this
		// class starts.
		overridePendingTransition(0, 0);
		// The locale is applied here so resources loaded after this point use the stored language.
		if (ClienteAndroid.getIdioma() != null) {
			// Idioma
			setLocale(ClienteAndroid.getIdioma());
		}
	}
	@Override
	public void setContentView(int idLayout) {
		// The parent is passed only to resolve layout parameters; attachToRoot is false because
		// the drawer becomes the content view further down.
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.actividad_con_menu,
				getWindow().getDecorView().findViewById(android.R.id.content), false);

		FrameLayout drawerFrameLayout = drawerLayout.findViewById(R.id.drawerFrameLayout);

		// Engadimos a vista propia da actividade
		getLayoutInflater().inflate(idLayout, drawerFrameLayout, true);

		// Calls the superclass directly, because calling this override again would recurse.
		super.setContentView(drawerLayout);

		// Acceso ao NavigationView
		NavigationView navigationView = drawerLayout.findViewById(R.id.navigationView);

		// Ponse o usuario no menu
		TextView usuarioTextView = navigationView.getHeaderView(0).findViewById(R.id.usuarioTextView);
		usuarioTextView.setText(ClienteAndroid.getUsuario());

		// Acceso ao menu
		Menu menu = navigationView.getMenu();

		// Item do menu correspondente á actividade actual
		MenuItem selectedItem = null;
		// Chooses by instanceof in this order, and any subclass not listed gets itemAcercaDe. A
		// subclass of one of these screens matches the first branch it fits.
		if (this instanceof SesionesActivity) {
			selectedItem = menu.findItem(R.id.itemSesiones);
		} else if (this instanceof SubastasTarjetasActivity) {
			selectedItem = menu.findItem(R.id.itemMisSubastas);
		} else if (this instanceof HistoricoSubastasActivity) {
			selectedItem = menu.findItem(R.id.itemActividad);
		} else if (this instanceof ServiciosActivity) {
			selectedItem = menu.findItem(R.id.itemServicios);
		} else if (this instanceof ConfiguracionActivity) {
			selectedItem = menu.findItem(R.id.itemConfiguracion);
		} else {
			selectedItem = menu.findItem(R.id.itemAcercaDe);
		}

		// Deshabilitar icona da actividade correspondente
		selectedItem.setEnabled(false);

		// Listener para click/tap nun item do menu
		navigationView.setNavigationItemSelectedListener(this);

		// Ao pechar o drawer, volver ao inicio da lista do menu
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {

				// Takes the navigation view's first child as its menu list and scrolls it to
				// position 0, so the drawer opens at the top the next time.
				RecyclerView recyclerView = (RecyclerView) navigationView.getChildAt(0);
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

				if (linearLayoutManager != null) {
					linearLayoutManager.scrollToPosition(0);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the credentials again on every start because they may have been cleared while the
		// activity was stopped.
		usuario = ClienteAndroid.getUsuario();
		contrasena = ClienteAndroid.getContrasena();
		// Usuario e contrasinal están gardados?
		if (usuario == null || contrasena == null) {
			Intent intent = new Intent(this, PermisosActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		usuario = ClienteAndroid.getUsuario();
		contrasena = ClienteAndroid.getContrasena();
		comprobarUsuario();
		// The activity registers as current only after comprobarUsuario has had the chance to
		// finish it.
		ClienteAndroid.setActividadActual(this);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem itemMenu) {

		// Closes the drawer before navigating so it is not left open on the back stack.
		drawerLayout.closeDrawer(Gravity.START);

		Intent intent = null;
		if (itemMenu.getItemId() == R.id.itemSesiones) {
			intent = new Intent(context, SesionesActivity.class);
		} else if (itemMenu.getItemId() == R.id.itemMisSubastas) {
			intent = new Intent(context, SubastasTarjetasActivity.class);
		} else if (itemMenu.getItemId() == R.id.itemActividad) {
			intent = new Intent(context, HistoricoSubastasActivity.class);
		} else if (itemMenu.getItemId() == R.id.itemServicios) {
			intent = new Intent(context, ServiciosActivity.class);
		} else if (itemMenu.getItemId() == R.id.itemConfiguracion) {
			intent = new Intent(context, ConfiguracionActivity.class);
		} else if (itemMenu.getItemId() == R.id.itemAcercaDe) {
			intent = new Intent(context, AcercaDeActivity.class);
		}

		// A null intent means the item id matched none of the six screen entries, and that case
		// logs out through ClienteAndroid.salir.
		if (intent == null) {
			ClienteAndroid.salir(actividad);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// The current screen is then finished, except SubastasTarjetasActivity, which stays on
			// the back stack under the new screen.
			startActivity(intent);
			// pechar esta actividade, salvo se é SubastasTarjetasActivity
			if (!(actividad instanceof SubastasTarjetasActivity))
				actividad.finish();
		}

		return true;

	}

	/**
	 * Amosa o diálogo para buscar subastas
	 */
	protected void dialogoBuscarSubastas() {

		// The null parent is passed because the AlertDialog supplies the container once setView
		// runs.
		final View promptView = LayoutInflater.from(context).inflate(R.layout.dialog_buscarsubastas, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		Button aceptar = promptView.findViewById(R.id.dialogobuscarsubastas_aceptar);
		Button cancelar = promptView.findViewById(R.id.dialogobuscarsubastas_cancelar);

		aceptar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Spinner spinner = promptView.findViewById(R.id.dialogobuscarsubastas_lonxa_valor);
				Edificio edificio = (Edificio)spinner.getSelectedItem();
				TextView especie = promptView.findViewById(R.id.dialogobuscarsubastas_especie_valor);
				TextView zona = promptView.findViewById(R.id.dialogobuscarsubastas_zona_valor);
				// Closes the dialog before the search screen opens.
				alert.cancel();
				Intent intent = new Intent(context, SubastasBuscadasActivity.class);
				// Both no selection and the "all buildings" entry at index 0 send "-1". Choosing
				// that entry gives getCodigo() "-1", the same as the fallback.
				intent.putExtra("codigoEdificio", edificio != null ? edificio.getCodigo() : "-1");
				intent.putExtra("especie", especie.getText().toString());
				intent.putExtra("arteCaptura", zona.getText().toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Request code 0 does not match REQUEST_ENABLE_BT, so this class's
				// onActivityResult takes no action on the search result.
				startActivityForResult(intent, 0);
			}

		});

		cancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				alert.cancel();
			}
		});

		builder.setView(promptView);

		// Not cancelable, so only the two buttons or the loading task close it.
		builder.setTitle(getString(R.string.dialogobuscarsubastas_titulo)).setCancelable(false);
		alert = builder.create();
		alert.show();

		// Started once alert is this dialog, which the task closes when the buildings fail to load.
		// The task fills the spinner later. Until it publishes, getSelectedItem can return null,
		// which is why the accept listener falls back to "-1".
		new ObtenerEdificiosAsyncTask().execute(promptView);

	}

	/**
	 * Sends the building list through the progress channel so the spinner is filled on the UI
	 * thread. The task has no result value.
	 */
	private class ObtenerEdificiosAsyncTask extends AsyncTask<View, List<Edificio>, Void> {

		/**
		 * The dialog view is kept so onProgressUpdate can find the spinner.
		 */
		private View view = null;

		@Override
		protected Void doInBackground(View... viewArray) {
			try {
				view = viewArray[0];
				List<Edificio> edificios = ClienteAndroid.getServicio().obtenerEdificios(usuario, ClienteAndroid.getTokenAutenticacion());
				// A null list cancels the task, so the spinner stays empty and the dialog stays
				// open.
				if (edificios == null) {
					this.cancel(true);
				} else {
					// A "-1" entry is put at index 0 so the spinner's default selection means
					// every building. The returned list must accept insertion.
					edificios.add(0, new Edificio("-1", getResources().getString(R.string.dialogobuscarsubastas_todas))); // valor para todas as lonxas
					publishProgress(edificios);
				}
				return null;
			} catch (ConexionRestException ex) {
				// On a connection failure the dialog is dismissed and the exception is rethrown.
				alert.dismiss();
				throw ex;
			}
		}

		@Override
		protected void onProgressUpdate(List<Edificio>... valoreArray) {
			final Spinner spinner = view.findViewById(R.id.dialogobuscarsubastas_lonxa_valor);
			// Each Edificio is shown through its toString in the simple spinner row.
			spinner.setAdapter(new ArrayAdapter<Edificio>(context, android.R.layout.simple_spinner_item, valoreArray[0]));
		}
	}

	/**
	 * Finishes the activity when either credential is missing. onResume calls it after reloading
	 * both.
	 */
	public void comprobarUsuario() {
		if (usuario == null || contrasena == null)
			actividad.finish();
	}

    public void setLocale(String lang) {
		// Builds a Locale from the language code and writes it into the shared Resources
		// configuration, which changes later lookups of localized resources.
		Locale myLocale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}

	/**
	 * Starts nothing when Bluetooth is off. In that case comprobarBluetoothActivado shows the
	 * enable request and onActivityResult calls this method again.
	 */
	public void iniciarServicioIBeacon() {
		// Comproba o estado do Bluetooth
		if (comprobarBluetoothActivado(ClienteAndroid.getUsuario())) {
			// Iniciar o servicio
			Intent intent = new Intent(this, IBeaconServiceInt.class);
			// Pasa o usuario, indica a acción e o límite
			intent.putExtra("login", usuario);
			// loginAction asks the service to start tracking for this login, using the distance
			// limit from ClienteAndroid.
			intent.putExtra("loginAction", Boolean.TRUE);
			intent.putExtra("loginDist", ClienteAndroid.getLimite());
			// Só se inicia o servizo se consta como non arrancado
			if (ClienteAndroid.getServicioArrancado() != null && !ClienteAndroid.getServicioArrancado())
				startService(intent);
		}
	}

	/**
	 * Returns false right after launching the system enable dialog, so the caller does not start
	 * the service until the user answers.
	 */
	public boolean comprobarBluetoothActivado(String login) {
		// Comprobar que está activado o Bluetooth
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			Intent intentSolicitarBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intentSolicitarBT, REQUEST_ENABLE_BT);
			return false;
		}
		return true;
	}

	public void finalizarServicioIBeacon() {
		// Sends a logout action to the same service, but only when the started flag is true.
		Intent intent = new Intent(this, IBeaconServiceInt.class);
		intent.putExtra("logoutAction", Boolean.TRUE);
		if (ClienteAndroid.getServicioArrancado() != null && ClienteAndroid.getServicioArrancado()) {
			startService(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resposta á solicitude de activar o Bluetooth
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			// Iniciar o servizo se non estaba iniciado
			iniciarServicioIBeacon();
			// Order matters: the flag is still false while iniciarServicioIBeacon runs, so the
			// service starts. If the flag were set to true first, the start would be skipped.
			ClienteAndroid.setServicioArrancado(true);
		}
	}

}
