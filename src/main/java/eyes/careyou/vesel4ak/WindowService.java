/*
 * Draws a full-screen, untouchable overlay whose alpha and color come from UserPreferences, and
 * keeps it in step through four broadcast receivers. onStartCommand adds the view, starts
 * NotificationService and registers the receivers, and onDestroy reverses each of these steps, so
 * it relies on onStartCommand having run. MinusBrightness and PlusBrightness move the stored value
 * by 0.05, update the overlay, then broadcast SeekBarReceiver and a widget update so other screens
 * redraw. StopServices stops this service when a scheduled stop fires.
 */
package eyes.careyou.vesel4ak;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

public class WindowService extends IntentService {

    UserPreferences userPreferences;
    /**
     * The receivers are kept in fields so onDestroy can unregister the same instances.
     */
    BroadcastReceiver receiverBrightness;
    BroadcastReceiver receiverMinus;
    BroadcastReceiver receiverPlus;
    BroadcastReceiver receiverColor;
    FrameLayout frameLayout;
    WindowManager wm;
    WindowManager.LayoutParams params;
    Intent seekBarReceiver;

    public WindowService() {
        super("WindowService");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialization();
        return START_STICKY;
    }

    /**
     * Order matters: userPreferences must be set before createView reads brightness and color, and
     * before any receiver can fire.
     */
    private void initialization() {
        wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        userPreferences = new UserPreferences(this);
        createView();
        createNotification();
        registrationReceiver();
    }

    private void createView() {
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Uses the same square sizing as WarmService, so a 1920 px high screen gets a 2220 × 2220
        // view.
        int height = getResources().getDisplayMetrics().heightPixels + 300;
        frameLayout = new FrameLayout(getApplicationContext());
        params = new WindowManager.LayoutParams(height, height, layoutType, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        // The starting alpha is the stored value minus 0.03, clamped at 0, so 0.5 gives 0.47 and
        // 0.02 gives 0. The receivers below use the stored value without this offset.
        if (userPreferences.getBrightness() - 0.03f < 0) {
            params.alpha = 0.0f;
        } else
            params.alpha = userPreferences.getBrightness() - 0.03f;
        frameLayout.setBackgroundColor(userPreferences.getColor());
        frameLayout.setClickable(false);
        wm.addView(frameLayout, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this runs in onCreate before any start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "CareEyesChannel";
            final String CHANNEL_NAME = "CareEyes";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            mNotificationManager.createNotificationChannel(channel);
            startForeground(123,
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle("")
                            .setContentText("")
                            .build());
        }
    }

    /**
     * On O and later, NotificationService is started with startForegroundService, so it must call
     * startForeground itself.
     */
    private void createNotification() {
        Intent serv = new Intent(this, NotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serv);
        else
            startService(serv);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each call here undoes a step of initialization. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        wm.removeView(frameLayout);
        stopService(new Intent(this, NotificationService.class));
        unregisterReceiver(receiverBrightness);
        unregisterReceiver(receiverMinus);
        unregisterReceiver(receiverPlus);
        unregisterReceiver(receiverColor);
    }

    private void registrationReceiver() {
        receiverBrightness = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Caps alpha at 0.97 so the overlay never becomes fully opaque; a stored 1.0 shows
                // as 0.97. The stored value itself is left unchanged.
                if (userPreferences.getBrightness() > 0.97f) {
                    params.alpha = 0.97f;
                } else {
                    params.alpha = userPreferences.getBrightness();
                }
                wm.updateViewLayout(frameLayout, params);
            }
        };
        receiverMinus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // MinusBrightness raises the stored value, which makes the overlay more opaque.
                // Any value of 0.97 or more shows at alpha 0.97, and a sum above 1 is saved back
                // as 1.0.
                userPreferences.setBrightness(userPreferences.getBrightness() + 0.05f);
                if (userPreferences.getBrightness() >= 0.97) {
                    params.alpha = 0.97f;
                    if (userPreferences.getBrightness() > 1) {
                        userPreferences.setBrightness(1.0f);
                    }
                } else
                    params.alpha = userPreferences.getBrightness();
                wm.updateViewLayout(frameLayout, params);
                // The broadcasts go out after the new value is applied, so SeekBarReceiver
                // listeners and the widget read the updated number.
                seekBarReceiver = new Intent("SeekBarReceiver");
                sendBroadcast(seekBarReceiver);
                Intent intentWidget = new Intent(getApplicationContext(), Widget.class);
                // The explicit Widget component makes sure the widget receives the broadcast.
                // Widget.onReceive redraws every stored id for any intent, so no widget ids extra
                // is needed.
                intentWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(intentWidget);
            }
        };
        receiverPlus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PlusBrightness lowers the stored value and clamps it at 0, so 0.03 − 0.05 =
                // −0.02 is saved as 0 and the overlay becomes fully transparent.
                userPreferences.setBrightness(userPreferences.getBrightness() - 0.05f);
                if (userPreferences.getBrightness() < 0) {
                    userPreferences.setBrightness(0.0f);
                    params.alpha = 0.0f;
                } else
                    params.alpha = userPreferences.getBrightness();
                // Sends the same two notices as the minus path, but here before the layout update.
                seekBarReceiver = new Intent("SeekBarReceiver");
                sendBroadcast(seekBarReceiver);
                wm.updateViewLayout(frameLayout, params);
                Intent intentWidget = new Intent(getApplicationContext(), Widget.class);
                intentWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(intentWidget);
            }
        };
        receiverColor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (frameLayout != null) {
                    // Repaints with the stored color, and updateViewLayout applies the current
                    // params again.
                    frameLayout.setBackgroundColor(userPreferences.getColor());
                    wm.updateViewLayout(frameLayout, params);
                }
            }
        };
        // Every receiver reads its value from preferences rather than from the intent, so a sender
        // must save the new brightness or color before it broadcasts the matching action.
        registerReceiver(receiverBrightness, new IntentFilter("ReceiveBrightness"));
        registerReceiver(receiverMinus, new IntentFilter("MinusBrightness"));
        registerReceiver(receiverPlus, new IntentFilter("PlusBrightness"));
        registerReceiver(receiverColor, new IntentFilter("ReceiveColor"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
