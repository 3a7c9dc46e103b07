/*
 * Re-sends any broadcast it gets as a local "simple_time.action.network_changed" intent, but only
 * when the device runs below API level 24; on newer levels it sends nothing.
 */
package com.jalvifen.simpletime.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only forwarded on API levels below 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }

        Intent networkIntent = new Intent("simple_time.action.network_changed");
        // sendBroadcast queues delivery for later, unlike the sendBroadcastSync used by the alarm
        // receiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkIntent);
    }
}
