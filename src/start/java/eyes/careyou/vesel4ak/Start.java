/*
 * Resolves the activity the app declares for the MAIN/LAUNCHER intent and builds it with that same
 * intent. It then moves the main looper's clock forward so that work posted with a delay can run.
 * The activity started next is taken from the application's record of started activities and built
 * with the intent that started it. Finally, its window's view tree is walked depth-first to print
 * every visible, non-empty text.
 */
package eyes.careyou.vesel4ak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Android is the host and Robolectric stands in for it: this launches the app's launcher activity as
 * the launcher intent would, lets SplashScreen's 1.7 s pass, then prints the screen it opened and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own activities. If none matched,
        // resolveActivity would give null and the next line would throw a NullPointerException.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        // Making the intent explicit lets the built activity see exactly the intent a launch would
        // give it.
        launcher.setClassName(info.packageName, info.name);
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), launcher).setup();
        // With less than the splash's delay, nothing has been started yet, so
        // getNextStartedActivity returns null and reading its component fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        Intent opened = shadowOf(app).getNextStartedActivity();
        String name = opened.getComponent().getClassName();
        System.out.println(info.name + " opened " + name);
        Activity screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(name), opened).setup().get();
        // Runs whatever the second screen posted during setup, so the texts printed are the ones
        // it ends up showing.
        shadowOf(Looper.getMainLooper()).idle();
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning before the recursion skips INVISIBLE as well as GONE views, together with all
        // their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
