/*
 * Shows one of three server reports, COMPRAS, COTIZACIONES or VENTAS, picked with a bottom
 * navigation bar, with a right-hand drawer of filters and a strip of cards summing up the active
 * ones. The chosen mode and every filter are kept in SharedPreferences under keys prefixed with
 * the user id. cargarEstado turns those keys into the query of a Volley GET sent through
 * RestClient, parses the reply into nested maps held in public fields, then swaps the fragment in
 * fragmentoLayout. The first reply of each mode also carries the lists that fill the filter
 * spinners, and it unlocks the drawer. Closing the drawer compares the widgets with the stored
 * values, saves any difference and loads again.
 */
package gal.xunta.siscom.comandroid.activities.servicios;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;
import gal.xunta.siscom.comandroid.activities.servicios.http.DefaultRequest;
import gal.xunta.siscom.comandroid.activities.servicios.http.RestClient;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ComprasJson;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.CotizacionesJson;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.DetalleVentas;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.InfoVentas;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCombo;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCompras;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemCotizaciones;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.ItemVentas;
import gal.xunta.siscom.comandroid.activities.servicios.objeto.VentasJson;
import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.rest.CompradorRestService;
import gal.xunta.siscom.comandroid.v2.entities.Cliente;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The inherited drawerLayout, toggled by the home button, is a separate drawer from
 * serviciosDrawerLayout, whose END side holds the filters; the public fields below are the data
 * and view state that this activity fills and resets around its fragments.
 */
public class ServiciosActivity extends ActividadConMenu {
    /**
     * Serves as the tag by which pending requests are cancelled and as the value whose ordinal is
     * stored under the "<id>-estado" key; CARGANDO only drives the progress view, while
     * DETALLE_VENTAS, SIN_RESULTADOS and ERROR only select a fragment.
     */
    public enum Estado {
        CARGANDO, COMPRAS, COTIZACIONES, VENTAS, DETALLE_VENTAS, SIN_RESULTADOS, ERROR
    }

    /**
     * Stored mode numbers are ordinals and are turned back into constants by indexing this array,
     * so reordering the enum constants would change what every stored value means.
     */
    private final Estado[] estados = Estado.values();
    private DrawerLayout serviciosDrawerLayout = null;
    private LinearLayout progresoLayout = null;
    private LinearLayout seleccionMenuServiciosLayout = null;
    private HorizontalScrollView seleccionMenuServiciosHorizontalScrollView = null;
    private LinearLayout contenidoSeleccionMenuServiciosLayout = null;
    private FrameLayout fragmentoLayout = null;
    private ScrollView menuServiciosScrollView = null;
    private EditText desdeFechaEditText = null, hastaFechaEditText = null;
    private LinearLayout lonjaLayout = null;
    private SearchableSpinner lonjasSearchableSpinner = null;
    private LinearLayout especieLayout = null;
    private SearchableSpinner especiesSearchableSpinner = null;
    private LinearLayout clienteLayout = null;
    private SearchableSpinner clientesSearchableSpinner = null;
    private LinearLayout grupoBiologicoLayout = null;
    private SearchableSpinner gruposBiologicosSearchableSpinner = null;
    private LinearLayout agruparPorLayout = null;
    private CheckBox fechaCheckBox = null, lonjaCheckBox = null, especieCheckBox = null, clienteCheckBox = null;
    /**
     * Read once when the instance is built. Every preference key below is formatted as "%d-%s"
     * with this id, e.g. id 15 gives "15-estado" or "15-id_especie_COMPRAS", so the filters of
     * each user are kept apart.
     */
    private final long idUsuario = ClienteAndroid.getIdUsuario();
    private final SharedPreferences preferencias = ClienteAndroid.getPreferencias();
    private final SharedPreferences.Editor editorPreferencias = ClienteAndroid.getEditorPreferencias();
    /**
     * Indices 0 and 1 are filled from the session and 2 and 3 with the stored dates. Each mode
     * array below gets these four names prepended once, which moves its own names to index 4
     * onward; the index arithmetic in the obtenerParametros and comprobarCambios methods counts on
     * that.
     */
    private final String[] nombresParametrosComunes = { "usuario", "contrasena", "fecha_venta_desde",
            "fecha_venta_hasta" };
    /**
     * After the prefix: 4 id_lonja, 5 id_especie (stored with a _COMPRAS suffix), 6 id_cliente, 7
     * and 8 the combo flags, 9 agrupar_por; ten names in all.
     */
    private String[] nombresParametrosCompras = { "id_lonja", "id_especie", "id_cliente", "carga_combo_lonjas",
            "carga_combo_especies", "agrupar_por" };
    /**
     * Group-by options in checkbox order; the stored agrupar_por value is a comma list of these in
     * the same order and defaults to FECHA.
     */
    private final String[] agruparPor = { "FECHA", "LONJA", "ESPECIE", "CLIENTE" };
    /**
     * After the prefix: 4 id_especie, stored with a _COTIZACIONES suffix so it does not share its
     * value with the COMPRAS species filter, and 5 the combo flag.
     */
    private String[] nombresParametrosCotizaciones = { "id_especie", "carga_combo_especies" };
    /**
     * After the prefix: 4 lonjas, 5 grupos_biologicos, 6 and 7 the combo flags. The lonja key is
     * not the id_lonja of COMPRAS, so each mode keeps its own lonja choice.
     */
    private String[] nombresParametrosVentas = { "lonjas", "grupos_biologicos", "carga_combo_lonjas",
            "carga_combo_grupo_biologico" };
    /**
     * True until the first successful reply of the current mode. Its text is sent for every
     * carga_combo parameter, and while it is true the reply handlers fill the spinners and unlock
     * the drawer; a tab change sets it back to true.
     */
    private boolean primeraCarga = true;
    /**
     * Outer key is the first part of each reply key, inner key its middle parts joined with " - ";
     * rebuilt from scratch on every COMPRAS reply.
     */
    public Map<String, Map<String, List<ItemCompras>>> itemsCompras = null;
    /**
     * Outer key is the first part of each reply key and inner key the last part; every list is
     * ordered by ItemCotizaciones.FechaComparator.
     */
    public Map<String, Map<String, List<ItemCotizaciones>>> itemsCotizaciones = null;
    /**
     * Outer key is the first part of each reply key and inner key the last part; each InfoVentas
     * gets its totals and prices in the VENTAS reply handler.
     */
    public Map<String, Map<String, InfoVentas>> infosVentas = null;
    /**
     * While non-null, cargarEstado(VENTAS) shows the summary again from infosVentas without a
     * request. It is cleared together with estadoCabecerasVentas and both scroll values when the
     * mode changes or the VENTAS filters change, which forces a fresh request.
     */
    public DetalleVentas detalleVentas = null;
    public boolean[] estadoCabecerasVentas = null;
    /**
     * -1 means no saved position; both values are always reset together.
     */
    public int posicionScrollVentas = -1, offsetScrollVentas = -1;
    /**
     * Each maps display name to id, sorted by name. Spinner position p above 0 matches the id at
     * index p - 1 of values(); position 0 is the "all" entry.
     */
    private Map<String, Long> itemsClientes = null, itemsLonjas = null, itemsEspecies = null, itemsGruposBiologicos = null;
    /**
     * Set when a filter value is saved or removed, or when a stored filter is dropped because its
     * list no longer offers it; the drawer listeners load again and clear it.
     */
    private boolean existenCambios = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragments read their data from this activity's fields, which a new instance loads
        // again (cargarEstado below), so the system does not restore them: a restored one would
        // find no data.
        super.onCreate(null);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setLogo(R.drawable.menu);
        setContentView(R.layout.activity_servicios);
        final BottomNavigationView bottomNavigationView = findViewById(R.id.menuNavegacionServiciosBottomNavigationView);
        serviciosDrawerLayout = findViewById(R.id.serviciosDrawerLayout);
        progresoLayout = findViewById(R.id.progresoLayout);
        seleccionMenuServiciosLayout = findViewById(R.id.seleccionMenuServiciosLayout);
        seleccionMenuServiciosHorizontalScrollView = findViewById(R.id.seleccionMenuServiciosHorizontalScrollView);
        contenidoSeleccionMenuServiciosLayout = findViewById(R.id.contenidoSeleccionMenuServiciosLayout);
        fragmentoLayout = findViewById(R.id.fragmentoLayout);
        menuServiciosScrollView = findViewById(R.id.menuServiciosScrollView);
        desdeFechaEditText = findViewById(R.id.desdeFechaEditText);
        hastaFechaEditText = findViewById(R.id.hastaFechaEditText);
        lonjaLayout = findViewById(R.id.lonjaLayout);
        lonjasSearchableSpinner = findViewById(R.id.lonjasSearchableSpinner);
        especieLayout = findViewById(R.id.especieLayout);
        especiesSearchableSpinner = findViewById(R.id.especiesSearchableSpinner);
        clienteLayout = findViewById(R.id.clienteLayout);
        clientesSearchableSpinner = findViewById(R.id.clientesSearchableSpinner);
        grupoBiologicoLayout = findViewById(R.id.grupoBiologicoLayout);
        gruposBiologicosSearchableSpinner = findViewById(R.id.gruposBiologicosSearchableSpinner);
        agruparPorLayout = findViewById(R.id.agruparPorLayout);
        fechaCheckBox = findViewById(R.id.fechaCheckBox);
        lonjaCheckBox = findViewById(R.id.lonjaCheckBox);
        especieCheckBox = findViewById(R.id.especieCheckBox);
        clienteCheckBox = findViewById(R.id.clienteCheckBox);

