/*
 * Broadcast receiver bound to one activity that ends it on a logout action, first opening the
 * login screen for ACTION_LOGOUT.
 */
package com.bratalix.mobile.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratalix.mobile.LoginActivity;

public class LogoutReceiver extends BroadcastReceiver {

    /**
     * The activity that is finished; it also starts the login screen.
     */
    private Activity con;
    
    public LogoutReceiver(Activity context) {
    	this.con = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        Log.i("ChatService", "收到登出通知..."+intent.getAction());
        
        // ACTION_LOGOUT opens the login screen and then closes the held activity. ACTION_LOGOUT_T
        // only closes it. A null or any other action does nothing.
        if(intent.getAction() != null && intent.getAction().equals(SysConstants.ACTION_LOGOUT)) {
        	// Started from the held activity rather than the receiver's context, so the login
        	// screen opens from an activity.
        	Intent mainIntent = new Intent(con,LoginActivity.class);
        	con.startActivity(mainIntent);
        	con.finish();
        }else if(intent.getAction() != null && intent.getAction().equals(SysConstants.ACTION_LOGOUT_T)) {
        	con.finish();
        }
    }

}
