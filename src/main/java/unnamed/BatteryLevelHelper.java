/*
 * Reads the battery charge once as a percentage. Registering for the sticky battery-changed
 * broadcast delivers the current status at once. The receiver removes itself on first delivery,
 * keeps the value in a static field and saves it to the default shared preferences.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class BatteryLevelHelper {
    static Context savedContext;
    static int batteryLevel;

    public final void saveLevel(Context context) {
        // Kept static because the receiver later needs it to reach shared preferences.
        savedContext = context;
        try {
            savedContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // Unregistering first makes this a one-shot read, so later battery changes are
                    // not received.
                    context.unregisterReceiver(this);
                    int rawlevel = intent.getIntExtra("level", -1);
                    int scale = intent.getIntExtra("scale", -1);
                    // Missing extras default to -1, so only a complete reading with a positive
                    // scale is stored, which also rules out division by zero.
                    if (rawlevel >= 0 && scale > 0) {
                        // Multiplying before dividing keeps integer precision, e.g. level 45 on
                        // scale 50 gives 4500 / 50 = 90, not 0.
                        int level = (rawlevel * 100) / scale;
                        batteryLevel = level;

                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(savedContext.getApplicationContext()).edit();
                        e.putInt("bat_level_pref", level);
                        e.commit();
                    }
                }
            }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
        }
    }
}
