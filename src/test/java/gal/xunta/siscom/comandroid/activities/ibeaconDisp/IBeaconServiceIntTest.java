/*
 * Exercises IBeaconServiceInt under Robolectric. A user logs in and reaches the sessions list. The
 * service is then started with the intent that the login queued, and beacons are fed to the last
 * BeaconManager. The notifications posted are read back by id. Every test first reports Bluetooth
 * as on. Logging out is checked two ways: with an intent built by hand, where the service must
 * stop itself, and with the intent the settings screen queues, where ranging and the connection
 * must end.
 */
package gal.xunta.siscom.comandroid.activities.ibeaconDisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.Usuario;
import gal.xunta.siscom.comandroid.activities.configuracion.ConfiguracionActivity;
import gal.xunta.siscom.comandroid.activities.estadosubasta.EstadoSubastaActivity;
import gal.xunta.siscom.comandroid.activities.login.LoginActivity;
import gal.xunta.siscom.comandroid.activities.sesiones.SesionesActivity;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IBeaconServiceIntTest {

    /**
     * Proximity UUIDs of the Vigo and Coruña markets. The region test expects them in this order.
     */
    private static final String LONJA_VIGO = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    private static final String LONJA_CORUNA = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * As a JUnit rule it wraps each test, and the tests use it to log in and to move between
     * screens.
     */
    @Rule
    public final Usuario usuario = new Usuario();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servidor() throws Exception {
        // Runs before each test so that the code under test finds the default Bluetooth adapter
        // reported as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    /** A beacon at 10^((potencia - rssi) / 20) metres. */
    private static Beacon baliza(String uuid, int rssi) {
        // The -59 is the power in the formula above, and only uuid and rssi vary. For example,
        // rssi -71 gives 10^((-59+71)/20) = 10^0.6 ≈ 3.98 m, and -59 gives exactly 1 m.
        return new Beacon(uuid, 1, 2, -59, rssi);
    }

    private ShadowNotificationManager avisos() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The ids (auction ids) of the notifications shown. */
    private TreeSet<Integer> avisadas() {
        TreeSet<Integer> ids = new TreeSet<>();
        // A TreeSet makes the comparison independent of order and drops any repeated id.
        for (StatusBarNotification n : avisos().getActiveNotifications()) {
            ids.add(n.getId());
        }
        return ids;
    }

    @Test
    public void laAlarmaYUnCierreDeSesionAntesDelLoginNoRompenElServicio() {
        usuario.entrar("presencial", "presencial1");
        usuario.hasta(SesionesActivity.class);
        // The service is created but not started, so the onStartCommand below is its first start,
        // carrying an intent with no extras.
        ServiceController<IBeaconServiceInt> servicio = Robolectric.buildService(IBeaconServiceInt.class).create();
        // The alarm's intent carries no extras; a later start keeps asking to be restarted.
        assertEquals(Service.START_STICKY, servicio.get().onStartCommand(new Intent(app, IBeaconServiceInt.class), 0, 2));
        Intent logout = new Intent(app, IBeaconServiceInt.class).putExtra(IBeaconServiceInt.LOGOUT_ACTION, true);
        servicio.get().onStartCommand(logout, 0, 3);
        // The logout extra must make the service stop itself even though no login intent ever
        // reached it.
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
    }

    @Test
    public void unaBalizaCercanaAvisaDeLasSubastasDeSuLonjaYAlCerrarSesionSeDetiene() throws Exception {
        usuario.entrar("presencial", "presencial1");
        usuario.hasta(SesionesActivity.class);
        // The login queues the service start, and that same intent is replayed into a
        // ServiceController.
        Intent login = shadowOf(app).getNextStartedService();
        ServiceController<IBeaconServiceInt> servicio = Robolectric.buildService(IBeaconServiceInt.class, login).create().startCommand(0, 1);
        // Starting the service must have built a BeaconManager. getLastInstance fetches it so the
        // test can read its ranged regions and deliver beacons.
        BeaconManager manager = BeaconManager.getLastInstance();
        List<String> regiones = new ArrayList<>();
        for (Region region : manager.getRangedRegions()) {
            regiones.add(region.getProximityUUID());
        }
        assertEquals(Arrays.asList(LONJA_VIGO, LONJA_CORUNA, "74278bda-b644-4520-8f0c-720eaf059935"), regiones);

        // Vigo (radio 300 cm) at 3.5 m gives none; Coruña (radio 500 cm) at 4 m gives its two auctions.
        manager.deliverBeacons(Arrays.asList(baliza(LONJA_VIGO, -70), baliza(LONJA_CORUNA, -71)));
        // Notifications may follow the delivery later, so the test waits for the condition. Here
        // -70 puts Vigo at about 3.55 m and -71 puts Coruña at about 3.98 m.
        usuario.esperar(() -> avisadas().size() >= 2);
        assertEquals(new TreeSet<>(Arrays.asList(201, 202)), avisadas());
        // Vigo at 1 m: its running and not started auctions, not the finished 104.
        manager.deliverBeacons(Arrays.asList(baliza(LONJA_VIGO, -59)));
        // The set still holds the two Coruña ids, so a size of five means three Vigo ids were
        // added.
        usuario.esperar(() -> avisadas().size() >= 5);
        assertEquals(new TreeSet<>(Arrays.asList(101, 102, 103, 201, 202)), avisadas());

        // Sending the notification's PendingIntent opens the state screen with that auction as a
        // serialized extra.
        avisos().getNotification(101).contentIntent.send();
        EstadoSubastaActivity estado = usuario.hasta(EstadoSubastaActivity.class);
        assertEquals(Long.valueOf(101), ((Subasta) estado.getIntent().getSerializableExtra("subasta")).getId());
        assertTrue(estado.isFinishing());

        usuario.abrir(new Intent(app, ConfiguracionActivity.class));
        // Deleting the saved credentials asks for confirmation. The positive button goes ahead to
        // the login screen, which queues a logout start of the service.
        usuario.pulsar(R.id.eliminarCredenciales);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        usuario.hasta(LoginActivity.class);
        Intent logout = shadowOf(app).getNextStartedService();
        assertTrue(logout.getBooleanExtra(IBeaconServiceInt.LOGOUT_ACTION, false));
        // Replaying that intent on the same controller, with start id 2, must stop ranging and
        // disconnect the manager.
        servicio.withIntent(logout).startCommand(0, 2);
        assertFalse(manager.isRanging());
        assertFalse(manager.isConnected());
    }
}
