/*
 * Callback for moving a list item from one position to another.
 */
package gal.xunta.siscom.comandroid.activities.subastasfavoritas.listatarjetas;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

}
