package eyes.careyou.vesel4ak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the tests ask of the host (Robolectric): idle loopers, run started services, list overlays. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the next started service of that class as Android would, its worker thread included. */
    static <T extends Service> T run(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        idle(0);
        return service;
    }

    /** Opens the screen with the overlay permission granted and taps its dimmer button on. */
    static <T extends Activity> T dimmerOn(Class<T> screen) {
        ShadowSettings.setCanDrawOverlays(true);
        T activity = Robolectric.buildActivity(screen).setup().get();
        activity.findViewById(R.id.button_start).performClick();
        run(WindowService.class);
        return activity;
    }

    /** A finger's tap on the middle of the view, then the time its animation takes. */
    static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        idle(1000);
    }

    static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Application.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) views.add(view);
        }
        return views;
    }
}
