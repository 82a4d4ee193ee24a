/*
 * Runs a started service that keeps a ScreenStateReceiver registered for screen-on and screen-off
 * broadcasts while it is alive: onCreate registers it and onDestroy unregisters it.
 */
package cx.makaveli.voicelockscreenhd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class LockScreenService extends Service {
    private BroadcastReceiver screenStateReceiver;
    private boolean isReceiverRegistered;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only started.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Screen on and off broadcasts reach only receivers registered at runtime, so a running
        // service is needed to hold this receiver.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        
        registerReceiver(screenStateReceiver, iFilter);
        isReceiverRegistered = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (isReceiverRegistered) {
            unregisterReceiver(screenStateReceiver);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY; // keeps the service running until it's terminated explicitly
    }
}
