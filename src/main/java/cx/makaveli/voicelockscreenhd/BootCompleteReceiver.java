/*
 * When a broadcast arrives, reads the LOCKSCREEN_SERVICE_STATUS flag from the private OPTIONS
 * preferences and starts LockScreenService only if that flag is true.
 */
package cx.makaveli.voicelockscreenhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /* check if lock screen service is enabled */
        boolean isLockScreenServiceEnabled = context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).getBoolean("LOCKSCREEN_SERVICE_STATUS", false);
        
        // A flag that was never stored reads as false, so the service stays stopped until it has
        // been saved as true.
        if (isLockScreenServiceEnabled) {
            Intent lockScreenService = new Intent(context, LockScreenService.class);
            context.startService(lockScreenService);
        }
    }

}
