/*
 * Listens for screen-off broadcasts and launches LockScreenActivity. It then sets
 * LOCK_SCREEN_VISIBLE in the "OPTIONS" preferences, so later screen-off events skip the launch
 * while the flag stays true. Nothing in this receiver clears the flag.
 */
package cx.makaveli.voicelockscreenhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any other broadcast action is ignored.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))  {
		  boolean isLockScreenVisible = context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).getBoolean("LOCK_SCREEN_VISIBLE", false);
			
		  if (!isLockScreenVisible) {		 	
		 	Intent iLockScreen = new Intent(context, LockScreenActivity.class);
		 	// Starting an activity from a receiver's context, outside any task, requires
		 	// FLAG_ACTIVITY_NEW_TASK.
		 	iLockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 	context.startActivity(iLockScreen);
		 	
		 	SharedPreferences.Editor prefsEditor = context.getSharedPreferences("OPTIONS", Context.MODE_PRIVATE).edit();
		 	// Marks the lock screen as shown, so turning the screen off again does not stack a
		 	// second copy.
		 	prefsEditor.putBoolean("LOCK_SCREEN_VISIBLE", true);
		 	prefsEditor.apply();
		  }
		}
	}
}
