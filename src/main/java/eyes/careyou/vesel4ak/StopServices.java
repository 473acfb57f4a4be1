/*
 * Turns the overlay off when started, for example by its own alarm. If the stored alive flag is
 * set, it clears the flag, stops WindowService and broadcasts ActionCloseNotification. When the
 * stop switch is on and a stop time is stored, it then schedules itself again one day later, so
 * the stop repeats daily.
 */
package eyes.careyou.vesel4ak;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class StopServices extends IntentService {

    UserPreferences userPreferences;

    public StopServices() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d("TAG", "StopService");
            userPreferences = new UserPreferences(this);
            // The alive check keeps a repeated run from stopping services or broadcasting again
            // once the overlay is already off.
            if (userPreferences.isAlive()) {
                userPreferences.setAlive(false);
                stopService(new Intent(this, WindowService.class));
                Intent intentAction = new Intent("ActionCloseNotification");
                sendBroadcast(intentAction);
            }
            // A stored value of 0 means no stop alarm was saved, so nothing is rescheduled.
            if (userPreferences.getAvailableSwitchStop() && userPreferences.getStopAlarmMillis() > 0) {
                setAlarm();
            }
        } catch (Exception e) {
            Log.e("TAG", "StopServices", e);
        }

    }

    private void setAlarm() {
        Log.d("TAG", "SetAlarmStopServices");
        Intent intent = new Intent(this.getApplicationContext(), StopServices.class);
        // Request code 10 with the same explicit intent gives a matching PendingIntent each day,
        // so each new alarm replaces the earlier one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 10, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Adds exactly 24 hours to the previous trigger time, not to the current time, so a stored
        // 22:00 becomes 22:00 the next day. The new value is saved before scheduling so the next
        // run builds on it.
        long millis = userPreferences.getStopAlarmMillis() + TimeUnit.DAYS.toMillis(1);
        userPreferences.setStopAlarmMillis(millis);
        // setExactAndAllowWhileIdle exists from API 23 and lets the alarm fire during Doze; older
        // versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }
    }
}
