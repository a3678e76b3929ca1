package gal.xunta.siscom.comandroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.EnvioPeticionesMQTT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSubastas;

/**
 * Drives the app under Robolectric as a user would: launches it through the manifest, follows the
 * screens it opens, taps and types, and lets time pass on the main looper while its background
 * tasks, REST calls and MQTT messages run for real. Shared by the tests and the start (Arranque).
 * As a test's rule it resets the stand-in and points the app at it before, and clears the session after.
 */
public class Usuario extends ExternalResource {

    private static final long ESPERA_MAXIMA_MS = 60000;

    private final Map<String, ActivityController<? extends Activity>> abiertas = new LinkedHashMap<>();
    private Activity actual;
    private ShadowActivity.PermissionsRequest permisosRespondidos;

    @Override
    protected void before() throws IOException {
        apuntarAlServidor().reiniciar();
    }

    @Override
    protected void after() {
        if (ClienteAndroid.getBrokerMqtt() != null) {
            ClienteAndroid.limpiarDatos();
        }
    }

    /** Starts the server stand-in (once a JVM) and points the app at it, before the splash reads it. */
    public static ServidorSubastas apuntarAlServidor() {
        ServidorSubastas servidor = ServidorSubastas.arrancar();
        ClienteAndroid.getConfiguracion().put("configuracion.SERVIDOR_NUBE_REST", servidor.getUrlBase());
        // A new start knows no gateway and no MQTT request yet (the app's statics outlive a test
        // under Robolectric).
        ClienteAndroid.setServidorLocalRest(null);
        EnvioPeticionesMQTT.getPeticionesMQTT().clear();
        return servidor;
    }

    /** Opens the activity that the launcher starts: the manifest's MAIN/LAUNCHER through its launch Intent. */
    public Activity lanzar() {
        Application app = RuntimeEnvironment.getApplication();
        return abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity that an Intent names, as the system would: a running one takes it in onNewIntent. */
    @SuppressWarnings("unchecked")
    public Activity abrir(Intent intent) {
        String clase = intent.getComponent().getClassName();
        ActivityController<? extends Activity> controlador = abiertas.get(clase);
        Activity anterior = actual;
        if (controlador != null && !controlador.get().isFinishing()
                && (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            if (controlador.get() != anterior) {
                controlador.newIntent(intent);
                controlador.restart().resume();
            } else {
                // The one on top is paused around onNewIntent, as the system does (Android 9+): onResume follows.
                controlador.pause().newIntent(intent).resume();
            }
        } else {
            try {
                controlador = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(clase), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (anterior != null && !anterior.isFinishing()) {
                abiertas.get(anterior.getClass().getName()).pause();
            }
            controlador.setup();
            abiertas.put(clase, controlador);
        }
        if (anterior != null && anterior != controlador.get()) {
            ActivityController<? extends Activity> previo = abiertas.get(anterior.getClass().getName());
            if (previo != null && previo.get() == anterior) {
                if (anterior.isFinishing()) {
                    previo.pause().stop().destroy();
                    abiertas.remove(anterior.getClass().getName());
                } else {
                    previo.stop();
                }
            }
        }
        actual = controlador.get();
        return actual;
    }

    public Activity actual() {
        return actual;
    }

    /** Lets time pass until the condition holds, opening each screen that the app starts meanwhile. */
    public void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + ESPERA_MAXIMA_MS;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("Sin llegar a tiempo; pantalla: " + (actual == null ? "ninguna" : actual.getClass().getSimpleName()
                        + "\n" + textos()) + "aviso: " + ShadowToast.getTextOfLatestToast());
            }
            pasar(20);
        }
    }

