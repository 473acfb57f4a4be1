/*
 * Runs when the daily start alarm fires. If the overlay is not marked alive, it marks it alive,
 * starts WindowService and broadcasts "StartReceiverButton" so an open MainActivity shows the
 * running state. It then arms the next day's alarm while the start switch is on and a start time
 * is stored.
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

public class SetStartTime extends IntentService {
    UserPreferences userPreferences;

    public SetStartTime() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            userPreferences = new UserPreferences(this);
            if(!userPreferences.isAlive()) {

                // The flag is set before the service is started, so anything that reads it
                // afterwards already sees the running state.
                userPreferences.setAlive(true);
                Intent serviceIntent = new Intent(this, WindowService.class);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
                Intent serviceButton = new Intent("StartReceiverButton");
                sendBroadcast(serviceButton);
                Log.d("TAG", "START");
            }
            if(userPreferences.getAvailableSwitchStart() && userPreferences.getStartAlarmMillis() > 0) {
                setAlarm();
            }
        } catch(Exception e){
            Log.e("TAG", "SetStartTime", e);
        }
    }

    private void setAlarm(){
        Intent serviceIntent = new Intent(getApplicationContext(), SetStartTime.class);
        // Request code 10 is the one both screens set and cancel with, so they reach this alarm too.
        PendingIntent serviceAlarm = PendingIntent.getService(getApplicationContext(), 10, serviceIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The next trigger is one day after the stored time, not after now: a stored Tuesday 21:00
        // becomes Wednesday 21:00. It is saved so that MainActivity's catch-up loop starts from
        // it.
        long ALARM_TIME = userPreferences.getStartAlarmMillis() + TimeUnit.DAYS.toMillis(1);
        userPreferences.setStartAlarmMillis(ALARM_TIME);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ALARM_TIME, serviceAlarm);
        } else{
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, ALARM_TIME, serviceAlarm);
        }
    }
}
