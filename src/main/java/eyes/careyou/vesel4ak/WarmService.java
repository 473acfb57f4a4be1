/*
 * Adds a full-screen, untouchable overlay of one fixed color at 10% window alpha when started, and
 * removes it in onDestroy. On Android O and later, onCreate creates a notification channel and
 * moves the service to the foreground with notification id 123. The work happens in onStartCommand
 * instead of onHandleIntent, so the overlay stays until the service is stopped, and START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package eyes.careyou.vesel4ak;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;

public class WarmService extends IntentService {
    UserPreferences userPreferences;
    FrameLayout frameLayout;
    WindowManager wm;
    WindowManager.LayoutParams params;
    public WarmService() {
        super("");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialization();
        return START_STICKY;
    }

    private void initialization() {
        wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        userPreferences = new UserPreferences(this);
        createView();
    }

    private void createView() {
        // Overlays need TYPE_APPLICATION_OVERLAY from API 26; earlier versions use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // square overlay, large enough to cover the screen in either orientation
        int height = this.getResources().getDisplayMetrics().heightPixels + 300;
        // On a display 1920 px high, both sides become 1920 + 300 = 2220 px.
        int width = height;
        frameLayout = new FrameLayout(getApplicationContext());
        // FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE pass touches and key input to whatever lies
        // underneath. FLAG_LAYOUT_NO_LIMITS lets the oversized view extend past the screen edges,
        // and PixelFormat.TRANSLUCENT allows the alpha blend.
        params = new WindowManager.LayoutParams(width, height, layoutType, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Anchored at the top-left corner, so the extra size spills past the right and bottom
        // edges.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        // Fixed at 0.10, unlike WindowService, which reads its alpha from preferences.
        params.alpha = 0.10f;
        frameLayout.setBackgroundColor(Color.parseColor("#DA8206"));
        frameLayout.setClickable(false);
        wm.addView(frameLayout, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view added in createView. wm and frameLayout are set only in onStartCommand.
        wm.removeView(frameLayout);
    }

    @Override
    public void onCreate() {
        super.onCreate();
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
            // A service started with startForegroundService must call startForeground soon after
            // it starts. Title and text are empty strings.
            startForeground(123,
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle("")
                            .setContentText("")
                            .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