    /** One step of time: the main looper's clock moves on, and the screens the app started open. */
    public void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent siguiente;
        while ((siguiente = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (siguiente.getComponent() != null) {
                abrir(siguiente);
            }
        }
        try {
            Thread.sleep(ms / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the app shows a screen of that class. */
    public <T extends Activity> T hasta(Class<T> clase) {
        esperar(() -> clase.isInstance(actual));
        return clase.cast(actual);
    }

    public <T extends View> T vista(int id) {
        T vista = actual.findViewById(id);
        if (vista == null) {
            fail("Sin vista " + actual.getResources().getResourceEntryName(id) + " en " + actual.getClass().getSimpleName());
        }
        return vista;
    }

    public void pulsar(int id) {
        vista(id).performClick();
        ShadowActivity.PermissionsRequest peticion = shadowOf(actual).getLastRequestedPermission();
        if (peticion != null && peticion != permisosRespondidos) {
            // The system's permission dialog pauses the screen; the user grants, and it resumes.
            permisosRespondidos = peticion;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(peticion.requestedPermissions);
            abiertas.get(actual.getClass().getName()).pause().resume();
        }
        pasar(20);
    }

    public void escribir(int id, String texto) {
        this.<EditText>vista(id).setText(texto);
    }

    /** The texts the screen shows, one a line. */
    public String textos() {
        StringBuilder textos = new StringBuilder();
        if (actual != null) {
            textos(actual.getWindow().getDecorView(), textos);
        }
        return textos.toString();
    }

    private static void textos(View vista, StringBuilder textos) {
        if (!vista.isShown()) {
            return;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.append(((TextView) vista).getText()).append('\n');
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos(((ViewGroup) vista).getChildAt(i), textos);
            }
        }
    }

    /** Draws the screen into a PNG file (under GraphicsMode NATIVE it is the real layout). */
    public void png(File archivo) throws IOException {
        View decor = actual.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }

    /** Logs in through the real screens: launcher, permissions, login form (GDPR box ticked), Entrar. */
    public void entrar(String nombre, String contrasena) {
        lanzar();
        pulsar(R.id.botonConcederPermisos);
        hasta(gal.xunta.siscom.comandroid.activities.login.LoginActivity.class);
        escribir(R.id.loginNombreUsuario, nombre);
        escribir(R.id.loginPassword, contrasena);
        pulsar(R.id.check_gdpr);
        pulsar(R.id.loginBotonEntrar);
    }

    /** Taps the home button that the action bar shows (the menu or back icon). */
    public void pulsarInicio() {
        View inicio = buscar(actual.getWindow().getDecorView(),
                candidata -> candidata instanceof android.widget.ImageButton && candidata.getParent() instanceof android.widget.Toolbar);
        if (inicio == null) {
            fail("Sin botón de inicio en la barra de " + actual.getClass().getSimpleName());
        }
        inicio.performClick();
        pasar(20);
    }

    /** Opens the side menu with the action bar's home icon and taps one of its items; false when the item is off. */
    public boolean elegirEnMenu(int item) {
        pulsarInicio();
        boolean elegido = this.<com.google.android.material.navigation.NavigationView>vista(R.id.navigationView)
                .getMenu().performIdentifierAction(item, 0);
        pasar(20);
        return elegido;
    }

    /** Taps the shown view whose text holds that text, through the nearest view that takes taps (a row, a button). */
    public void pulsarTexto(String texto) {
        View vista = buscar(actual.getWindow().getDecorView(),
                candidata -> candidata instanceof TextView && ((TextView) candidata).getText().toString().contains(texto));
        if (vista == null) {
            fail("Sin \"" + texto + "\" en " + actual.getClass().getSimpleName() + "\n" + textos());
        }
        while (!vista.hasOnClickListeners() && vista.getParent() instanceof View) {
            vista = (View) vista.getParent();
        }
        vista.performClick();
        pasar(20);
    }

    /** The first shown view that meets the condition, in screen order. */
    private static View buscar(View vista, java.util.function.Predicate<View> condicion) {
        if (!vista.isShown()) {
            return null;
        }
        if (condicion.test(vista)) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View encontrada = buscar(((ViewGroup) vista).getChildAt(i), condicion);
                if (encontrada != null) {
                    return encontrada;
                }
            }
        }
        return null;
    }

    /** Pulls the view down with a finger, from its top, as to refresh it. */
    public void deslizar(int id) {
        View vista = vista(id);
        long inicio = android.os.SystemClock.uptimeMillis();
        float x = vista.getWidth() / 2f;
        vista.dispatchTouchEvent(android.view.MotionEvent.obtain(inicio, inicio, android.view.MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int paso = 1; paso <= 10; paso++) {
            vista.dispatchTouchEvent(android.view.MotionEvent.obtain(inicio, inicio + paso * 10,
                    android.view.MotionEvent.ACTION_MOVE, x, 1 + paso * 60, 0));
        }
        vista.dispatchTouchEvent(android.view.MotionEvent.obtain(inicio, inicio + 110, android.view.MotionEvent.ACTION_UP, x, 601, 0));
        pasar(500);
        // Robolectric runs a view animation without drawing, and drawing is what tells the view that it
        // ended (View.onAnimationEnd): the spinner of a SwipeRefreshLayout (its ImageView child) is told here.
        try {
            java.lang.reflect.Method fin = View.class.getDeclaredMethod("onAnimationEnd");
            fin.setAccessible(true);
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                if (((ViewGroup) vista).getChildAt(i) instanceof android.widget.ImageView) {
                    fin.invoke(((ViewGroup) vista).getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        pasar(20);
    }

    /** The back key: the screen closes and the one under it comes back. */
    public Activity volver() {
        Activity cerrada = actual;
        cerrada.onBackPressed();
        ActivityController<? extends Activity> debajo = null;
        for (ActivityController<? extends Activity> controlador : abiertas.values()) {
            if (controlador.get() != cerrada && !controlador.get().isFinishing()) {
                debajo = controlador;
            }
        }
        abiertas.remove(cerrada.getClass().getName()).pause().stop().destroy();
        debajo.restart().resume();
        actual = debajo.get();
        pasar(20);
        return actual;
    }

    /** The texts a dialog shows, one a line. */
    public static String textos(android.app.Dialog dialogo) {
        StringBuilder textos = new StringBuilder();
        textos(dialogo.getWindow().getDecorView(), textos);
        return textos.toString();
    }
}
