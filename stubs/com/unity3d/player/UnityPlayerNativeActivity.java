// Stand-in for the Unity engine's activity, which this project does not hold: a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
