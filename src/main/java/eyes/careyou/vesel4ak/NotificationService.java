/*
 * Posts an ongoing notification with a custom layout: its close button starts StopServices, and
 * its minus and plus buttons broadcast "MinusBrightness" and "PlusBrightness". onCreate posts it
 * under id 23 and, on Android O and later, also puts the service in the foreground with a separate
 * blank notification (id 123) on its own channel. onStartCommand reposts id 23 only while
 * UserPreferences reports the overlay alive, and onDestroy removes id 23.
 */
package eyes.careyou.vesel4ak;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationService extends IntentService {
    PendingIntent piStopService, piMinus, piPlus;
    RemoteViews views;
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;
    String channel;
    UserPreferences userPreferences;

    public NotificationService(){
        super("");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        userPreferences = new UserPreferences(this);
        if(userPreferences.isAlive()) {
            createNotification();
        }
        return START_STICKY;
    }

    private void createNotification(){
        // Before Android O, NotificationCompat ignores the channel id, so the fixed string only
        // fills the parameter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        } else{
            channel = "EveningCareEyes";
        }
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct, and the two broadcast
        // ones also differ by action.
        piStopService = PendingIntent.getService(this, 0,
                new Intent(this, StopServices.class), 0);
        piMinus = PendingIntent.getBroadcast(this,
                1, new Intent("MinusBrightness"), 0);
        piPlus = PendingIntent.getBroadcast(this,
                2, new Intent("PlusBrightness"), 0);
        views = new RemoteViews(getPackageName(), R.layout.notification_layout);
        views.setTextViewText(R.id.notification_text, getString(R.string.eyes_protection));
        views.setOnClickPendingIntent(R.id.notification_close, piStopService);
        views.setOnClickPendingIntent(R.id.notification_minus, piMinus);
        views.setOnClickPendingIntent(R.id.notification_plus, piPlus);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channel)
                .setCustomContentView(views)
                .setSmallIcon(R.drawable.night)
                .setOngoing(true);
        // Notifying again with id 23 replaces the earlier notification, so repeated start commands
        // update it instead of stacking copies.
        notificationManager.notify(23, notificationBuilder.build());
    }

    private String createNotificationChannel(){
        String channelId = "EveningEyes";
        String channelName = "Evening Care Eyes";
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        // If the manager is missing, the service stops itself, but the id is still returned and
        // used by the builder.
        if(manager != null){
            manager.createNotificationChannel(notificationChannel);
        } else{
            stopSelf();
        }
        return channelId;
    }



    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // notificationManager is set by createNotification, which onCreate always calls, so it is
        // present here.
        notificationManager.cancel(23);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotification();

        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon after, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int NOTIFICATION_ID = 123;
            String NOTIFICATION_CHANNEL_ID = "CareEyesChannel";
            String channelName = "CareEyes";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = builder.setContentTitle("").setContentText("").build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
