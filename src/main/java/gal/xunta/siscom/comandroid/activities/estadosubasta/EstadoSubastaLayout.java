/*
 * Turns horizontal swipes over the auction screen into moves between turns. It sees every touch
 * before its children do: a press stores the X position, and a release more than 150 pixels to the
 * right or left asks MQTTSubastaPool for the previous or next turn. It then opens a new
 * EstadoSubastaActivity for that turn. Touches always go on to the children, so the buttons inside
 * keep working.
 */
package gal.xunta.siscom.comandroid.activities.estadosubasta;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import gal.xunta.siscom.comandroid.model.services.helper.mqtt.MQTTSubastaPool;
import gal.xunta.siscom.comandroid.model.services.helper.mqtt.OperacionTurno;
import gal.xunta.siscom.comandroid.v2.entities.Subasta;

/**
 *
 * Layout generico para las pantallas con la informacion
 * de las subastas.
 *
 *
 */
public class EstadoSubastaLayout extends LinearLayout {
    private float currentX;
    /**
     * Minimum horizontal travel, in the pixel units of MotionEvent.getX, for a release to count as
     * a swipe.
     */
    private final float offset = 150f;
    private float downXValue;


    private Long subastaId;
    private Long idTurno;

    public EstadoSubastaLayout(Context context) {
        super(context);
    }

    public EstadoSubastaLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EstadoSubastaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Because of this cast, the layout only works when hosted by EstadoSubastaActivity.
        EstadoSubastaActivity context = (EstadoSubastaActivity) getContext();
        // get action
        int actionId = event.getAction();

        switch(actionId) {
            case MotionEvent.ACTION_DOWN:
                // get X coordinates when press down
                downXValue = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                currentX = event.getX();
                // get X coordinates when release finger up
                if (downXValue + offset < currentX) {
                    Object[] anterior = getAnterior();
                    if(anterior != null){
                    // The pool returns the auction at index 0 and the turn's OperacionTurno at
                    // index 1, or null, in which case nothing opens.
                    Intent intent = new Intent(context, EstadoSubastaActivity.class);
                        intent.putExtra("subasta",  (Subasta)anterior[0]);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("idTurno", ((OperacionTurno)anterior[1]).getIdTurno());
                        context.startActivityForResult(intent, 0);
                    }
                }
                if (downXValue - offset > currentX) {
                    Object[] siguiente = getSiguiente();
                    if(siguiente != null){
                        Intent intent = new Intent(context, EstadoSubastaActivity.class);
                        intent.putExtra("subasta",  (Subasta)siguiente[0]);
                        intent.putExtra("idTurno", ((OperacionTurno)siguiente[1]).getIdTurno());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivityForResult(intent, 0);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }


    public void setSubastaId(Long subastaId) {
        this.subastaId = subastaId;
    }

    /**
     * Both ids must be set before the first swipe, because the neighbour lookups use them; onStart
     * sets them.
     */
    public void setIdTurno(Long idTurno) {
        this.idTurno = idTurno;
    }

    private Object[] getAnterior(){
        return MQTTSubastaPool.obtenerAnterior(subastaId, idTurno);
    }

    private Object[] getSiguiente(){
        return MQTTSubastaPool.obtenerSiguiente(subastaId, idTurno);
    }

}
