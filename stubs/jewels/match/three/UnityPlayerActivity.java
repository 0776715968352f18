// Stand-in for the game's Unity activity, which this project does not hold: a plain activity.
package jewels.match.three;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