        // Eliminar las fechas guardadas anteriormente.
        for (int indice = 2; indice < 4; indice++) {
            // Only indices 2 and 3, the from and to dates, are removed, so each new instance
            // starts on today's date while the other stored filters remain.
            final String clave = String.format("%d-%s", idUsuario, nombresParametrosComunes[indice]);

            if (preferencias.contains(clave)) {
                editorPreferencias.remove(clave);
                editorPreferencias.commit();
            }
        }

        // The stored mode defaults to COMPRAS. Only that mode's name array gets the common prefix
        // here; the others get it when their tab is first chosen.
        Estado estado = estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                Estado.COMPRAS.ordinal())];

        if (estado == Estado.COMPRAS) {
            setTitle(R.string.info_compras);
            nombresParametrosCompras = concatenarArrays(nombresParametrosComunes, nombresParametrosCompras);
        } else {
            if (estado == Estado.COTIZACIONES) {
                setTitle(R.string.info_cotizaciones);
                nombresParametrosCotizaciones = concatenarArrays(nombresParametrosComunes,
                        nombresParametrosCotizaciones);
                // setSelectedItemId runs before the listener below is attached, so restoring the
                // stored tab does not start a second load.
                bottomNavigationView.setSelectedItemId(R.id.infoCotizacionesItem);
            } else {
                setTitle(R.string.info_ventas);
                nombresParametrosVentas = concatenarArrays(nombresParametrosComunes, nombresParametrosVentas);
                bottomNavigationView.setSelectedItemId(R.id.infoVentasItem);
            }
        }

        // Shows only the filter rows that belong to this mode before any data arrives.
        reestructurarMenuServicios(estado);

        // Acts only when the chosen tab differs from the stored mode; picking the current tab
        // returns false and sends no request.
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Estado estado;

                if (item.getItemId() == R.id.infoComprasItem) {
                    estado = Estado.COMPRAS;
                } else if (item.getItemId() == R.id.infoCotizacionesItem) {
                    estado = Estado.COTIZACIONES;
                } else {
                    estado = Estado.VENTAS;
                }

                final String clave = String.format("%d-%s", idUsuario, "estado");

                // The stored mode is compared, not the bar's selection, because it is the value
                // every other method reads.
                final int valorGuardado = preferencias.getInt(clave, Estado.COMPRAS.ordinal());

                if (valorGuardado != estado.ordinal()) {
                    editorPreferencias.putInt(clave, estado.ordinal());
                    editorPreferencias.commit();

                    if (estado == Estado.COMPRAS) {
                        setTitle(R.string.info_compras);

                        // The first name equals "usuario" only once the common names are
                        // prepended, so this test stops a second prefix when the user comes back
                        // to a tab already visited.
                        if (!nombresParametrosCompras[0].equals(nombresParametrosComunes[0])) {
                            nombresParametrosCompras = concatenarArrays(nombresParametrosComunes,
                                    nombresParametrosCompras);
                        }
                    } else if (estado == Estado.COTIZACIONES) {
                        setTitle(R.string.info_cotizaciones);

                        if (!nombresParametrosCotizaciones[0].equals(nombresParametrosComunes[0])) {
                            nombresParametrosCotizaciones = concatenarArrays(nombresParametrosComunes,
                                    nombresParametrosCotizaciones);
                        }
                    } else {
                        setTitle(R.string.info_ventas);

                        if (!nombresParametrosVentas[0].equals(nombresParametrosComunes[0])) {
                            nombresParametrosVentas = concatenarArrays(nombresParametrosComunes, nombresParametrosVentas);
                        }
                    }

                    // Filter rows must match the new mode before its spinners are filled by the
                    // coming reply.
                    reestructurarMenuServicios(estado);

                    // Saved VENTAS detail state is dropped; otherwise a later cargarEstado(VENTAS)
                    // would show the old summary without asking the server.
                    if (detalleVentas != null) {
                        estadoCabecerasVentas = null;

                        if (posicionScrollVentas != -1) {
                            posicionScrollVentas = -1;
                            offsetScrollVentas = -1;
                        }

                        detalleVentas = null;
                    }

                    // Shows the progress view, asks again for the combo lists through
                    // primeraCarga, and keeps the filter drawer locked until the new mode's first
                    // reply unlocks it.
                    actualizarActividad(Estado.CARGANDO);
                    primeraCarga = true;
                    serviciosDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    cargarEstado(estado);

                    return true;
                }

                return false;
            }
        });

        // Opening and closing the filter drawer are the points where filter changes turn into new
        // requests.
        serviciosDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // existenCambios can already be set while the spinners are filled, when a stored
                // id is missing from its list and is dropped. The data on screen was fetched with
                // that filter, so opening the drawer loads again without it.
                if (existenCambios) {
                    existenCambios = false;
                    actualizarActividad(Estado.CARGANDO);
                    cargarEstado(estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                            Estado.COMPRAS.ordinal())]);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // The next opening then shows the top of the filter panel.
                menuServiciosScrollView.scrollTo(0, 0);

                // Each mode compares only the filters it shows; the compare methods save changed
                // values and set existenCambios.
                final Estado estado = estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                        Estado.COMPRAS.ordinal())];

                if (estado == Estado.COMPRAS) {
                    comprobarCambiosEnMenuServiciosCompras();
                } else if (estado == Estado.COTIZACIONES) {
                    comprobarCambiosEnMenuServiciosCotizaciones();
                } else {
                    comprobarCambiosEnMenuServiciosVentas();
                }

                // A load happens only if some value was saved or removed. primeraCarga stays
                // false, so the combo lists are not asked for again.
                if (existenCambios) {
                    existenCambios = false;

                    // New VENTAS filters make the saved detail state stale; clearing detalleVentas
                    // makes cargarEstado send a request instead of reusing infosVentas.
                    if (estado == Estado.VENTAS && detalleVentas != null) {
                        estadoCabecerasVentas = null;

                        if (posicionScrollVentas != -1) {
                            posicionScrollVentas = -1;
                            offsetScrollVentas = -1;
                        }

                        detalleVentas = null;
                    }

                    actualizarActividad(Estado.CARGANDO);
                    cargarEstado(estado);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Locked until a successful reply unlocks it, so filters cannot be edited before the
        // spinners have their lists; after an error reply it stays locked.
        serviciosDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        cargarEstado(estado);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_servicios, menu);

        // mutate gives this drawable its own state, so the white filter does not reach other
        // drawables loaded from the same resource.
        final Drawable icono = menu.getItem(0).getIcon();
        icono.mutate();
        icono.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the inherited drawerLayout on the START side; the filter action below
        // toggles serviciosDrawerLayout on the END side.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }

            return true;
        } else if (item.getItemId() == R.id.accionFiltrosYAgruparPor) {
            abrirOCerrarMenuServicios();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Requests are tagged with their mode, so these three calls cancel any pending report
        // request; Volley does not deliver replies of cancelled requests to their listeners.
        if (RestClient.requestQueue != null) {
            RestClient.requestQueue.cancelAll(Estado.COMPRAS);
            RestClient.requestQueue.cancelAll(Estado.COTIZACIONES);
            RestClient.requestQueue.cancelAll(Estado.VENTAS);
        }
    }

    private void abrirOCerrarMenuServicios() {
        // Does nothing while the END drawer is locked, which is before the current mode's first
        // successful reply.
        if (serviciosDrawerLayout.getDrawerLockMode(GravityCompat.END) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (serviciosDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                serviciosDrawerLayout.closeDrawer(GravityCompat.END);
            } else {
                serviciosDrawerLayout.openDrawer(GravityCompat.END);
            }
        }
    }

    private void cargarFragmento(Fragment fragmento) {
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmentoLayout, fragmento);
        // commitAllowingStateLoss lets a reply that arrives after the activity saved its state
        // still swap the fragment, where commit would throw IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The three report modes build a query from the stored filters and send it tagged with the
     * mode. A code of -1 or 0 fills the spinners on the first load; 0 then parses the body into
     * its field and shows the fragment, and -1 leads to SIN_RESULTADOS. Network errors are logged
     * and lead to ERROR. The other states only swap the fragment.
     */
    public void cargarEstado(final Estado estado) {
        switch (estado) {
            // RestClient.defaultRequest is replaced for each load, so only the latest request
            // object is kept there.
            case COMPRAS:
                // Petición de compras al Servicio Web.
                RestClient.defaultRequest = new DefaultRequest(Request.Method.GET,
                        CompradorRestService.URL_SERVICIO_COMPRAS + obtenerParametrosCompras(), null, null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Gson maps the body onto ComprasJson; its code is then read as an
                                // int.
                                final ComprasJson comprasJson = RestClient.getGson().fromJson(response,
                                        ComprasJson.class);

                                final int codigo = (int) comprasJson.getCodigo();

                                // Un código distinto de -1 y 0 indica que la sesión ha caducado.
                                if (codigo == -1 || codigo == 0) {
                                    // Runs once per mode: the combo lists sent because of
                                    // primeraCarga fill the spinners and the drawer becomes
                                    // usable.
                                    if (primeraCarga) {
                                        primeraCarga = false;

                                        // Dates are set only once per instance, so a tab change
                                        // keeps the dates already typed in the fields.
                                        if (desdeFechaEditText.getText().toString().isEmpty()) {
                                            inicializarFechas();
                                        }

                                        inicializarLonjas(comprasJson.getLonjas());
                                        inicializarEspecies(comprasJson.getEspecies());
                                        inicializarAgruparPor();
                                        serviciosDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    }

                                    // Only code 0 carries data; -1 falls through to
                                    // SIN_RESULTADOS.
                                    if (comprasJson.getCodigo() == 0) {
                                        // Parsear el JSON de respuesta para rellenar itemsCompras.
                                        itemsCompras = new HashMap<>();

                                        for (Map.Entry<String, List<ItemCompras>> propiedad : comprasJson.getCompras()
                                                .entrySet()) {
                                            // Eliminar el primer y el último carácter de la clave y separar sus
                                            // componentes.
                                            final String[] valores = propiedad.getKey()
                                                    .substring(1, propiedad.getKey().length() - 1).split(",");

                                            // Spaces inside each part are trimmed and runs of
                                            // spaces collapsed, so "[A,  B , C, D]" yields A, B, C
                                            // and D.
                                            for (int i = 0; i < valores.length; i++)
                                                valores[i] = valores[i].trim().replaceAll(" +", " ");

                                            String clave;

                                            // The middle parts become the inner key: [A, B, C, D]
                                            // gives outer A and inner "B - C", and the last part
                                            // is dropped. With two or fewer parts the inner key is
                                            // the empty string.
                                            if (valores.length > 2) {
                                                clave = TextUtils.join(" - ", Arrays.copyOfRange(valores, 1, valores.length - 1));
                                            } else {
                                                clave = "";
                                            }

                                            // Rellenar / actualizar itemsCompras.
                                            if (itemsCompras.containsKey(valores[0])) {
                                                // Inside this branch the local list named
                                                // itemsCompras hides the field of the same name.
                                                final Map<String, List<ItemCompras>> gruposInterior = itemsCompras.get(valores[0]);

                                                List<ItemCompras> itemsCompras = gruposInterior.get(clave);

                                                if (itemsCompras == null) {
                                                    itemsCompras = new ArrayList<>();
                                                    gruposInterior.put(clave, itemsCompras);
                                                }

                                                // Only the first item of each reply list is kept,
                                                // appended to the list of its outer and inner key
                                                // pair.
                                                itemsCompras.add(propiedad.getValue().get(0));
                                            } else {
                                                final Map<String, List<ItemCompras>> gruposInterior = new HashMap<>();
                                                final List<ItemCompras> lista = new ArrayList<>();
                                                lista.add(propiedad.getValue().get(0));
                                                gruposInterior.put(clave, lista);
                                                itemsCompras.put(valores[0], gruposInterior);
                                            }
                                        }

                                        // Ordenar los elementos cuando sea necesario.
                                        if (itemsCompras.size() > 1) {
                                            // With the date box ticked the outer keys run in
                                            // reverse natural order, largest first; otherwise in
                                            // natural order. A single group keeps its HashMap
                                            // because nothing needs ordering.
                                            if (fechaCheckBox.isChecked()) {
                                                // Orden descendente.
                                                final Map<String, Map<String, List<ItemCompras>>> descendingMap =
                                                        new TreeMap<>(Collections.reverseOrder());
                                                descendingMap.putAll(itemsCompras);
                                                itemsCompras = descendingMap;
                                            } else {
                                                itemsCompras = new TreeMap<>(itemsCompras);
                                            }
                                        }

                                        // The stored list, e.g. "FECHA,ESPECIE", gives the primary
                                        // index 0 from its first name and the secondary index 2
                                        // from its last; with one name both indices are equal, and
                                        // middle names of a three-name list are not used here.
                                        final String[] opcionesAgruparPor = preferencias.getString(
                                                String.format("%d-%s", idUsuario,
                                                        nombresParametrosCompras[nombresParametrosCompras.length - 1]),
                                                agruparPor[0]).split(",");

                                        final int posicionAgruparPor = Arrays.asList(agruparPor).indexOf(opcionesAgruparPor[0]);
                                        final int posicionSecundariaAgruparPor = Arrays.asList(agruparPor).indexOf(
                                                opcionesAgruparPor[opcionesAgruparPor.length - 1]);

                                        // Only with two or more options are inner groups ordered
                                        // by key and each list sorted by the secondary option;
                                        // secondary 0 (FECHA) leaves lists in reply order.
                                        if (opcionesAgruparPor.length > 1) {
                                            for (Map.Entry<String, Map<String, List<ItemCompras>>> grupoEntry : itemsCompras.entrySet()) {
                                                if (grupoEntry.getValue().size() > 1) {
                                                    grupoEntry.setValue(new TreeMap<>(grupoEntry.getValue()));
                                                }

                                                for (List<ItemCompras> compraList : grupoEntry.getValue().values()) {
                                                    if (compraList.size() > 1) {
                                                        switch (posicionSecundariaAgruparPor) {
                                                            case 1:
                                                                Collections.sort(compraList, new ItemCompras.LonjaComparator());
                                                                break;
                                                            case 2:
                                                                Collections.sort(compraList, new ItemCompras.EspecieComparator());
                                                                break;
                                                            case 3:
                                                                Collections.sort(compraList, new ItemCompras.ClienteComparator());
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        cargarFragmento(ComprasFragment.newInstance(posicionAgruparPor,
                                                posicionSecundariaAgruparPor));
                                    } else {
                                        cargarEstado(Estado.SIN_RESULTADOS);
                                    }
                                } else {
                                    ClienteAndroid.onSesionCaducada();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The error text goes to the Crashlytics log and the ERROR
                                // fragment replaces the content.
                                FirebaseCrashlytics.getInstance().log(error.toString());
                                cargarEstado(Estado.ERROR);
                            }
                        }
                );

                // This tag is what onBackPressed cancels by.
                RestClient.defaultRequest.setTag(Estado.COMPRAS);
                RestClient.doRequest(RestClient.Request.DEFAULT);

                break;
            // Same flow as COMPRAS, with a species filter only and no group-by.
            case COTIZACIONES:
                // Petición de cotizaciones al Servicio Web.
                RestClient.defaultRequest = new DefaultRequest(Request.Method.GET,
                        CompradorRestService.URL_SERVICIO_COTIZACIONES + obtenerParametrosCotizaciones(), null, null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                final CotizacionesJson cotizacionesJson = RestClient.getGson().fromJson(response,
                                        CotizacionesJson.class);

                                // Codes other than -1 and 0 end the session, as in COMPRAS.
                                final int codigo = (int) cotizacionesJson.getCodigo();

                                if (codigo == -1 || codigo == 0) {
                                    if (primeraCarga) {
                                        primeraCarga = false;

                                        if (desdeFechaEditText.getText().toString().isEmpty()) {
                                            inicializarFechas();
                                        }

                                        // Only the species list is used in this mode; lonja and
                                        // client spinners keep whatever they held.
                                        inicializarEspecies(cotizacionesJson.getEspecies());
                                        serviciosDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    }

                                    if (cotizacionesJson.getCodigo() == 0) {
                                        // Parsear el JSON de respuesta para rellenar itemsCotizaciones.
                                        itemsCotizaciones = new HashMap<>();

                                        for (Map.Entry<String, List<ItemCotizaciones>> propiedad : cotizacionesJson
                                                .getCotizaciones().entrySet()) {
                                            // Eliminar el primer y el último carácter de la clave y separar sus
                                            // componentes.
                                            final String[] valores = propiedad.getKey()
                                                    .substring(1, propiedad.getKey().length() - 1).split(",");

                                            for (int i = 0; i < valores.length; i++)
                                                valores[i] = valores[i].trim().replaceAll(" +", " ");

                                            // Rellenar / actualizar itemsCotizaciones.
                                            Map<String, List<ItemCotizaciones>> cotizacionesPorLonja;

                                            if (itemsCotizaciones.containsKey(valores[0])) {
                                                cotizacionesPorLonja = itemsCotizaciones.get(valores[0]);
                                            } else {
                                                cotizacionesPorLonja = new HashMap<>();
                                                itemsCotizaciones.put(valores[0], cotizacionesPorLonja);
                                            }

                                            // This local list hides the field of the same name for
                                            // the rest of the loop body. It is sorted in place,
                                            // and since getValue returns that same list, the
                                            // sorted list is what gets stored.
                                            final List<ItemCotizaciones> itemsCotizaciones = propiedad.getValue();

                                            if (itemsCotizaciones.size() > 1) {
                                                Collections.sort(itemsCotizaciones, new ItemCotizaciones.FechaComparator());
                                            }

                                            // Inner key is the last part: [A, B, C] is stored
                                            // under A, then C. A second reply key with the same
                                            // first and last parts replaces the earlier list.
                                            cotizacionesPorLonja.put(valores[valores.length - 1], propiedad.getValue());
                                        }

                                        // From here itemsCotizaciones names the field again; maps
                                        // with more than one entry become TreeMaps so keys come in
                                        // natural order.
                                        if (itemsCotizaciones.size() > 1) {
                                            itemsCotizaciones = new TreeMap<>(itemsCotizaciones);
                                        }

                                        for (Map.Entry<String, Map<String, List<ItemCotizaciones>>> cotizacionEntry : itemsCotizaciones.entrySet()) {
                                            if (cotizacionEntry.getValue().size() > 1) {
                                                cotizacionEntry.setValue(new TreeMap<>(cotizacionEntry.getValue()));
                                            }
                                        }

                                        // The fragment gets the from date as the field shows it,
                                        // in dd/MM/yyyy.
                                        cargarFragmento(CotizacionesFragment.newInstance(desdeFechaEditText.getText().toString()));
                                    } else {
                                        cargarEstado(Estado.SIN_RESULTADOS);
                                    }
                                } else {
                                    ClienteAndroid.onSesionCaducada();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                FirebaseCrashlytics.getInstance().log(error.toString());
                                cargarEstado(Estado.ERROR);
                            }
                        }
                );

                RestClient.defaultRequest.setTag(Estado.COTIZACIONES);
                RestClient.doRequest(RestClient.Request.DEFAULT);

                break;
            case VENTAS:
                // With saved detail state the summary is shown again from infosVentas in memory,
                // keeping the headers and scroll position that the public fields hold.
                if (detalleVentas == null) {
                    // Petición de ventas al Servicio Web.
                    RestClient.defaultRequest = new DefaultRequest(Request.Method.GET,
                            CompradorRestService.URL_SERVICIO_VENTAS + obtenerParametrosVentas(), null, null,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    final VentasJson ventasJson = RestClient.getGson().fromJson(response,
                                            VentasJson.class);

                                    final int codigo = (int) ventasJson.getCodigo();

                                    if (codigo == -1 || codigo == 0) {
                                        if (primeraCarga) {
                                            primeraCarga = false;

                                            if (desdeFechaEditText.getText().toString().isEmpty()) {
                                                inicializarFechas();
                                            }

                                            // VENTAS fills the lonja and biological group
                                            // spinners; the client spinner is cleared by
                                            // inicializarLonjas since this mode has no client
                                            // filter.
                                            inicializarLonjas(ventasJson.getLonjas());
                                            inicializarGruposBiologicos(ventasJson.getGruposBiologicos());
                                            serviciosDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                        }

                                        if (ventasJson.getCodigo() == 0) {
                                            // Parsear el JSON de respuesta para rellenar infosVentas.
                                            infosVentas = new HashMap<>();

                                            for (Map.Entry<String, List<ItemVentas>> propiedad : ventasJson
                                                    .getVentas().entrySet()) {
                                                // Eliminar el primer y el último carácter de la clave y separar sus
                                                // componentes.
                                                final String[] valores = propiedad.getKey()
                                                        .substring(1, propiedad.getKey().length() - 1).split(",");

                                                for (int i = 0; i < valores.length; i++)
                                                    valores[i] = valores[i].trim().replaceAll(" +", " ");

                                                // Rellenar / actualizar infosVentas.
                                                Map<String, InfoVentas> infosVentasPorEspecie;

                                                if (infosVentas.containsKey(valores[0])) {
                                                    infosVentasPorEspecie = infosVentas.get(valores[0]);
                                                } else {
                                                    infosVentasPorEspecie = new HashMap<>();
                                                    infosVentas.put(valores[0], infosVentasPorEspecie);
                                                }

                                                final List<ItemVentas> lista = propiedad.getValue();

                                                if (lista.size() > 1) {
                                                    // Each list is sorted by price before the totals
                                                    // below, which read its first and last items.
                                                    Collections.sort(lista, new ItemVentas.PrecioComparator());
                                                }

                                                // Each list becomes one InfoVentas stored under its
                                                // first and last key parts, replacing any earlier
                                                // one with the same pair.
                                                final InfoVentas infoVentas = new InfoVentas(propiedad.getValue());
                                                infosVentasPorEspecie.put(valores[valores.length - 1], infoVentas);
                                            }

                                            if (infosVentas.size() > 1) {
                                                infosVentas = new TreeMap<>(infosVentas);
                                            }

                                            for (Map.Entry<String, Map<String, InfoVentas>> valueEntry : infosVentas.entrySet()) {
                                                if (valueEntry.getValue().size() > 1) {
                                                    valueEntry.setValue(new TreeMap<>(valueEntry.getValue()));
                                                }

                                                // Totals are computed per inner entry after the maps
                                                // are final, so TreeMap copies and entries share the
                                                // same InfoVentas objects.
                                                for (InfoVentas info : valueEntry.getValue().values()) {
                                                    BigDecimal importe = BigDecimal.ZERO;
                                                    double peso = 0.0d;
                                                    BigDecimal precioAcumulado = BigDecimal.ZERO;

                                                    for (ItemVentas item : info.getItemsVentas()) {
                                                        // importe is the sum of price times weight; prices
                                                        // 4.00 and 2.00 with weights 10 and 30 give 40 + 60
                                                        // = 100, and peso ends at 40.
                                                        importe = importe.add(item.getPrecio().multiply(BigDecimal.valueOf(item.getPeso())));
                                                        peso += item.getPeso();
                                                        precioAcumulado = precioAcumulado.add(item.getPrecio());
                                                    }

                                                    info.setImporte(importe);
                                                    info.setPeso(peso);

                                                    // The minimum price is taken from the last item and
                                                    // the maximum from the first, so these lines rely on
                                                    // PrecioComparator putting the highest price first.
                                                    info.setPrecioMin(info.getItemsVentas().get(info.getItemsVentas().size() - 1).getPrecio());
                                                    // Weighted average price rounded half up to two
                                                    // decimals: 100 / 40 gives 2.50 in the example
                                                    // above.
                                                    info.setPrecioAvg(importe.divide(BigDecimal.valueOf(peso), 2,
                                                            RoundingMode.HALF_UP).doubleValue());
                                                    info.setPrecioMax(info.getItemsVentas().get(0).getPrecio());
                                                }
                                            }

                                            cargarFragmento(VentasFragment.newInstance(true));
                                        } else {
                                            cargarEstado(Estado.SIN_RESULTADOS);
                                        }
                                    } else {
                                        ClienteAndroid.onSesionCaducada();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    FirebaseCrashlytics.getInstance().log(error.toString());
                                    cargarEstado(Estado.ERROR);
                                }
                            }
                    );

                    RestClient.defaultRequest.setTag(Estado.VENTAS);
                    RestClient.doRequest(RestClient.Request.DEFAULT);
                } else {
                    // No request: the summary fragment is rebuilt from data already held.
                    cargarFragmento(VentasFragment.newInstance(true));
                }

                break;
            case DETALLE_VENTAS:
                // The detail view uses the same fragment class with false as its argument and
                // reads detalleVentas and infosVentas from this activity.
                cargarFragmento(VentasFragment.newInstance(false));
                break;
            case SIN_RESULTADOS:
                cargarFragmento(new SinResultadosFragment());
                break;
            case ERROR:
                cargarFragmento(new ErrorFragment());
                break;
            default:
                break;
        }
    }

    /**
     * Loads again whichever mode is stored, leaving primeraCarga and the view state as they are.
     */
    public void reintentarCargarEstado() {
        cargarEstado(estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                Estado.COMPRAS.ordinal())]);
    }

    /**
     * Every state but CARGANDO hides the progress view and shows the fragment; all of those but
     * ERROR also show and rebuild the summary strip. CARGANDO does the reverse, and DETALLE_VENTAS
     * changes nothing.
     */
    public void actualizarActividad(Estado estado) {
        switch (estado) {
            case COMPRAS:
            case COTIZACIONES:
            case VENTAS:
            case SIN_RESULTADOS:
            case ERROR:
                progresoLayout.setVisibility(View.GONE);

                // ERROR leaves the strip as it was, hidden when a CARGANDO call came before it.
                if (estado != Estado.ERROR) {
                    seleccionMenuServiciosLayout.setVisibility(View.VISIBLE);
                    actualizarSeleccionMenuServicios();
                }

                fragmentoLayout.setVisibility(View.VISIBLE);

                break;
            case CARGANDO:
                progresoLayout.setVisibility(View.VISIBLE);

                if (seleccionMenuServiciosLayout.getVisibility() == View.VISIBLE) {
                    seleccionMenuServiciosLayout.setVisibility(View.GONE);
                }

                fragmentoLayout.setVisibility(View.GONE);

                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the strip of cards from the widgets' current values: a white group-by card before
     * the scroll area in COMPRAS, then a date card and one card per filter not left on its "all"
     * entry.
     */
    private void actualizarSeleccionMenuServicios() {
        final Estado estado = estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                Estado.COMPRAS.ordinal())];

        // Margins below are given in dp and multiplied by density; at density 2.0, 2.5 dp becomes
        // 5 px and 5 dp becomes 10 px.
        final float escala = getResources().getDisplayMetrics().density;

        // The group-by card is the only view this code inserts at index 0 of this layout, so with
        // more than one child the first is the card from the previous rebuild.
        if (seleccionMenuServiciosLayout.getChildCount() > 1) {
            seleccionMenuServiciosLayout.removeViewAt(0);
        }

        if (contenidoSeleccionMenuServiciosLayout.getChildCount() > 0) {
            contenidoSeleccionMenuServiciosLayout.removeAllViews();
        }

        // Left margin of the date card: 2.5 dp, or 0 in COMPRAS where the group-by card already
        // stands to its left.
        double margenIzquierdo = 2.5d;

        if (estado == Estado.COMPRAS) {
            String valorAgruparPor = null;

            // One ticked box shows its own option name; a second ticked box switches the text to
            // the "varios" string and stops the scan.
            for (int i = 0; i < agruparPor.length; i++) {
                if (obtenerCheckBox(i).isChecked()) {
                    if (valorAgruparPor != null) {
                        valorAgruparPor = getString(R.string.varios);
                        break;
                    }

                    valorAgruparPor = agruparPor[i];
                }
            }

            anhadirSeleccionDeMenuServicios(valorAgruparPor, escala, 5d, true);
            margenIzquierdo = 0d;
        }

        String fecha = desdeFechaEditText.getText().toString();

        // Equal dates show as one date; otherwise the card reads "from - to" in dd/MM/yyyy.
        if (!fecha.equals(hastaFechaEditText.getText().toString())) {
            fecha = String.format("%s - %s", desdeFechaEditText.getText().toString(),
                    hastaFechaEditText.getText().toString());
        }

        anhadirSeleccionDeMenuServicios(fecha, escala, margenIzquierdo, false);

        // Each check mirrors reestructurarMenuServicios, so only spinners visible in this mode can
        // add a card.
        if (estado != Estado.COTIZACIONES) {
            if (lonjasSearchableSpinner.getSelectedItemPosition() != 0) {
                anhadirSeleccionDeMenuServicios(lonjasSearchableSpinner.getSelectedItem().toString(), escala, 2.5d,
                        false);
            }
        }

        if (estado != Estado.VENTAS) {
            if (especiesSearchableSpinner.getSelectedItemPosition() != 0) {
                anhadirSeleccionDeMenuServicios(especiesSearchableSpinner.getSelectedItem().toString(), escala, 2.5d,
                        false);
            }
        }

        if (estado == Estado.COMPRAS) {
            if (clientesSearchableSpinner.getSelectedItemPosition() != 0) {
                anhadirSeleccionDeMenuServicios(clientesSearchableSpinner.getSelectedItem().toString(), escala, 2.5d,
                        false);
            }
        }

        if (estado == Estado.VENTAS) {
            if (gruposBiologicosSearchableSpinner.getSelectedItemPosition() != 0) {
                anhadirSeleccionDeMenuServicios(gruposBiologicosSearchableSpinner.getSelectedItem().toString(), escala,
                        2.5d, false);
            }
        }

        // The date card is always added, so the content holds at least one card and the last one
        // exists.
        final CardView valorSeleccionado = (CardView) contenidoSeleccionMenuServiciosLayout.getChildAt(
                contenidoSeleccionMenuServiciosLayout.getChildCount() - 1);

        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // The last card gets 5 dp on its right instead of 2.5. If it is the only card it keeps the
        // date card's left margin, otherwise 2.5 dp.
        final int margenIzquierdoCard = contenidoSeleccionMenuServiciosLayout.getChildCount() == 1 ?
                (int) (margenIzquierdo * escala) : (int) (2.5d * escala);
        final int margenContorno = (int) (escala * 5f);
        layoutParams.setMargins(margenIzquierdoCard, margenContorno, margenContorno, margenContorno);
        valorSeleccionado.setLayoutParams(layoutParams);

        // Returns the strip to its start so the first cards are in view after each rebuild.
        seleccionMenuServiciosHorizontalScrollView.scrollTo(0, 0);
    }

    /**
     * Inflates one card whose first child is the TextView showing the value; the group-by card and
     * the filter cards differ in colour, icon and parent layout.
     */
    private void anhadirSeleccionDeMenuServicios(String valor, float escala, double margenIzquierdo,
                                                 boolean agruparPor) {
        final CardView menuSelecion = (CardView) View.inflate(this, R.layout.item_seleccion_menu_servicios,
                null);

        final TextView valorSeleccionado = (TextView) menuSelecion.getChildAt(0);

        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        final int margenContorno = (int) (escala * 5f);
        layoutParams.setMargins((int) (margenIzquierdo * escala), margenContorno, (int) (2.5d * escala),
                margenContorno);

        // The group-by card goes into the outer layout at index 0, outside the scroll area, which
        // is what the removal at the start of actualizarSeleccionMenuServicios depends on.
        if (agruparPor) {
            menuSelecion.setCardBackgroundColor(Color.WHITE);
            valorSeleccionado.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_layer_group, 0, 0, 0);
            valorSeleccionado.setCompoundDrawablePadding(margenContorno);
            seleccionMenuServiciosLayout.addView(menuSelecion, 0, layoutParams);
        } else {
            menuSelecion.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            valorSeleccionado.setTextColor(Color.WHITE);
            // Filter cards are appended in call order, so the last one added is the one given the
            // wider right margin.
            contenidoSeleccionMenuServiciosLayout.addView(menuSelecion, layoutParams);
        }

        valorSeleccionado.setText(valor);
    }

    /**
     * Index 1, named contrasena, carries the session's authentication token. Indices 2 and 3 fall
     * back to today's date in yyyy/MM/dd when nothing is stored, which after onCreate is the case
     * until the user saves a date.
     */
    private String obtenerParametroComun(int indice, String clave, String fechaHoy) {
        switch (indice) {
            case 0:
                return ClienteAndroid.getUsuario();
            case 1:
                return ClienteAndroid.getTokenAutenticacion().getToken();
            default:
                return preferencias.getString(clave, fechaHoy);
        }
    }

    /**
     * Requires nombresParametrosCompras to hold its ten prefixed names, which onCreate or the tab
     * listener ensures before any COMPRAS load.
     */
    private String obtenerParametrosCompras() {
        String clave = null;
        String valor;
        final LinkedHashMap<String, String> parametros = new LinkedHashMap<>();

        final String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        for (int i = 0; i < nombresParametrosCompras.length; i++) {
            // A key is built for indices 2 to 6 and for the last; at 7 and 8 clave keeps its
            // earlier value but is not read.
            if (i >= 2 && i <= 6 || i == nombresParametrosCompras.length - 1) {
                String nombreParametro = nombresParametrosCompras[i];

                // The species key carries the _COMPRAS suffix, as in inicializarEspecies and
                // comprobarCambiosEnMenuServiciosCompras.
                if (i == 5) {
                    nombreParametro = String.format("%s_%s", nombreParametro, Estado.COMPRAS.name());
                }

                clave = String.format("%d-%s", idUsuario, nombreParametro);
            }

            switch (i) {
                case 0:
                case 1:
                    valor = obtenerParametroComun(i, null, null);
                    break;
                case 2:
                case 3:
                    valor = obtenerParametroComun(i, clave, fechaHoy);
                    break;
                case 4:
                case 5:
                case 6:
                    // A filter that is not stored gives null, and concatenarParametros then leaves
                    // that parameter out, so the server gets no filter.
                    valor = preferencias.getString(clave, null);
                    break;
                case 7:
                case 8:
                    // Both combo flags are "true" on the first load of the mode and "false" after
                    // it.
                    valor = String.valueOf(primeraCarga);
                    break;
                default:
                    // The group-by list defaults to FECHA when nothing is stored.
                    valor = preferencias.getString(clave, agruparPor[0]);
                    break;
            }

            parametros.put(nombresParametrosCompras[i], valor);
        }

        // With no filters stored the query reads
        // ?usuario=...&contrasena=...&fecha_venta_desde=...&fecha_venta_hasta=...&carga_combo_lonjas=true&carga_combo_especies=true&agrupar_por=FECHA.
        return concatenarParametros(parametros);
    }

    private String obtenerParametrosCotizaciones() {
        String clave = null;
        String valor;
        final LinkedHashMap<String, String> parametros = new LinkedHashMap<>();

        final String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        for (int i = 0; i < nombresParametrosCotizaciones.length; i++) {
            // Keys are built for indices 2 to 4; index 5, the combo flag, needs none.
            if (i >= 2 && i <= 4) {
                String nombreParametro = nombresParametrosCotizaciones[i];

                // The species key carries the _COTIZACIONES suffix, matching inicializarEspecies.
                if (i == 4) {
                    nombreParametro = String.format("%s_%s", nombreParametro, Estado.COTIZACIONES.name());
                }

                clave = String.format("%d-%s", idUsuario, nombreParametro);
            }

            switch (i) {
                case 0:
                case 1:
                    valor = obtenerParametroComun(i, null, null);
                    break;
                case 2:
                case 3:
                    valor = obtenerParametroComun(i, clave, fechaHoy);
                    break;
                case 4:
                    valor = preferencias.getString(clave, null);
                    break;
                default:
                    valor = String.valueOf(primeraCarga);
                    break;
            }

            parametros.put(nombresParametrosCotizaciones[i], valor);
        }

        return concatenarParametros(parametros);
    }

    private String obtenerParametrosVentas() {
        String clave = null;
        String valor;
        final LinkedHashMap<String, String> parametros = new LinkedHashMap<>();

        final String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        for (int i = 0; i < nombresParametrosVentas.length; i++) {
            // Keys for dates, lonjas and grupos_biologicos; indices 6 and 7 are combo flags and
            // take primeraCarga.
            if (i >= 2 && i <= 5) {
                clave = String.format("%d-%s", idUsuario, nombresParametrosVentas[i]);
            }

            switch (i) {
                case 0:
                case 1:
                    valor = obtenerParametroComun(i, null, null);
                    break;
                case 2:
                case 3:
                    valor = obtenerParametroComun(i, clave, fechaHoy);
                    break;
                case 4:
                case 5:
                    // Missing lonja or group filters give null and are left out of the query.
                    valor = preferencias.getString(clave, null);
                    break;
                default:
                    valor = String.valueOf(primeraCarga);
                    break;
            }

            parametros.put(nombresParametrosVentas[i], valor);
        }

        return concatenarParametros(parametros);
    }

    /**
     * Each kept pair is followed by "&", and the final deleteCharAt removes the last character:
     * {usuario=u, id_lonja=null, agrupar_por=FECHA} gives "?usuario=u&agrupar_por=FECHA". If every
     * value were null, the "?" itself is removed and the result is empty.
     */
    private String concatenarParametros(LinkedHashMap<String, String> parametros) {
        final StringBuilder parametrosStringBuilder = new StringBuilder();
        parametrosStringBuilder.append("?");

        for (Map.Entry<String, String> parametro : parametros.entrySet()) {
            if (parametro.getValue() != null) {
                parametrosStringBuilder.append(parametro.getKey());
                parametrosStringBuilder.append("=");
                parametrosStringBuilder.append(parametro.getValue());
                parametrosStringBuilder.append("&");
            }
        }

        return parametrosStringBuilder.deleteCharAt(parametrosStringBuilder.length() - 1).toString();
    }

    /**
     * Lonja shows in COMPRAS and VENTAS, species in COMPRAS and COTIZACIONES, client and group-by
     * only in COMPRAS, biological group only in VENTAS.
     */
    private void reestructurarMenuServicios(Estado estadoActual) {
        if (estadoActual == Estado.COMPRAS || estadoActual == Estado.VENTAS) {
            lonjaLayout.setVisibility(View.VISIBLE);
        } else {
            lonjaLayout.setVisibility(View.GONE);
        }

        if (estadoActual == Estado.COMPRAS || estadoActual == Estado.COTIZACIONES) {
            especieLayout.setVisibility(View.VISIBLE);
        } else {
            especieLayout.setVisibility(View.GONE);
        }

        if (estadoActual == Estado.COMPRAS) {
            clienteLayout.setVisibility(View.VISIBLE);
            agruparPorLayout.setVisibility(View.VISIBLE);
        } else {
            clienteLayout.setVisibility(View.GONE);
            agruparPorLayout.setVisibility(View.GONE);
        }

        if (estadoActual == Estado.VENTAS) {
            grupoBiologicoLayout.setVisibility(View.VISIBLE);
        } else {
            grupoBiologicoLayout.setVisibility(View.GONE);
        }
    }

    private void inicializarFechas() {
        final String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        // Index 2 fills the from field and index 3 the to field; each also gets its picker
        // listener.
        for (int i = 2; i < 4; i++) {
            final String clave = String.format("%d-%s", idUsuario, nombresParametrosComunes[i]);

            // Stored dates are yyyy/MM/dd while the fields show dd/MM/yyyy; formatearFecha with
            // true converts the first into the second.
            final String fecha = formatearFecha(preferencias.getString(clave, fechaHoy), "/", true);

            final EditText editText = i == 2 ? desdeFechaEditText : hastaFechaEditText;
            // True for the from field: picking a from date later than the to date pushes the to
            // date along. It also selects the picker's second argument.
            final boolean validarHastaFecha = i == 2;
            editText.setText(fecha);

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mostrarDatePicker((EditText) view, validarHastaFecha);
                }
            });
        }
    }

    private void mostrarDatePicker(final EditText editText, final boolean validarHastaFecha) {
        final String fechaHoyTexto = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

        // DatePickerFragment receives the field's text, then -1 for the from field or the from
        // date in milliseconds for the to field, then today's date in milliseconds.
        final DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(editText.getText().toString(),
                validarHastaFecha ? -1 : fechaAMilisegundos(desdeFechaEditText.getText().toString()),
                fechaAMilisegundos(fechaHoyTexto), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months are zero-based, hence + 1; day 5 with month index 2
                        // gives "05/03/" followed by the year.
                        editText.setText(String.format("%s/%s/%d", comprobarDosDigitos(day),
                                comprobarDosDigitos(month + 1), year));

                        if (validarHastaFecha) {
                            final String fechaDesde = editText.getText().toString();
                            final String fechaHasta = hastaFechaEditText.getText().toString();

                            // A from date later than the to date moves the to date to the same
                            // day, keeping the range ordered.
                            if (fechaAMilisegundos(fechaDesde) > fechaAMilisegundos(fechaHasta)) {
                                hastaFechaEditText.setText(fechaDesde);
                            }
                        }
                    }
                });

        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Fills the lonja spinner from the reply, restores the stored lonja for the current mode, and
     * in COMPRAS also builds the client spinner for that lonja and keeps it in step with later
     * lonja choices.
     */
    private void inicializarLonjas(List<ItemCombo> itemsCombos) {
        final Map<String, Long> itemsMap = new HashMap<>();

        for (ItemCombo itemCombo : itemsCombos) {
            // A repeated name keeps the last id seen for it.
            itemsMap.put(itemCombo.getNombre(), itemCombo.getId());
        }

        itemsLonjas = new TreeMap<>(itemsMap);

        // Position 0 is the "todas" entry, so lonja names start at position 1, in name order.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.searchable_spinner_dropdown_item,
                concatenarArrays(new String[]{getString(R.string.todas)},
                        itemsLonjas.keySet().toArray(new String[0])));

        lonjasSearchableSpinner.setTitle(getString(R.string.seleccionar_lonja));
        lonjasSearchableSpinner.setPositiveButton(getString(R.string.cerrar));
        lonjasSearchableSpinner.setAdapter(arrayAdapter);

        final String clave;
        Long idLonja = -1L;

        // COMPRAS reads its lonja from the id_lonja key; any other mode reads the VENTAS lonjas
        // key.
        if (estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                Estado.COMPRAS.ordinal())] == Estado.COMPRAS) {
            clave = String.format("%d-%s", idUsuario, nombresParametrosCompras[4]);
            // A first COMPRAS load builds the client adapter afresh and restores the stored client,
            // also after COTIZACIONES, which keeps the old adapter.
            clientesSearchableSpinner.setAdapter(null);
        } else {
            // Outside COMPRAS no client filter applies, so any client adapter from an earlier
            // COMPRAS load is removed.
            clave = String.format("%d-%s", idUsuario, nombresParametrosVentas[4]);
            //noinspection ConstantConditions
            if (clientesSearchableSpinner.getAdapter() != null) {
                clientesSearchableSpinner.setAdapter(null);
            }
        }

        //noinspection ConstantConditions
        if (lonjasSearchableSpinner.getOnItemSelectedListener() != null) {
            // Removes a listener left by an earlier COMPRAS load; outside COMPRAS none is attached
            // again.
            lonjasSearchableSpinner.setOnItemSelectedListener(null);
        }

        if (preferencias.contains(clave)) {
            idLonja = Long.parseLong(preferencias.getString(clave, null));
            // Ids [3, 8] with stored 8 select position 2; a stored id missing from the list gives
            // indexOf -1 and so position 0.
            lonjasSearchableSpinner.setSelection(new ArrayList<>(itemsLonjas.values()).indexOf(idLonja) + 1, false);

            // The stored lonja is no longer offered: its key is dropped and existenCambios set, so
            // the next drawer opening loads again without it. In COMPRAS the clients are then
            // built for all lonjas.
            if (lonjasSearchableSpinner.getSelectedItemPosition() == 0) {
                editorPreferencias.remove(clave);
                editorPreferencias.commit();
                existenCambios = true;

                if (clave.endsWith(nombresParametrosCompras[4])) {
                    idLonja = -1L;
                }
            }
        } else {
            lonjasSearchableSpinner.setSelection(0, false);
        }

        // True only for the COMPRAS key, the only mode with a client filter.
        if (clave.endsWith(nombresParametrosCompras[4])) {
            inicializarClientes(idLonja);

            lonjasSearchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (position == 0) {
                        inicializarClientes(-1L);
                    } else {
                        // Position p maps to the id at index p - 1 of the name-sorted values.
                        inicializarClientes((Long) itemsLonjas.values().toArray()[position - 1]);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Fills the species spinner and restores the stored species for COMPRAS or COTIZACIONES, each
     * under its own suffixed key.
     */
    private void inicializarEspecies(List<ItemCombo> itemsCombos) {
        final Map<String, Long> itemsMap = new HashMap<>();

        for (ItemCombo itemCombo : itemsCombos) {
            // Unlike the lonja list, an id already present is skipped, so the first name seen for
            // an id is kept.
            if (!itemsMap.containsValue(itemCombo.getId())) {
                itemsMap.put(itemCombo.getNombre(), itemCombo.getId());
            }
        }

        itemsEspecies = new TreeMap<>(itemsMap);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.searchable_spinner_dropdown_item,
                concatenarArrays(new String[]{getString(R.string.todas)},
                        itemsEspecies.keySet().toArray(new String[0])));

        especiesSearchableSpinner.setTitle(getString(R.string.seleccionar_especie));
        especiesSearchableSpinner.setPositiveButton(getString(R.string.cerrar));
        especiesSearchableSpinner.setAdapter(arrayAdapter);

        final String clave;

        if (estados[preferencias.getInt(String.format("%d-%s", idUsuario, "estado"),
                Estado.COMPRAS.ordinal())] == Estado.COMPRAS) {
            clave = String.format("%d-%s_%s", idUsuario, nombresParametrosCompras[5], Estado.COMPRAS.name());
        } else {
            clave = String.format("%d-%s_%s", idUsuario, nombresParametrosCotizaciones[4],
                    Estado.COTIZACIONES.name());
        }

        if (preferencias.contains(clave)) {
            Long idEspecie = Long.parseLong(preferencias.getString(clave, null));
            // Restores the stored species, or position 0 when its id is missing, in which case the
            // key is dropped below.
            especiesSearchableSpinner.setSelection(new ArrayList<>(itemsEspecies.values()).indexOf(idEspecie) + 1);

            if (especiesSearchableSpinner.getSelectedItemPosition() == 0) {
                editorPreferencias.remove(clave);
                editorPreferencias.commit();

                if (!existenCambios) {
                    existenCambios = true;
                }
            }
        } else {
            especiesSearchableSpinner.setSelection(0);
        }
    }

    /**
     * Builds the client list from ClienteAndroid.getClientes: all clients for -1, otherwise those
     * of one lonja.
     */
    private void inicializarClientes(long idLonja) {
        final List<Cliente> clientes = ClienteAndroid.getClientes();

        final Map<String, Long> clientesMap = new HashMap<>();

        for (Cliente cliente : clientes) {
            // With -1 each id is taken once; with a lonja id only clients whose getLonjaId equals
            // it are taken. Two clients with the same name keep the last id.
            if (idLonja == -1 && !clientesMap.containsValue(cliente.getId())
                    || idLonja != -1 && idLonja == cliente.getLonjaId()) {
                clientesMap.put(cliente.getDenominacionSocial(), cliente.getId());
            }
        }

        itemsClientes = new TreeMap<>(clientesMap);

        //noinspection ConstantConditions
        if (clientesSearchableSpinner.getAdapter() == null) {
            // A null adapter marks the first build after inicializarLonjas cleared it, so the
            // stored client is restored and checked like the other filters.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                    R.layout.searchable_spinner_dropdown_item,
                    concatenarArrays(new String[]{getString(R.string.todos)},
                            itemsClientes.keySet().toArray(new String[0])));

            clientesSearchableSpinner.setTitle(getString(R.string.seleccionar_cliente));
            clientesSearchableSpinner.setPositiveButton(getString(R.string.cerrar));
            clientesSearchableSpinner.setAdapter(arrayAdapter);

            final String clave = String.format("%d-%s", idUsuario, nombresParametrosCompras[6]);

            if (preferencias.contains(clave)) {
                Long idCliente = Long.parseLong(preferencias.getString(clave, null));
                clientesSearchableSpinner.setSelection(new ArrayList<>(itemsClientes.values()).indexOf(idCliente) + 1);

                // A stored client not in the list, for instance outside the restored lonja, is
                // dropped and flags a reload.
                if (clientesSearchableSpinner.getSelectedItemPosition() == 0) {
                    editorPreferencias.remove(clave);
                    editorPreferencias.commit();

                    if (!existenCambios) {
                        existenCambios = true;
                    }
                }
            } else {
                clientesSearchableSpinner.setSelection(0);
            }
        } else {
            clientesSearchableSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.searchable_spinner_dropdown_item,
                    concatenarArrays(new String[]{getString(R.string.todos)}, itemsClientes.keySet().toArray(new String[0]))));
            clientesSearchableSpinner.setSelection(0);
        }
    }

    private void inicializarGruposBiologicos(List<ItemCombo> itemsCombos) {
        final Map<String, Long> itemsMap = new HashMap<>();

        for (ItemCombo itemCombo : itemsCombos) {
            if (!itemsMap.containsValue(itemCombo.getId())) {
                itemsMap.put(itemCombo.getNombre(), itemCombo.getId());
            }
        }

        itemsGruposBiologicos = new TreeMap<>(itemsMap);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.searchable_spinner_dropdown_item,
                concatenarArrays(new String[]{getString(R.string.todos)},
                        itemsGruposBiologicos.keySet().toArray(new String[0])));

        gruposBiologicosSearchableSpinner.setTitle(getString(R.string.seleccionar_grupo_biologico));
        gruposBiologicosSearchableSpinner.setPositiveButton(getString(R.string.cerrar));
        gruposBiologicosSearchableSpinner.setAdapter(arrayAdapter);

        final String clave = String.format("%d-%s", idUsuario, nombresParametrosVentas[5]);

        if (preferencias.contains(clave)) {
            Long idGrupoBiologico = Long.parseLong(preferencias.getString(clave, null));
            gruposBiologicosSearchableSpinner.setSelection(new ArrayList<>(itemsGruposBiologicos.values()).indexOf(idGrupoBiologico) + 1);

            if (gruposBiologicosSearchableSpinner.getSelectedItemPosition() == 0) {
                editorPreferencias.remove(clave);
                editorPreferencias.commit();

                if (!existenCambios) {
                    existenCambios = true;
                }
            }
        } else {
            gruposBiologicosSearchableSpinner.setSelection(0);
        }
    }

    /**
     * Ticks each stored option and gives all four boxes their index as tag plus the listener that
     * keeps one ticked. Boxes not stored are only tagged, not unticked, so they keep their current
     * state.
     */
    private void inicializarAgruparPor() {
        final String[] nombresAgruparPor = preferencias.getString(
                String.format("%d-%s", idUsuario,
                        nombresParametrosCompras[nombresParametrosCompras.length - 1]), agruparPor[0]).split(",");

        final List<String> valoresAgruparPor = new ArrayList<>(Arrays.asList(agruparPor));

        for (String nombreAgruparPor : nombresAgruparPor) {
            final int indice = valoresAgruparPor.indexOf(nombreAgruparPor);
            inicializarCheckBox(indice, true);
            // Setting matched names to null leaves only the boxes not yet handled for the second
            // loop.
            valoresAgruparPor.set(indice, null);
        }

        for (int i = 0; i < valoresAgruparPor.size(); i++) {
            if (valoresAgruparPor.get(i) != null) {
                inicializarCheckBox(i, false);
            }
        }
    }

    /**
     * Compares the stored date, or today when none, with the field; returns the field's date in
     * yyyy/MM/dd for storing when they differ, or null when they match.
     */
    private String comprobarCambioComun(String clave, String fecha, int indice) {
        final String fechaStringPreferencias = formatearFecha(preferencias.getString(clave, fecha),
                "/", true);

        final String fechaNuevaSeleccionada = (indice == 2 ? desdeFechaEditText : hastaFechaEditText)
                .getText().toString();

        if (!fechaStringPreferencias.equals(fechaNuevaSeleccionada)) {
            return formatearFecha(fechaNuevaSeleccionada, "/", false);
        }

        return null;
    }

    /**
     * Returns the new id as text when the spinner moved to a real entry; moving back to position 0
     * removes the stored key here and returns null.
     */
    private String comprobarCambioSearchableSpinner(String clave, List<Long> itemsLongs,
                                                     SearchableSpinner searchableSpinner) {
        // Detectar si ha cambiado la selección; si se ha vuelto a la primera opción, eliminar el parámetro.
        final String valorPreferencias = preferencias.getString(clave, null);
        // With ids [7, 12, 30] and "12" stored, the previous position is 2; choosing position 3
        // returns "30", and choosing 0 removes the key.
        final int posicionAnterior = valorPreferencias == null ? 0 :
                itemsLongs.indexOf(Long.parseLong(valorPreferencias)) + 1;

        final int posicionNueva = searchableSpinner.getSelectedItemPosition();

        if (posicionAnterior != posicionNueva) {
            if (posicionNueva != 0) {
                return String.valueOf(itemsLongs.get(posicionNueva - 1));
            } else {
                editorPreferencias.remove(clave);
                editorPreferencias.commit();

                if (!existenCambios) {
                    existenCambios = true;
                }
            }
        }

        return null;
    }

    private void comprobarCambiosEnMenuServiciosCompras() {
        String clave;
        String nuevoValor;

        // With ten names the loop covers 2 to 7. Index 7, a combo flag, saves nothing, and
        // agrupar_por at index 9 is handled after the loop.
        int longitud = nombresParametrosCompras.length - 2;
        String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        List<Long> itemsLongs;
        SearchableSpinner searchableSpinner;

        for (int i = 2; i < longitud; i++) {
            nuevoValor = null;
            clave = String.format("%d-%s", idUsuario, nombresParametrosCompras[i]);

            // Adds the _COMPRAS suffix, matching the key read by the query and by
            // inicializarEspecies.
            if (i == 5) {
                clave = String.format("%s_%s", clave, Estado.COMPRAS.name());
            }

            switch (i) {
                case 2:
                case 3:
                    nuevoValor = comprobarCambioComun(clave, fechaHoy, i);
                    break;
                case 4:
                case 5:
                case 6:
                    // Lonja, species and client ids are checked against the lists the spinners
                    // were filled from.
                    if (i == 4) {
                        itemsLongs = new ArrayList<>(itemsLonjas.values());
                        searchableSpinner = lonjasSearchableSpinner;
                    } else if (i == 5) {
                        itemsLongs = new ArrayList<>(itemsEspecies.values());
                        searchableSpinner = especiesSearchableSpinner;
                    } else {
                        itemsLongs = new ArrayList<>(itemsClientes.values());
                        searchableSpinner = clientesSearchableSpinner;
                    }

                    nuevoValor = comprobarCambioSearchableSpinner(clave, itemsLongs, searchableSpinner);
                    break;
                default:
                    break;
            }

            if (nuevoValor != null) {
                guardarValor(clave, nuevoValor);
            }
        }

        // Convertir las opciones de agrupación marcadas en un String separado por comas.
        clave = String.format("%d-%s", idUsuario, nombresParametrosCompras[nombresParametrosCompras.length - 1]);
        // The FECHA default matches the query's default, so leaving only the date box ticked saves
        // nothing.
        String valorPreferencias = preferencias.getString(clave, agruparPor[0]);
        final StringBuilder nuevoValorAgruparPorStringBuilder = new StringBuilder();

        // Options are joined in fixed checkbox order, so ticking lonja and cliente gives
        // "LONJA,CLIENTE", the form the reply handler splits.
        for (int i = 0; i < agruparPor.length; i++) {
            if (obtenerCheckBox(i).isChecked()) {
                if (!nuevoValorAgruparPorStringBuilder.toString().isEmpty()) {
                    nuevoValorAgruparPorStringBuilder.append(",");
                }

                nuevoValorAgruparPorStringBuilder.append(agruparPor[i]);
            }
        }

        if (!valorPreferencias.equals(nuevoValorAgruparPorStringBuilder.toString())) {
            guardarValor(clave, nuevoValorAgruparPorStringBuilder.toString());
        }
    }

    private void comprobarCambiosEnMenuServiciosCotizaciones() {
        String clave;
        final String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // With six names the loop covers 2 to 4: both dates and the species.
        int longitud = nombresParametrosCotizaciones.length - 1;
        String nuevoValor;

        for (int i = 2; i < longitud; i++) {
            clave = String.format("%d-%s", idUsuario, nombresParametrosCotizaciones[i]);

            if (i == 4) {
                clave = String.format("%s_%s", clave, Estado.COTIZACIONES.name());
            }

            switch (i) {
                case 2:
                case 3:
                    nuevoValor = comprobarCambioComun(clave, fechaHoy, i);
                    break;
                case 4:
                    nuevoValor = comprobarCambioSearchableSpinner(clave, new ArrayList<>(itemsEspecies.values()),
                            especiesSearchableSpinner);
                    break;
                default:
                    nuevoValor = null;
                    break;
            }

            if (nuevoValor != null) {
                guardarValor(clave, nuevoValor);
            }
        }
    }

    private void comprobarCambiosEnMenuServiciosVentas() {
        String clave;
        final String fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // With eight names the loop covers 2 to 5: both dates, the lonja and the biological group.
        int longitud = nombresParametrosVentas.length - 2;
        String nuevoValor;
        List<Long> itemsLongs;

        for (int i = 2; i < longitud; i++) {
            clave = String.format("%d-%s", idUsuario, nombresParametrosVentas[i]);

            if (i == 2 || i == 3) {
                nuevoValor = comprobarCambioComun(clave, fechaHoy, i);
            } else {
                if (i == 4) {
                    itemsLongs = new ArrayList<>(itemsLonjas.values());
                    nuevoValor = comprobarCambioSearchableSpinner(clave, itemsLongs, lonjasSearchableSpinner);
                } else {
                    itemsLongs = new ArrayList<>(itemsGruposBiologicos.values());
                    nuevoValor = comprobarCambioSearchableSpinner(clave, itemsLongs, gruposBiologicosSearchableSpinner);
                }
            }

            if (nuevoValor != null) {
                guardarValor(clave, nuevoValor);
            }
        }
    }

    /**
     * commit writes at once, so the query built by the coming cargarEstado already sees the new
     * value.
     */
    private void guardarValor(String clave, String nuevoValor) {
        editorPreferencias.putString(clave, nuevoValor);
        editorPreferencias.commit();

        if (!existenCambios) {
            existenCambios = true;
        }
    }

    /**
     * Values up to 9 get a leading zero: 7 gives "07" and 12 gives "12".
     */
    private String comprobarDosDigitos(final int i) {
        return i <= 9 ? "0" + i : String.valueOf(i);
    }

    /**
     * Parses dd/MM/yyyy in the default time zone; text that does not parse, empty text included,
     * prints the stack trace and returns -1.
     */
    public long fechaAMilisegundos(String strDate) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        Date date = null;

        try {
            date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date != null ? date.getTime() : -1L;
    }

    /**
     * The first separator builds the day-first pattern, the second (or the first again when only
     * one is given) the year-first pattern. With "/" and true, yyyy/MM/dd text is shown as
     * dd/MM/yyyy; with false the conversion runs back. Text that does not parse returns null.
     */
    public String formatearFecha(String fecha, final String separadores, final boolean formatear) {
        final String[] separador = separadores.split("_");
        final String formatoProcedenciaFecha = String.format("dd%1$sMM%1$syyyy", separador[0]);
        final String formatoFinalFecha = String.format("yyyy%1$sMM%1$sdd", separador.length == 1 ? separador[0] :
                separador[1]);
        final String formatoInicial, formatoFinal;

        if (formatear) {
            formatoInicial = formatoFinalFecha;
            formatoFinal = formatoProcedenciaFecha;
        } else {
            formatoInicial = formatoProcedenciaFecha;
            formatoFinal = formatoFinalFecha;
        }

        Date date = null;

        try {
            date = new SimpleDateFormat(formatoInicial).parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date != null ? new SimpleDateFormat(formatoFinal).format(date) : null;
    }

    /**
     * Copies the first array, then the second, into a new one; neither input is changed.
     */
    private String[] concatenarArrays(String[] array1, String[] array2) {
        final String[] resultado = new String[array1.length + array2.length];
        System.arraycopy(array1, 0, resultado, 0, array1.length);
        System.arraycopy(array2, 0, resultado, array1.length, array2.length);

        return resultado;
    }

    private CheckBox obtenerCheckBox(int posicion) {
        // 0 gives the fecha box, 1 lonja, 2 especie; any other value gives the cliente box.
        return posicion == 0 ? fechaCheckBox : posicion == 1 ? lonjaCheckBox
                : posicion == 2 ? especieCheckBox : clienteCheckBox;
    }

    /**
     * Unticking is undone when no other box is ticked, so at least one group-by option always
     * stays selected.
     */
    private void registrarCambiosCheckBox(CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean seleccionado) {
                if (!seleccionado) {
                    boolean existeMarcado = false;

                    for (int i = 0; i < agruparPor.length; i++) {
                        // The tag set in inicializarCheckBox identifies the box being unticked, so
                        // it is left out of the search.
                        if (i != (int) compoundButton.getTag()) {
                            final CheckBox actualCheckBox = obtenerCheckBox(i);

                            if (actualCheckBox.isChecked()) {
                                existeMarcado = true;
                                break;
                            }
                        }
                    }

                    if (!existeMarcado) {
                        compoundButton.setChecked(true);
                    }
                }
            }
        });
    }

    private void inicializarCheckBox(int posicion, boolean marcar) {
        CheckBox checkBox = obtenerCheckBox(posicion);

        if (marcar) {
            checkBox.setChecked(true);
        }

        // The tag must be set before the listener can run, since the listener reads it as an int.
        checkBox.setTag(posicion);
        registrarCambiosCheckBox(checkBox);
    }
}
