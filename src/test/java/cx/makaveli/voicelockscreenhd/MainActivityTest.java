/*
 * Opens the settings screen under Robolectric and drives it by clicks, key and touch events and
 * faked speech results, then checks views, started intents and services, toasts, dialogs and the
 * shared "OPTIONS" preferences. Native graphics mode is on so colour swatches hold real bitmaps
 * whose pixels can be read. Speech is faked in two steps: installRecognizer makes the recognizer
 * intent resolvable, then answerSpeech answers the request the activity started. Several static
 * helpers here are shared with LockScreenActivityTest.
 */
package cx.makaveli.voicelockscreenhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 1 to 8: the settings screen, started and driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is the private mode; the same "OPTIONS" file the app writes, so the tests read back
     * what the screen stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("OPTIONS", 0);

    private MainActivity open() {
        // setup runs create, start, resume and visible, so every listener and initial value is in
        // place when the test starts.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view that shows the given string, for views that the code does not look up. */
    static View viewWithText(Activity activity, int string) {
        ArrayList<View> found = new ArrayList<>();
        // The match is case-insensitive and on contained text, and get(0) throws
        // IndexOutOfBoundsException when no view shows the string.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(string), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private void setServiceRunning(boolean running) {
        // Replaces the list the shadow ActivityManager reports as running; passing false leaves it
        // empty so the service looks stopped.
        ArrayList<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, LockScreenService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    private boolean shows(ImageView view, int drawable) {
        // Drawables loaded from one resource share a constant state, so equal states mean the view
        // shows that resource.
        return view.getDrawable().getConstantState() == app.getDrawable(drawable).getConstantState();
    }

    private static int swatch(Activity activity, int id) {
        // Reads the top-left pixel of the swatch bitmap, which only holds real colours under
        // native graphics mode.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    static void installRecognizer() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        // The package and class names only have to be present so a query for the recognize-speech
        // action resolves to one activity.
        info.activityInfo.packageName = "speech.recognizer";
        info.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
    }

    static void answerSpeech(Activity activity, int resultCode, String... phrases) {
        // Takes and consumes the next start-for-result, so each tap needs exactly one answer; the
        // action check catches any other activity started in its place.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // With no phrases the result list is empty rather than missing, which is how the tests
        // model an empty answer.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases)));
        // Answering with the request's own intent lets the shadow match it to the request code the
        // activity used.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    static void pressBack(Activity activity) {
        // Both down and up are sent, as a real press does; idling afterwards lets posted work such
        // as showing a dialog run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithFontsLabelsPasswordAndDefaults() {
        // The service is reported running so the screen opens in its ON state.
        setServiceRunning(true);
        MainActivity activity = open();

        assertEquals("ON", text(activity, R.id.tv_on_off_status_indicator));
        assertEquals(app.getString(R.string.tap_here_to_turn_off), text(activity, R.id.tv_on_off_status_text));
        assertEquals("I LOVE YOU", text(activity, R.id.tv_voice_password));
        // The default password is stored lower-case and shown upper-case.
        assertEquals("i love you", prefs.getString("VOICE_PASSWORD", null));
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.tv_voice_password)).getTypeface());
        assertTrue(shows(activity.findViewById(R.id.img_default_touch_unlock_status), R.drawable.checkbox_checked));
        assertEquals(Color.WHITE, swatch(activity, R.id.img_time_font_color));
        assertEquals(0xff2ccd6d, swatch(activity, R.id.img_date_font_color));
        assertEquals(0xffdc73ff, swatch(activity, R.id.img_power_font_color));
        // Defaults expected on a fresh install: time size 85, date size 18 in its indicator, power
        // size 18 on its bar.
        assertEquals(85, ((SeekBar) activity.findViewById(R.id.sb_time_font_size)).getProgress());
        assertEquals("18", text(activity, R.id.tv_date_font_size_indicator));
        assertEquals(18, ((SeekBar) activity.findViewById(R.id.sb_power_font_size)).getProgress());
    }

    @Test
    public void turnsTheLockScreenOnAndOff() {
        MainActivity activity = open();
        // Nothing is reported running, so the screen opens OFF.
        assertEquals("OFF", text(activity, R.id.tv_on_off_status_indicator));
        View toggle = activity.findViewById(R.id.tv_on_off_status_text);

        toggle.performClick();
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("ON", text(activity, R.id.tv_on_off_status_indicator));
        assertEquals(app.getString(R.string.tap_here_to_turn_off), text(activity, R.id.tv_on_off_status_text));
        assertTrue(prefs.getBoolean("LOCKSCREEN_SERVICE_STATUS", false));
        // Starting also leaves an animation on the toggle.
        assertNotNull(toggle.getAnimation());

        // A service started under Robolectric is not listed as running by itself, so it is
        // reported running before the click that must stop it.
        setServiceRunning(true);
        toggle.performClick();
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("OFF", text(activity, R.id.tv_on_off_status_indicator));
        assertEquals(app.getString(R.string.tap_here_to_turn_on), text(activity, R.id.tv_on_off_status_text));
        assertFalse(prefs.getBoolean("LOCKSCREEN_SERVICE_STATUS", true));
    }

    @Test
    public void setsTheVoicePasswordBySpeech() {
        installRecognizer();
        MainActivity activity = open();

        activity.findViewById(R.id.tv_set_voice_password).performClick();
        // The first result "Open Sesame" is expected to be stored as "open sesame" and shown as
        // "OPEN SESAME"; the second result is ignored.
        answerSpeech(activity, Activity.RESULT_OK, "Open Sesame", "open sesame now");

        assertEquals("OPEN SESAME", text(activity, R.id.tv_voice_password));
        assertEquals("open sesame", prefs.getString("VOICE_PASSWORD", null));
    }

    @Test
    public void cancelledOrEmptyRecognitionKeepsThePassword() {
        installRecognizer();
        MainActivity activity = open();
        View label = activity.findViewById(R.id.tv_set_voice_password);

        label.performClick();
        // A cancelled result is ignored even when it carries a phrase, and an OK result with no
        // phrases is ignored too.
        answerSpeech(activity, Activity.RESULT_CANCELED, "open sesame");
        label.performClick();
        answerSpeech(activity, Activity.RESULT_OK);

        assertEquals("I LOVE YOU", text(activity, R.id.tv_voice_password));
        assertEquals("i love you", prefs.getString("VOICE_PASSWORD", null));
    }

    @Test
    public void withoutARecognizerTheVoicePasswordToasts() {
        MainActivity activity = open();
        activity.findViewById(R.id.tv_set_voice_password).performClick();

        assertEquals("Your device does not support voice recognition.", ShadowToast.getTextOfLatestToast());
        // With no recognizer, nothing is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void swipeUnlockFlipsAndTheScreenShowsItWhenOpenedAgain() {
        ImageView checkbox = open().findViewById(R.id.img_default_touch_unlock_status);
        checkbox.performClick();
        assertFalse(prefs.getBoolean("ON_FINGER_SWIPE_UNLOCK", true));
        assertTrue(shows(checkbox, R.drawable.checkbox_unchecked));

        // Each open() builds a new activity, so this one shows the state the first one stored.
        checkbox = open().findViewById(R.id.img_default_touch_unlock_status);
        assertTrue(shows(checkbox, R.drawable.checkbox_unchecked));
        checkbox.performClick();
        assertTrue(prefs.getBoolean("ON_FINGER_SWIPE_UNLOCK", false));
        assertTrue(shows(checkbox, R.drawable.checkbox_checked));
    }

    @Test
    public void picksTheTimeDateAndPowerColours() {
        // A stored date colour makes that picker open on 0xFF123456 instead of the default.
        prefs.edit().putInt("DATE_COLOR", 0xFF123456).commit();
        MainActivity activity = open();
        int[] swatches = {R.id.img_time_font_color, R.id.img_date_font_color, R.id.img_power_font_color};
        String[] keys = {"TIME_COLOR", "DATE_COLOR", "POWER_COLOR"};
        int[] opensOn = {Color.WHITE, 0xFF123456, 0xffdc73ff};
        int[] picked = {0xFF00FF00, 0xFF0000FF, 0xFFFF0000};

        for (int i = 0; i < 3; i++) {
            activity.findViewById(swatches[i]).performClick();
            // Idling lets the dialog fragment be added so it can be found by its tag.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("color-picker-dialog");
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) fragment.getDialog();
            // The neutral button is pressed before the picker view and hex field are looked up.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            ColorPickerView picker = (ColorPickerView) dialog.findViewById(com.jrummyapps.android.colorpicker.R.id.cpv_color_picker_view);
            assertEquals(opensOn[i], picker.getColor());

            EditText hex = (EditText) dialog.findViewById(com.jrummyapps.android.colorpicker.R.id.cpv_hex);

            hex.requestFocus();
            // "%08X" keeps the alpha: 0xFF00FF00 becomes "FF00FF00".
            hex.setText(String.format("%08X", picked[i]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The picked colour must reach both the preference and the swatch pixel.
            assertEquals(picked[i], prefs.getInt(keys[i], 0));
            assertEquals(picked[i], swatch(activity, swatches[i]));
        }
    }

    @Test
    public void sizeFollowsTheBarAndIsStoredWhenTheFingerLifts() {
        MainActivity activity = open();
        int[] bars = {R.id.sb_time_font_size, R.id.sb_date_font_size, R.id.sb_power_font_size};
        int[] indicators = {R.id.tv_time_font_size_indicator, R.id.tv_date_font_size_indicator, R.id.tv_power_font_size_indicator};
        String[] keys = {"TIME_SIZE", "DATE_SIZE", "POWER_SIZE"};

        for (int i = 0; i < 3; i++) {
            SeekBar bar = activity.findViewById(bars[i]);
            int stored = bar.getProgress();
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(bar);
            // Touching and lifting without moving must store the unchanged progress.
            listener.onStopTrackingTouch(bar);
            assertEquals(stored, prefs.getInt(keys[i], 0));

            long time = SystemClock.uptimeMillis();
            float y = bar.getHeight() / 2f;
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
            // Dragging from the middle to the right edge pushes progress to the maximum; the
            // indicator follows at once but the preference must not change yet.
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
            assertEquals(String.valueOf(bar.getMax()), text(activity, indicators[i]));
            assertEquals(stored, prefs.getInt(keys[i], 0));

            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
            // Only lifting the finger stores the new size.
            assertEquals(bar.getMax(), prefs.getInt(keys[i], 0));
        }
    }

    @Test
    public void linksOpenTheirPages() {
        MainActivity activity = open();
        ArrayList<View> links = new ArrayList<>();
        links.add(activity.findViewById(R.id.tv_facebook));
        for (int label : new int[] {R.string.flash_on_mail, R.string.flash_on_call, R.string.talking_currency_converter}) {
            // The first link is found by id, the other three by their label text.
            links.add(viewWithText(activity, label));
        }
        String[] pages = {"https://www.facebook.com/ExampleDeveloper",
                "https://play.google.com/store/apps/details?id=com.example.flashonmail",
                "https://play.google.com/store/apps/details?id=com.example.flashoncall",
                "https://play.google.com/store/apps/details?id=com.example.talkingcurrencyconverter"};

        for (int i = 0; i < pages.length; i++) {
            // Each click, in order, must start a VIEW intent for the matching page.
            links.get(i).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }
    }

    @Test
    public void firstBackAsksForARatingAndRatingOpensTheStore() {
        MainActivity activity = open();
        // The first back shows the rating dialog instead of closing the screen.
        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.voicelockscreenhd",
                shadowOf(app).getNextStartedActivity().getDataString());
        // Rating clears DISPLAY_RATEME_MESSAGE, opens the store page and closes the screen.
        assertFalse(prefs.getBoolean("DISPLAY_RATEME_MESSAGE", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedRatingIsNotAskedAgainAndLaterBackCloses() {
        MainActivity activity = open();
        pressBack(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("DISPLAY_RATEME_MESSAGE", true));
        assertTrue(activity.isFinishing());
        // Declining also clears the flag and closes, but starts no page.
        assertNull(shadowOf(app).getNextStartedActivity());

        activity = open();
        pressBack(activity);
        // The latest dialog is still the earlier one, so this back showed no new dialog and just
        // closed.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }
}
