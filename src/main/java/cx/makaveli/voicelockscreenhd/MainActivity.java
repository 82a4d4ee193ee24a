/*
 * Runs the settings screen for the voice lock screen, keeping every option in the private
 * "OPTIONS" shared preferences: it reads each value to fill the screen and writes it back when the
 * user changes it. Taps start or stop LockScreenService, and the shown on/off state comes from
 * scanning the running services, not from a stored flag. The voice password is captured through
 * the platform speech recognizer and arrives in onActivityResult. The three color pickers report
 * back through onColorSelected and are told apart by dialog ID. The first Back press can show a
 * one-time rating prompt.
 */
package cx.makaveli.voicelockscreenhd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.ColorInt;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements ColorPickerDialogListener {
	
	/**
	 * Fallback colors used when no color is saved yet, both for the swatches drawn at start and
	 * for the pickers' starting color.
	 */
	private final int DEFAULT_TIME_COLOR = Color.WHITE;
	private final int DEFAULT_DATE_COLOR = 0xff2ccd6d;
	private final int DEFAULT_POWER_COLOR = 0xffdc73ff;
	/**
	 * Dialog IDs passed to the color picker and returned in onColorSelected, so one callback can
	 * tell which setting was edited; they must stay distinct.
	 */
	private final int DIALOG_SET_TIME = 1;
	private final int DIALOG_SET_DATE = 2;
	private final int DIALOG_SET_POWER = 3;
	/**
	 * Request code matched in onActivityResult, so results from other started activities are
	 * ignored.
	 */
	private final int SPEECH_REQUEST_CODE = 1337;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Kept as fields because click handlers and callbacks that run after initialization update
	 * these views.
	 */
	private ImageView imgUnlockWithFingerSwipe, imgTimeColor, imgDateColor, imgPowerColor;
	private TextView tvVoicePassword, tvOnOffStatusText, tvOnOffStatusIndicator, tvTimeFontSizeIndicator, tvDateFontSizeIndicator, tvPowerFontSizeIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init ads
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
				
        // initializeComponents looks up views with findViewById, so it must run after the layout
        // is set, or every lookup returns null.
        setContentView(R.layout.activity_main);
        initializeComponents();
	}
	
	public void initializeComponents() {
		prefs = getSharedPreferences("OPTIONS", MODE_PRIVATE);
		// This one editor is shared by the listeners below and by the rate dialog.
		prefsEditor = getSharedPreferences("OPTIONS", MODE_PRIVATE).edit();
		
		TextView tvSetVoicePassword, tvUnlockScreenOnTouch, tvFacebook, tvFreeApps, tvTimeFontColor, tvTimeFontSize, tvDateFontColor, tvDateFontSize, tvPowerFontColor, tvPowerFontSize;
		
		tvSetVoicePassword = (TextView) findViewById(R.id.tv_set_voice_password);
		tvUnlockScreenOnTouch = (TextView) findViewById(R.id.tv_unlock_screen_with_touch);
		tvTimeFontColor = (TextView) findViewById(R.id.tv_time_font_color);
		tvTimeFontSize = (TextView) findViewById(R.id.tv_time_font_size);
		tvDateFontColor = (TextView) findViewById(R.id.tv_date_font_color);
		tvDateFontSize = (TextView) findViewById(R.id.tv_date_font_size);
		tvPowerFontColor = (TextView) findViewById(R.id.tv_power_font_color);
		tvPowerFontSize = (TextView) findViewById(R.id.tv_power_font_size);				
		tvFacebook = (TextView) findViewById(R.id.tv_facebook);
		tvFreeApps = (TextView) findViewById(R.id.tv_free_apps);
		tvVoicePassword = (TextView) findViewById(R.id.tv_voice_password);
		tvTimeFontSizeIndicator = (TextView) findViewById(R.id.tv_time_font_size_indicator);
		tvDateFontSizeIndicator = (TextView) findViewById(R.id.tv_date_font_size_indicator);
		tvPowerFontSizeIndicator = (TextView) findViewById(R.id.tv_power_font_size_indicator);
		tvOnOffStatusText = (TextView) findViewById(R.id.tv_on_off_status_text);
		tvOnOffStatusIndicator = (TextView) findViewById(R.id.tv_on_off_status_indicator);
		
		
		// set custom font
		Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/232mkm.ttf");
		tvSetVoicePassword.setTypeface(tfBold);
		tvVoicePassword.setTypeface(tfBold);
		tvUnlockScreenOnTouch.setTypeface(tfBold);
		tvTimeFontColor.setTypeface(tfBold);
		tvTimeFontSize.setTypeface(tfBold);
		tvTimeFontSizeIndicator.setTypeface(tfBold);
		tvDateFontColor.setTypeface(tfBold);
		tvDateFontSize.setTypeface(tfBold);	
		tvDateFontSizeIndicator.setTypeface(tfBold);
		tvPowerFontColor.setTypeface(tfBold);
		tvPowerFontSize.setTypeface(tfBold);
		tvPowerFontSizeIndicator.setTypeface(tfBold);
		tvOnOffStatusText.setTypeface(tfBold);
		tvOnOffStatusIndicator.setTypeface(tfBold);
		tvFacebook.setTypeface(tfBold);
		tvFreeApps.setTypeface(tfBold);
		      
		        
        // The labels follow the live service state, so they stay correct even if the service was
        // stopped outside this screen.
        if (isServiceRunning()) {
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.on));
            tvOnOffStatusText.setText(getResources().getString(R.string.tap_here_to_turn_off));
        } else {
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.off));
            tvOnOffStatusText.setText(getResources().getString(R.string.tap_here_to_turn_on));
        }
        
        // voice password
        String defaultVoicePassword = prefs.getString("VOICE_PASSWORD", "i love you");
        
        // Shown upper-case; the stored form stays as saved (lower-case once the user records one).
        tvVoicePassword.setText(defaultVoicePassword.toUpperCase(Locale.getDefault()));
        // Writes the value back, so on first launch the default phrase is saved and the key exists
        // for any later reader of the preferences.
        prefsEditor.putString("VOICE_PASSWORD", defaultVoicePassword);
        prefsEditor.commit();
        
        // unlock with finger swipe
        imgUnlockWithFingerSwipe = (ImageView) findViewById(R.id.img_default_touch_unlock_status);
        // Defaults to true, matching the default read in setUnlockWithFingerSwipe, so a fresh
        // install shows the box checked.
        boolean isOnSwipeUnlockEnabled = prefs.getBoolean("ON_FINGER_SWIPE_UNLOCK", true);
        
        if (isOnSwipeUnlockEnabled)
        	imgUnlockWithFingerSwipe.setImageResource(R.drawable.checkbox_checked);
        else
        	imgUnlockWithFingerSwipe.setImageResource(R.drawable.checkbox_unchecked);
        
        // colors
        imgTimeColor = (ImageView) findViewById(R.id.img_time_font_color);
        imgDateColor = (ImageView) findViewById(R.id.img_date_font_color);
        imgPowerColor = (ImageView) findViewById(R.id.img_power_font_color);
        
        // One variable is reused for all three saved colors; each swatch is a small square filled
        // with that color.
        int color = prefs.getInt("TIME_COLOR", DEFAULT_TIME_COLOR);
        imgTimeColor.setImageDrawable(createDrawableFromColor(color));
        color = prefs.getInt("DATE_COLOR", DEFAULT_DATE_COLOR);
        imgDateColor.setImageDrawable(createDrawableFromColor(color));
        color = prefs.getInt("POWER_COLOR", DEFAULT_POWER_COLOR);
        imgPowerColor.setImageDrawable(createDrawableFromColor(color));
        
        // time, date, power size
        SeekBar sbTimeSize, sbDateSize, sbPowerSize;
        sbTimeSize = (SeekBar) findViewById(R.id.sb_time_font_size);
        sbDateSize = (SeekBar) findViewById(R.id.sb_date_font_size);
        sbPowerSize = (SeekBar) findViewById(R.id.sb_power_font_size);
        
        int DEFAULT_TIME_SIZE = 85;
        int fontSize = prefs.getInt("TIME_SIZE", DEFAULT_TIME_SIZE);
        // Progress is set before the listeners below are attached, so this does not trigger a
        // write, and the indicator text is set by hand for the same reason.
        sbTimeSize.setProgress(fontSize);
        tvTimeFontSizeIndicator.setText(String.valueOf(fontSize));
        
        int DEFAULT_DATE_SIZE = 18;
        fontSize = prefs.getInt("DATE_SIZE", DEFAULT_DATE_SIZE);
        sbDateSize.setProgress(fontSize);
        tvDateFontSizeIndicator.setText(String.valueOf(fontSize));
        
        int DEFAULT_POWER_SIZE = 18;
        fontSize = prefs.getInt("POWER_SIZE", DEFAULT_POWER_SIZE);
        sbPowerSize.setProgress(fontSize);
        tvPowerFontSizeIndicator.setText(String.valueOf(fontSize));
        
        
        sbTimeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	// Holds the progress at touch down and then the last progress reported, so
        	// onStopTrackingTouch writes once per drag instead of on every step.
        	int sbProgress;
        	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves the last value seen during the drag; for example, dragging from 85 to 92
				// sets sbProgress to 85 on touch down, updates it to 92 step by step, and only 92
				// is written here.
				prefsEditor.putInt("TIME_SIZE", sbProgress);
				prefsEditor.commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { sbProgress = seekBar.getProgress(); }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sbProgress = progress;
				tvTimeFontSizeIndicator.setText(String.valueOf(sbProgress));
			}
		});
        
        // Same one-write-per-drag pattern as the time size, stored under DATE_SIZE.
        sbDateSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	int sbProgress;
        	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefsEditor.putInt("DATE_SIZE", sbProgress);
				prefsEditor.commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { sbProgress = seekBar.getProgress(); }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sbProgress = progress;
				tvDateFontSizeIndicator.setText(String.valueOf(sbProgress));
			}
		});
        
        // Same pattern again, stored under POWER_SIZE.
        sbPowerSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	int sbProgress;
        	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				prefsEditor.putInt("POWER_SIZE", sbProgress);
				prefsEditor.commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { sbProgress = seekBar.getProgress(); }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sbProgress = progress;
				tvPowerFontSizeIndicator.setText(String.valueOf(sbProgress));
			}
		});
	}
    
    /**
     * Decides on/off from the live service check, then updates the labels and records the chosen
     * state under LOCKSCREEN_SERVICE_STATUS; the fade animation and the ad run after either
     * branch.
     */
    public void turnOnOffLockScreen(View view) {
    	if (!isServiceRunning()) {
            Intent intent = new Intent(this, LockScreenService.class);
            startService(intent);
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.on));
            tvOnOffStatusText.setText(getResources().getString(R.string.tap_here_to_turn_off));
            
            prefsEditor.putBoolean("LOCKSCREEN_SERVICE_STATUS", true);
            prefsEditor.commit();
        } else {
        	Intent intent = new Intent(this, LockScreenService.class);
            stopService(intent);
            tvOnOffStatusIndicator.setText(getResources().getString(R.string.off));
	        tvOnOffStatusText.setText(getResources().getString(R.string.tap_here_to_turn_on));
	        
	        prefsEditor.putBoolean("LOCKSCREEN_SERVICE_STATUS", false);
	        prefsEditor.commit();
        }
    	
    	Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_animation);
    	view.startAnimation(animation);
    	StartAppAd.showAd(this);
    }
    
    public void setVoicePassword(View view) {
    	Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_animation);
    	view.startAnimation(animation);
    	
    	// Starting the speech intent with no activity to handle it would throw
    	// ActivityNotFoundException, so the handler is checked for first and a toast is shown
    	// instead.
    	if (isVoiceRecognitionSupported()) {
    		
    		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    		// Free-form model, so any spoken phrase is accepted; the result comes back to
    		// onActivityResult under SPEECH_REQUEST_CODE.
    		startActivityForResult(intent, SPEECH_REQUEST_CODE);
	        
    	} else {
    		Toast.makeText(this, "Your device does not support voice recognition.", Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed recognition leaves the saved password unchanged.
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            
            if (matches.size() > 0) {
            	// Takes the first candidate and stores it lower-case while showing it upper-case;
            	// for example, "Open Sesame" is saved as "open sesame" and shown as "OPEN SESAME".
            	String voicePhrase = matches.get(0);
	            tvVoicePassword.setText(voicePhrase.toUpperCase(Locale.getDefault()));
	            prefsEditor.putString("VOICE_PASSWORD", voicePhrase.toLowerCase(Locale.getDefault()));
	            prefsEditor.commit();
            }
        }
	}
    
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries, which in effect means no limit, and matches on
        // the service's full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LockScreenService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
    
    private boolean isVoiceRecognitionSupported() {
    	PackageManager pm = getPackageManager(); 
    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); 
    	List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0); 
    	// True when at least one installed activity can handle the speech recognition intent.
    	return activities.size() != 0;
    }
    
    public void setUnlockWithFingerSwipe(View view) {
    	// Reads the saved value and writes its opposite; the image is set to the new state, not
    	// the old one.
    	boolean isChecked = prefs.getBoolean("ON_FINGER_SWIPE_UNLOCK", true);
    	
    	if (isChecked)
    		imgUnlockWithFingerSwipe.setImageResource(R.drawable.checkbox_unchecked);
    	else
    		imgUnlockWithFingerSwipe.setImageResource(R.drawable.checkbox_checked);
    	
    	prefsEditor.putBoolean("ON_FINGER_SWIPE_UNLOCK", !isChecked);
    	prefsEditor.commit();
    }
    
    public void setTimeColor(View view) {
    	// The picker opens at the saved color, and its dialog ID routes the choice back to the
    	// time case in onColorSelected; the alpha slider lets the saved color be translucent.
    	ColorPickerDialog.newBuilder()
        .setAllowPresets(false)
        .setDialogId(DIALOG_SET_TIME)
         // select initial color
        .setColor(prefs.getInt("TIME_COLOR", DEFAULT_TIME_COLOR))
        // allow transparency in the color
        .setShowAlphaSlider(true)
        .show(this);
    }
    
    public void setDateColor(View view) {
    	// Same as setTimeColor, but for the date color and DIALOG_SET_DATE.
    	ColorPickerDialog.newBuilder()
        .setAllowPresets(false)
        .setDialogId(DIALOG_SET_DATE)
        // select initial color
        .setColor(prefs.getInt("DATE_COLOR", DEFAULT_DATE_COLOR))
        // allow transparency in the color
        .setShowAlphaSlider(true)
        .show(this);
    }
    
    public void setPowerColor(View view) {
    	// Same as setTimeColor, but for the power color and DIALOG_SET_POWER.
    	ColorPickerDialog.newBuilder()
        .setAllowPresets(false)
        .setDialogId(DIALOG_SET_POWER)
        // select initial color
        .setColor(prefs.getInt("POWER_COLOR", DEFAULT_POWER_COLOR))
        // allow transparency in the color
        .setShowAlphaSlider(true)
        .show(this);
    }
    
    public Drawable createDrawableFromColor(int color) {
    	// A 30 by 30 ARGB_8888 bitmap keeps the alpha channel, so a translucent color chosen with
    	// the alpha slider shows as translucent in the swatch.
    	Bitmap bmColor = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmColor);
        canvas.drawColor(color);
        return new BitmapDrawable(getResources(), bmColor);
    }
    
    /**
     * Opens the page in whatever app handles a browsable ACTION_VIEW for the link.
     */
    public void openFacebookPage(View view) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
    	intent.setData(Uri.parse("https://www.facebook.com/ExampleDeveloper"));
    	startActivity(intent);
    }
    
    /**
     * Opens a store page through a browsable ACTION_VIEW, as openFacebookPage does.
     */
    public void downloadFlashOnMail(View view) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
    	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.flashonmail"));
    	startActivity(intent);
    }
    
    public void downloadFlashOnCall(View view) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
    	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.flashoncall"));
    	startActivity(intent);
    }
    
    public void downloadTalkingCurrencyConverter(View view) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
    	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.talkingcurrencyconverter"));
    	startActivity(intent);
    }
    
    @Override
	public void onColorSelected(int dialogId, @ColorInt int color) {
		// Each case redraws its swatch and saves the color with a fresh editor and apply(), which
		// writes asynchronously, unlike the commit() calls elsewhere; an unknown ID changes
		// nothing.
		switch (dialogId) {
			case DIALOG_SET_TIME:
				imgTimeColor.setImageDrawable(createDrawableFromColor(color));
				prefs.edit().putInt("TIME_COLOR", color).apply();
				break;
		
			case DIALOG_SET_DATE:
				imgDateColor.setImageDrawable(createDrawableFromColor(color));
				prefs.edit().putInt("DATE_COLOR", color).apply();
				break;
			
			case DIALOG_SET_POWER:
				imgPowerColor.setImageDrawable(createDrawableFromColor(color));
				prefs.edit().putInt("POWER_COLOR", color).apply();
				break;
		}
	}
    
    @Override
	public void onDialogDismissed(int dialogId) {
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// For Back while DISPLAY_RATEME_MESSAGE is true (it is by default), the press is consumed
    	// and the dialog is shown. Both buttons clear the flag and finish the activity, so the
    	// prompt appears once and later Back presses go to the default handling.
    	boolean isHandled = true;
    	
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (prefs.getBoolean("DISPLAY_RATEME_MESSAGE", true)) {
        		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            	dialog.setTitle(R.string.rate_dialog_title);
            	dialog.setIcon(R.drawable.icon_star);
            	dialog.setMessage(R.string.rate_dialog_message);
            	
            	dialog.setPositiveButton(R.string.rate_dialog_button, new DialogInterface.OnClickListener() {   
            		public void onClick(DialogInterface dialog, int which) {   
            			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.voicelockscreenhd")));
            			prefsEditor.putBoolean("DISPLAY_RATEME_MESSAGE", false);
            			prefsEditor.commit();
            			finish();
            		}   
            	});
            	
            	dialog.setNegativeButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			// Closes the dialog before the flag is saved and the activity finishes.
            			dialog.cancel();
            			prefsEditor.putBoolean("DISPLAY_RATEME_MESSAGE", false);
            			prefsEditor.commit();
            			finish();
            		}
            	});
            	
            	dialog.show();
        	} else {
        		isHandled = super.onKeyDown(keyCode, event);
        	}
        } else {
        	// Keys other than Back keep their default behaviour.
        	isHandled = super.onKeyDown(keyCode, event);
        }
        
    	return isHandled;
    }
}
