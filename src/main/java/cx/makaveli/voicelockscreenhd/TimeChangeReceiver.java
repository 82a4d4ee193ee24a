package cx.makaveli.voicelockscreenhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

/**
 * Rewrites the time and date on each time-tick broadcast it is registered for.
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    private final TimeAndDateSetter timeAndDateSetter;

    public TimeChangeReceiver(TextView tvTime, TextView tvDate) {
        timeAndDateSetter = new TimeAndDateSetter(tvTime, tvDate);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        timeAndDateSetter.setTimeAndDate();
    }
}
