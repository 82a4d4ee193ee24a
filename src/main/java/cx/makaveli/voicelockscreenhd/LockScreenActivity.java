/*
 * Shows a full-screen lock view over a looping background video, with the time, date and battery
 * text, and closes it when a spoken phrase matches the stored password or, if enabled, on a swipe.
 * onCreate inflates the layout, and initializeComponents styles the views from the OPTIONS
 * preferences. onCreate then registers TimeChangeReceiver and PowerChangeReceiver, which are
 * handed the text views to update. unlockScreenWithVoice launches the speech recognizer, and
 * onActivityResult checks its candidates against VOICE_PASSWORD. Each unlock path ends in
 * closeLockScreen, which stops the video, writes LOCK_SCREEN_VISIBLE as false and finishes;
 * onDestroy unregisters both receivers and writes the flag again.
 */
package cx.makaveli.voicelockscreenhd;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LockScreenActivity extends Activity {
    /**
     * Reassigned in several methods, always to the same OPTIONS file, so each read sees the latest
     * stored values.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private TextView tvTime, tvDate, tvPower;
    private TimeChangeReceiver timeChangeReceiver;
    private PowerChangeReceiver powerChangeReceiver;
    private VideoView videoSurface;
    /**
     * Set right after each registerReceiver call, so onDestroy unregisters only the receivers that
     * were registered.
     */
    private boolean isTimeReceiverRegistered;
    private boolean isPowerReceiverRegistered;
    /**
     * Marks the recognizer's result in onActivityResult; results that arrive with any other code
     * are ignored.
     */
    private final int SPEECH_REQUEST_CODE = 1337;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* set activity layout */
        setContentView(R.layout.activity_lock_screen);
        
        /* initialize components */
        initializeComponents();
        
        /* Date and time changer */
        IntentFilter timeIntentFilter = new IntentFilter();
        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at runtime,
        // like this one.
        timeIntentFilter.addAction(Intent.ACTION_TIME_TICK);

        // The receivers hold the text views, so initializeComponents must have run first, or they
        // would be given null views.
        timeChangeReceiver = new TimeChangeReceiver(tvTime, tvDate);
        registerReceiver(timeChangeReceiver, timeIntentFilter);
        isTimeReceiverRegistered = true;
        
        /* Show date and time */
        TimeAndDateSetter tds = new TimeAndDateSetter(tvTime, tvDate);
        // Ticks arrive only at minute boundaries, so the time and date are filled in here at once
        // rather than after up to a minute of blank text.
        tds.setTimeAndDate();
        
        /* Power status changer */
        IntentFilter powerIntentFilter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state
        // straight away and fills tvPower without a separate call.
        powerIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        powerChangeReceiver = new PowerChangeReceiver(tvPower);
        registerReceiver(powerChangeReceiver, powerIntentFilter);
        isPowerReceiverRegistered = true;
    }
    
    /**
     * Needs the layout from setContentView, because every findViewById here would otherwise return
     * null.
     */
    public void initializeComponents() {
        /* get TextView objects */
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvPower = (TextView) findViewById(R.id.tv_power);

        /* Preferences */
        prefs = getSharedPreferences("OPTIONS", MODE_PRIVATE);
        // Kept for setLockScreenHidden, which writes through it.
        prefsEditor = getSharedPreferences("OPTIONS", MODE_PRIVATE).edit();
        
        /* set custom fonts */
        Typeface tfNormal = Typeface.createFromAsset(getAssets(), "fonts/232mkul.ttf");
        Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/232mkm.ttf");
        
        /* Time view */
        int DEFAULT_TIME_COLOR = Color.WHITE;
        // setTextSize treats the number as sp, so the default renders the time at 85sp and a
        // stored TIME_SIZE of 60 renders it at 60sp.
        int DEFAULT_TIME_SIZE = 85;
        int fontColor = prefs.getInt("TIME_COLOR", DEFAULT_TIME_COLOR);
        int fontSize = prefs.getInt("TIME_SIZE", DEFAULT_TIME_SIZE);
        
        tvTime.setTypeface(tfNormal);
        tvTime.setTextColor(fontColor);
        tvTime.setTextSize(fontSize);
        
        /* Date view */
        int DEFAULT_DATE_COLOR = 0xff2ccd6d;
        int DEFAULT_DATE_SIZE = 18;
        fontColor = prefs.getInt("DATE_COLOR", DEFAULT_DATE_COLOR);
        fontSize = prefs.getInt("DATE_SIZE", DEFAULT_DATE_SIZE);
        
        tvDate.setTypeface(tfBold);
        tvDate.setTextColor(fontColor);
        tvDate.setTextSize(fontSize);
        
        /* Power view */
        int DEFAULT_POWER_COLOR = 0xffdc73ff;
        int DEFAULT_POWER_SIZE = 18;
        fontColor = prefs.getInt("POWER_COLOR", DEFAULT_POWER_COLOR);
        fontSize = prefs.getInt("POWER_SIZE", DEFAULT_POWER_SIZE);
        
        tvPower.setTypeface(tfBold);
        tvPower.setTextColor(fontColor);
        tvPower.setTextSize(fontSize);
        
        /* set and get video surface object */
        videoSurface = (VideoView) findViewById(R.id.video_surface);
        
        /* set video controller */
        MediaController mediaController = new MediaController(this);
        // Hidden so that touches on the video never bring up playback controls, and the swipe
        // listener below handles them instead.
        mediaController.setVisibility(View.GONE); // hide controller
        videoSurface.setMediaController(mediaController);
        
        /* set video URI */
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.background);
        videoSurface.setVideoURI(videoUri);
        
        /* make video loopable */
        videoSurface.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping can be set only once VideoView has created and prepared its MediaPlayer,
                // which is why it is done in this callback.
                mp.setLooping(true);
            }
        });
        
        /* unlock on swipe listener */
        videoSurface.setOnTouchListener(new OnSwipeTouchListener(LockScreenActivity.this) {
            @Override
            public void onSwipeTop() {
                unlockOnFingerSwipe();
            }

            @Override
            public void onSwipeRight() {
                unlockOnFingerSwipe();
            }

            @Override
            public void onSwipeLeft() {
                unlockOnFingerSwipe();
            }

            @Override
            public void onSwipeBottom() {
                unlockOnFingerSwipe();
            }

        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled recognition or a different request code falls through and leaves the lock
        // screen open.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            /* get voice password */
            prefs = getSharedPreferences("OPTIONS", MODE_PRIVATE);
            // Without a stored password the phrase defaults to "i love you". Each spoken candidate
            // is lowercased and compared exactly, so a spoken "I Love You" becomes "i love you"
            // and matches.
            String voicePassword = prefs.getString("VOICE_PASSWORD", "i love you");
            
            /* get spoken words */
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            
            if (matches.size() > 0) {
                boolean isAccessSuccess = false;
                
                // The recognizer returns several candidates. Any one that matches unlocks, and the
                // break stops the loop at the first match.
                for (int i = 0; i < matches.size(); i++) {
                    String voicePhrase = matches.get(i).toLowerCase(Locale.getDefault());
                    
                    if (voicePhrase.equals(voicePassword)) {
                        closeLockScreen();
                        isAccessSuccess = true;
                        break;
                    }
                }
                
                /* if access is not successful show the access denied message */
                if (!isAccessSuccess) {
                    // Only the top candidate, at index 0, is shown in the denial message.
                    String voicePhrase = matches.get(0).toLowerCase(Locale.getDefault());
                    Toast.makeText(LockScreenActivity.this, "Wrong voice password '" + voicePhrase + "'.", Toast.LENGTH_LONG).show();
                    playSound(R.raw.access_denied_voice);
                }
            }
        }
    }
    
    /**
     * A new player is created on every call, played on the music stream and released when it
     * completes.
     */
    public void playSound(int soundResource) {
        MediaPlayer mPlayer = MediaPlayer.create(this, soundResource);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mPlayer.start();
    }
    
    public void setLockScreenHidden() {
        prefsEditor.putBoolean("LOCK_SCREEN_VISIBLE", false);
        // commit writes synchronously, so the hidden flag is stored before closeLockScreen calls
        // finish.
        prefsEditor.commit();
    }
    
    private boolean isVoiceRecognitionSupported() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        // An empty list means no installed activity handles the speech intent, and starting it
        // anyway would throw ActivityNotFoundException.
        if (activities.size() == 0) {
            // speech recognition not supported
            return false;
        }
        
        // speech recognition supported
        return true;
    }
    
    public void unlockScreenWithVoice(View view) {
        final Animation animation = AnimationUtils.loadAnimation(LockScreenActivity.this, R.anim.fade_in_animation);
        // The fade-in plays on the tapped view as feedback, whether or not recognition turns out
        // to be available.
        view.startAnimation(animation);
        
        if (isVoiceRecognitionSupported()) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model does not restrict recognition to short search-style queries.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } else {
            Toast.makeText(this, "Your device does not support voice recognition.", Toast.LENGTH_LONG).show();
        }
    }
    
    private void unlockOnFingerSwipe() {
        prefs = getSharedPreferences("OPTIONS", MODE_PRIVATE);
        // This defaults to true, so swipe unlock works until the preference is stored as false.
        boolean isOnSwipeUnlockEnabled = prefs.getBoolean("ON_FINGER_SWIPE_UNLOCK", true);
        
        if (isOnSwipeUnlockEnabled) {
            closeLockScreen();
        }
    }
    
    public void closeLockScreen() {
        // Playback stops before finish so that the video does not keep running while the activity
        // closes.
        videoSurface.stopPlayback(); // dispose the video surface
        setLockScreenHidden(); // set as lock screen closed
        finish(); // close lock screen activity
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        /* resume video surface */
        videoSurface.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (isTimeReceiverRegistered) {
            unregisterReceiver(timeChangeReceiver);
        }

        if (isPowerReceiverRegistered) {
            unregisterReceiver(powerChangeReceiver);
        }
        
        // The hidden flag is written here as well, so it ends up false even when the activity is
        // destroyed without going through closeLockScreen.
        setLockScreenHidden();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // don't do anything when back button is pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is not passed to the superclass, where Activity handles it, so the lock
            // screen stays open.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}
