/*
 * Drives the lock screen along the path the app itself takes: the lock service is created, a
 * screen-off broadcast makes it start the activity, and the activity is built from that started
 * intent. Helpers fake battery broadcasts, speech results, taps and swipes, and each test then
 * checks views, toasts, media players or the shared "OPTIONS" preferences. LOCK_SCREEN_VISIBLE in
 * those preferences is the state the tests expect set while the screen shows and cleared whenever
 * it closes. The speech, text and back-key helpers are the static ones in MainActivityTest.
 */
package cx.makaveli.voicelockscreenhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cx.makaveli.voicelockscreenhd.MainActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs 12 to 16: the lock screen, opened as the app opens it and driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is the private mode; this is the same "OPTIONS" file the app reads, so values written
     * here before opening set up what the lock screen loads.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("OPTIONS", 0);

    /** The service runs, then the screen turns off. */
    private ActivityController<LockScreenActivity> launch() {
        Robolectric.buildService(LockScreenService.class).create();
        // The service must be created first; without its receiver nothing hears this broadcast and
        // getNextStartedActivity returns null.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it is run until idle before asking which
        // activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start, resume and visible on an activity built from the intent the
        // receiver started, not from a fresh intent.
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup();
    }

    private LockScreenActivity open() {
        // For tests that never destroy the activity, so the controller is not needed.
        return launch().get();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    private void battery(int level, int status) {
        // Scale is fixed at 200, so the shown percent is half the level: 150 gives 75%. Being
        // sticky, the broadcast still reaches a receiver registered after it was sent, which is
        // why a value sent before open() shows up.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapSpeakButton(Activity activity) {
        // The speak button is found by its label text because the test has no id for it.
        MainActivityTest.viewWithText(activity, R.string.speak_to_unlock).performClick();
    }

    private static void swipe(Activity activity, float dx, float dy) {
        View video = activity.findViewById(R.id.video_surface);
        // All three events share this down time, which ties them into one gesture.
        long time = SystemClock.uptimeMillis();
        float x = 150, y = 200;
        // Down at (150, 200), halfway at 20 ms, released at the full offset at 40 ms; the tests
        // move along one axis only, so the direction never depends on comparing two close
        // distances.
        video.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void assertClosed(Activity activity) {
        // A closed lock screen is expected to finish, clear LOCK_SCREEN_VISIBLE and stop its
        // video; the default of true makes a missing key fail.
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("LOCK_SCREEN_VISIBLE", true));
        assertEquals(ShadowVideoView.STOP, ((ShadowVideoView) shadowOf((VideoView) activity.findViewById(R.id.video_surface))).getCurrentVideoState());
    }

    @Test
    public void showsTimeDateAndBatteryInStoredStyleOverTheVideo() {
        // Only TIME_COLOR, DATE_SIZE and POWER_COLOR are stored, so the time size and date colour
        // checked below must come from defaults, 85 and 0xff2ccd6d.
        prefs.edit().putInt("TIME_COLOR", 0xFF112233).putInt("DATE_SIZE", 30).putInt("POWER_COLOR", 0xFF445566).commit();
        battery(150, BatteryManager.BATTERY_STATUS_DISCHARGING);
        LockScreenActivity activity = open();

        assertEquals(now("HH:mm"), text(activity, R.id.tv_time));
        assertEquals(now("EEEE, d MMMM"), text(activity, R.id.tv_date));
        assertEquals("Battery 75%", text(activity, R.id.tv_power));
        TextView time = activity.findViewById(R.id.tv_time);
        TextView date = activity.findViewById(R.id.tv_date);
        TextView power = activity.findViewById(R.id.tv_power);
        assertEquals(0xFF112233, time.getCurrentTextColor());
        // Text size is read in pixels; dividing by scaledDensity turns it back into sp, so 85 sp
        // passes whatever the test display density.
        assertEquals(85, time.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(0xff2ccd6d, date.getCurrentTextColor());
        assertEquals(30, date.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(0xFF445566, power.getCurrentTextColor());
        // The fonts are only checked to differ from the default and from each other.
        assertNotEquals(Typeface.DEFAULT, time.getTypeface());
        assertNotEquals(time.getTypeface(), date.getTypeface());

        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_surface));
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.background, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void batteryTextTellsWhetherItCharges() {
        LockScreenActivity activity = open();
        // Sent after opening, so the live receiver must rewrite the line: 200 of 200 gives 100%
        // with the suffix, 20 of 200 gives 10% without it, since not-charging is not the charging
        // status.
        battery(200, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Battery 100%, charging", text(activity, R.id.tv_power));
        battery(20, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
        assertEquals("Battery 10%", text(activity, R.id.tv_power));
    }

    @Test
    public void eachTimeTickRewritesTheClock() {
        // The texts are blanked first so the check proves the tick rewrote them rather than
        // leftovers from opening.
        LockScreenActivity activity = open();
        ((TextView) activity.findViewById(R.id.tv_time)).setText("");
        ((TextView) activity.findViewById(R.id.tv_date)).setText("");

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now("HH:mm"), text(activity, R.id.tv_time));
        assertEquals(now("EEEE, d MMMM"), text(activity, R.id.tv_date));
    }

    @Test
    public void anyMatchingSpokenPhraseUnlocks() {
        // Without a resolvable recognizer the speak button only toasts, as the later test shows.
        MainActivityTest.installRecognizer();
        prefs.edit().putString("VOICE_PASSWORD", "open sesame").commit();
        LockScreenActivity activity = open();

        tapSpeakButton(activity);
        // The first result misses by a letter and the second matches only when case is ignored, so
        // the unlock must come from a later result and from a case-blind comparison.
        MainActivityTest.answerSpeech(activity, Activity.RESULT_OK, "open sesamy", "Open Sesame");
        assertClosed(activity);
    }

    @Test
    public void aWrongPhraseIsDeniedAloudAndAnEmptyAnswerIsIgnored() {
        MainActivityTest.installRecognizer();
        DataSource sound = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.access_denied_voice);
        // Duration 1000 ms and no preparation delay are registered for the denied sound so the
        // shadow player can take it as a data source.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the test can tell
        // whether a sound was played at all.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        LockScreenActivity activity = open();

        tapSpeakButton(activity);
        // An empty result list must neither toast nor create a player.
        MainActivityTest.answerSpeech(activity, Activity.RESULT_OK);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(players.isEmpty());

        tapSpeakButton(activity);
        MainActivityTest.answerSpeech(activity, Activity.RESULT_OK, "Open Sesame", "i love you too");
        // The toast quotes the first result lower-cased; the denied sound is expected to be
        // playing and the screen to stay open.
        assertEquals("Wrong voice password 'open sesame'.", ShadowToast.getTextOfLatestToast());
        assertEquals(sound, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutARecognizerTheSpeakButtonToasts() {
        LockScreenActivity activity = open();
        tapSpeakButton(activity);
        assertEquals("Your device does not support voice recognition.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSwipeInAnyDirectionUnlocks() {
        // Four 300-pixel swipes, one per direction; each opens a fresh activity because the
        // previous one has finished.
        float[][] swipes = {{300, 0}, {-300, 0}, {0, 300}, {0, -300}};
        for (float[] direction : swipes) {
            LockScreenActivity activity = open();
            swipe(activity, direction[0], direction[1]);
            assertClosed(activity);
        }
    }

    @Test
    public void aSwipeDoesNothingWhenSwipeUnlockIsOff() {
        // With swipe unlock stored as off, the same swipe must leave the screen open and
        // LOCK_SCREEN_VISIBLE still true.
        prefs.edit().putBoolean("ON_FINGER_SWIPE_UNLOCK", false).commit();
        LockScreenActivity activity = open();
        swipe(activity, 300, 0);
        assertFalse(activity.isFinishing());
        assertTrue(prefs.getBoolean("LOCK_SCREEN_VISIBLE", false));
    }

    @Test
    public void staysLockedOnBackHasNoMenuAndCleansUpOnDestroy() {
        // The controller is kept so the activity can be destroyed through its lifecycle later in
        // the test.
        ActivityController<LockScreenActivity> lockScreen = launch();
        LockScreenActivity activity = lockScreen.get();
        MainActivityTest.pressBack(activity);
        assertFalse(activity.isFinishing());
        // A false result from onPrepareOptionsMenu means no menu is shown; null is passed since
        // the test has no menu to give.
        assertFalse(activity.onPrepareOptionsMenu(null));

        lockScreen.destroy();
        // After destroy, neither the time receiver nor the battery receiver may still be
        // registered with the application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof TimeChangeReceiver || wrapper.broadcastReceiver instanceof PowerChangeReceiver);
        }
        assertFalse(prefs.getBoolean("LOCK_SCREEN_VISIBLE", true));
    }
}
