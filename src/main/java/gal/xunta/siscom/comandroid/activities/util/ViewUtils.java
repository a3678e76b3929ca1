/*
 * Static helpers that hide or show a view and open or close the on-screen keyboard for a given
 * activity.
 */
package gal.xunta.siscom.comandroid.activities.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {

    public static void ocultar(View v) {
        // GONE also removes the view from layout, so the views around it take its space.
        v.setVisibility(View.GONE);
    }

    public static void mostrar(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public static void mostrarTeclado(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so a call while the keyboard is already showing can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    public static void ocultarTeclado(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so this works whichever view in the activity has
        // focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
