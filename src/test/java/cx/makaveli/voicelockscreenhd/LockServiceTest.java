/*
 * Checks the lock service and its broadcasts: while it runs it keeps a ScreenStateReceiver
 * registered for screen on and off, a screen off opens the lock screen once and marks it visible
 * in the "OPTIONS" preferences, and boot restarts the service only when LOCKSCREEN_SERVICE_STATUS
 * is stored as true. Each broadcast is followed by idling the main looper so receivers have run
 * before anything is checked.
 */
package cx.makaveli.voicelockscreenhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 9 to 11: the lock service, the screen-off receiver it registers and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("OPTIONS", 0);

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Delivery happens on the main looper, so checks made before idling would see nothing
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when a ScreenStateReceiver's filter lists the action, so other registered
     * receivers for the same action do not count.
     */
    private boolean listensFor(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof ScreenStateReceiver && wrapper.intentFilter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void serviceListensForTheScreenWhileItRuns() {
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        assertTrue(listensFor(Intent.ACTION_SCREEN_ON));
        assertTrue(listensFor(Intent.ACTION_SCREEN_OFF));

        service.destroy();
        // Once destroyed the service must have unregistered, and a screen off must start no
        // activity.
        assertFalse(listensFor(Intent.ACTION_SCREEN_OFF));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void screenOffOpensTheLockScreenOnce() {
        Robolectric.buildService(LockScreenService.class).create();
        // Turning the screen on must open nothing; only screen off locks.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(shadowOf(app).getNextStartedActivity());

        broadcast(Intent.ACTION_SCREEN_OFF);
        Intent lockScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lockScreen.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from outside an activity, as from a
        // receiver.
        assertTrue((lockScreen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The service side sets LOCK_SCREEN_VISIBLE to true when it opens the screen; the default
        // false makes a missing write fail.
        assertTrue(prefs.getBoolean("LOCK_SCREEN_VISIBLE", false));

        broadcast(Intent.ACTION_SCREEN_OFF);
        // With LOCK_SCREEN_VISIBLE still true from the first, a second screen off must start no
        // second lock screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenItWasTurnedOn() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // With nothing stored the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("LOCKSCREEN_SERVICE_STATUS", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
