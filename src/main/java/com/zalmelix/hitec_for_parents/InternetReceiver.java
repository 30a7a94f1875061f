/*
 * Logs, at error level, whether the device is connected each time a broadcast arrives; it changes
 * no state.
 */
package com.zalmelix.hitec_for_parents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as disconnected when the service is missing, there is no active network, or the
        // active network is unavailable or not connected.
        if (connectivityManager==null || connectivityManager.getActiveNetworkInfo()==null ||  !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected()){
            Log.e("eSchool","Internet Disconnected");
        }
        else {
            Log.e("eSchool","Internet Connected");
        }
    }
}
