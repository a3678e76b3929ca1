/*
 * Listens for phone state changes so an answered incoming call does not leave this app in the
 * background. Ringing sets a flag, and an off-hook state that follows it schedules the activity's
 * task back to the front one second later and clears the flag. Outgoing calls go off-hook without
 * ringing, so they trigger nothing, and idle is only logged.
 */
package gal.xunta.siscom.comandroid.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallListener extends PhoneStateListener {
	private final String TAG = PhoneCallListener.class.getName();
	
	/**
	 * Set on ringing and cleared after one off-hook handling, so each incoming call moves the task
	 * at most once.
	 */
	private boolean recibiendoLlamada=false;
    
    /**
     * Its task id is what gets brought to the front.
     */
    private Activity mActivity;

    public PhoneCallListener(Activity mActivity) {
        this.mActivity = mActivity;
    }
    
    public boolean isRecibiendoLlamada() {
    	return recibiendoLlamada;
    }
	
	public void onCallStateChanged(int state, String incomingNumber){
    	if(TelephonyManager.CALL_STATE_RINGING==state){
    		Log.i(TAG, "Ringing, number: " + incomingNumber);
    		recibiendoLlamada=true;
    	}
    	
    	if(TelephonyManager.CALL_STATE_OFFHOOK==state){
    		Log.d(TAG, "Offhook");
    		
    		if(recibiendoLlamada){
    			Log.i(TAG, "Manteniendo app en primer plano");
    			ActivityManager mActivityManager = (ActivityManager) mActivity.getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if(mActivityManager!=null) {
                	Log.i(TAG, "Lanzada activity");
                    // new Handler() binds to the calling thread's Looper, so this callback must
                    // run on a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (mActivityManager != null) {
                                // The one-second delay lets the call screen appear first;
                                // MOVE_TASK_WITH_HOME also moves the home screen behind the task.
                                mActivityManager.moveTaskToFront(mActivity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                            }
                        }
                    }, 1000);
                }else {
                	Log.i(TAG, "NO Lanzada activity");
                }
    			
    			recibiendoLlamada=false;
    		}
    		
    	}
    	
    	if(state == TelephonyManager.CALL_STATE_IDLE){
    		Log.d(TAG, "Idle");
    	}
	}
}
