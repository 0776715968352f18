// Stand-in for the ad tracker, which this project does not hold: it logs each event and its
// parameters, so that a run shows what was sent.
package com.inappertising.ads.tracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class ModernTracker {

    private static final ModernTracker instance = new ModernTracker();

    public static ModernTracker getInstance(Context context) {
        return instance;
    }

    public void sendEvent(String event, Map<String, String> params) {
        Log.i("ModernTracker", event + " " + params);
    }
}
