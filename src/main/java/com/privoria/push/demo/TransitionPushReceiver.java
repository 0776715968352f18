/*
 * Handles a tapped notification by reporting a click event, opening the game activity and clearing
 * the app's notifications.
 */
package com.privoria.push.demo;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.inappertising.ads.tracking.ModernTracker;

import java.util.HashMap;
import java.util.Map;

import jewels.match.three.UnityPlayerActivity;

public class TransitionPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startActivity = new Intent();
        startActivity.setClass(context, UnityPlayerActivity.class);
        startActivity.setAction(UnityPlayerActivity.class.getName());
        // NEW_TASK is required because a receiver context has no activity task;
        // EXCLUDE_FROM_RECENTS keeps this launch out of the recent-apps list.
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Map<String, String> params = new HashMap<String, String>();
        params.put("aff","whitehouse");
        params.put("pub","WGaming");
        params.put("app","match_three");
        ModernTracker.getInstance(context).sendEvent("PUSH_CLICK", params);

        context.startActivity(startActivity);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, not only the one tapped.
        mNotificationManager.cancelAll();
    }

}
