package gal.xunta.siscom.comandroid.activities.acercade;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import gal.xunta.siscom.comandroid.BuildConfig;
import gal.xunta.siscom.comandroid.R;
import gal.xunta.siscom.comandroid.activities.ActividadConMenu;

/**
 * Actividad "Acerca de": muestra el nombre y la versión de la aplicación.
 */
public class AcercaDeActivity extends ActividadConMenu {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setLogo(R.drawable.menu);
        setTitle(R.string.menu_acerca_de);
        setContentView(R.layout.activity_acercade);

        // The version is shown as the splash and login screens show it.
        TextView txtVersion = findViewById(R.id.txt_version);
        txtVersion.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens or closes the side menu, as on the other menu screens.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        return true;
    }
}
