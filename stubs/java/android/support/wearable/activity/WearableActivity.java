// Stands in for android.support.wearable.activity.WearableActivity (the watch host's activity
// base): the watch activities use only what a plain Activity offers, and no ambient mode.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
