/*
 * Turns each battery broadcast into a "Battery N%" line for the view it was given, appending ",
 * charging" only when the status extra equals the charging status.
 */
package cx.makaveli.voicelockscreenhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

/**
 * Shows the battery level in percent and whether the battery is charging, from the battery
 * broadcast.
 */
public class PowerChangeReceiver extends BroadcastReceiver {
    private final TextView tvPower;

    public PowerChangeReceiver(TextView tvPower) {
        this.tvPower = tvPower;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;

        // Multiplying before dividing keeps the integer percent usable: level 150 of scale 200
        // gives 15000 / 200 = 75, where 150 / 200 * 100 would give 0.
        tvPower.setText("Battery " + (level * 100 / scale) + "%" + (isCharging ? ", charging" : ""));
    }
}
