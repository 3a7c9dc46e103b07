/*
 * Routes alarm broadcasts by action: the test action shows the "name" value from the "data" bundle
 * as a toast, and the two shift-reminder actions and the exit action are re-sent in-process as one
 * local "simple_time.action.ALARM" intent that carries the original action as "type" and the
 * original "data" bundle.
 */
package com.jalvifen.simpletime.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentData = intent.getAction();
        if (intentData == null) return;
        switch (intentData){
            case "simple_time.remainder_test":
                // showToast displays only while CommonUtils.DEBUG_MODE is true, so this branch
                // shows nothing while that flag is false.
                CommonUtils.showToast(context,String.format("%s", intent.getBundleExtra("data").get("name")));
                break;
            case "simple_time.action.remainder_start_shift":
            case "simple_time.action.remainder_end_shift":
            case "com.jalvifen.timesaver.simple_time.remainder_exit":
                Intent alarm = new Intent("simple_time.action.ALARM");
                alarm.putExtra("type",intentData);
                alarm.putExtra("data",intent.getBundleExtra("data"));
                // sendBroadcastSync runs the registered local receivers before onReceive returns.
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(alarm);
                break;
            default:

        }
    }
}
