/*
 * Callbacks run by the prior-bid dialog task after a bid is added or removed.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta;

public interface OnFinishPujaPreviaTaskInterface {
    void onAnadir();

    void onEliminar();
}
