/*
 * Drives the screen-dimming overlay, the warm filter, colour choice, the notification and the
 * home-screen widget, using the shared preferences they read. Tests set values through
 * UserPreferences, then click views or send broadcasts. A click only records a service start, and
 * Host.run builds the service from that record, so each service step is run by hand. Results are
 * read back from the overlay window's layout alpha and background colour, the queues of started
 * and stopped services, and view texts. Across the tests, a brightness b is shown as 100 × (1 − b)
 * percent.
 */
package eyes.careyou.vesel4ak;

import static eyes.careyou.vesel4ak.Host.app;
import static eyes.careyou.vesel4ak.Host.dimmerOn;
import static eyes.careyou.vesel4ak.Host.idle;
import static eyes.careyou.vesel4ak.Host.overlays;
import static eyes.careyou.vesel4ak.Host.run;
import static eyes.careyou.vesel4ak.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.suke.widget.SwitchButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ithot.android.view.SeekView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * The assertions on getBrightness after clicks and broadcasts rely on this instance reading
     * what the screens and services store.
     */
    private final UserPreferences prefs = new UserPreferences(app());

    /**
     * Reads the opacity given to the window through its WindowManager layout params, not the
     * view's own alpha.
     */
    private static float alpha(View overlay) {
        return ((WindowManager.LayoutParams) overlay.getLayoutParams()).alpha;
    }

    /**
     * Throws ClassCastException if the background is anything other than a plain ColorDrawable.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Checks the label against the string resource and the fill through the GradientDrawable's
     * default colour, so a different drawable type fails the cast.
     */
    private static void assertButton(Button button, int text, String colour) {
        assertEquals(button.getContext().getString(text), button.getText().toString());
        assertEquals(Color.parseColor(colour),
                ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
    }

    /**
     * Shared by both screens because each has a button_start that behaves the same. With
     * brightness 0.6 the overlay is expected to start at alpha 0.57, tinted with the stored
     * colour.
     */
    private void dimmer(Class<? extends Activity> screen) {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.setBrightness(0.6f);
        prefs.setColor(Color.BLUE);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Button button = activity.findViewById(R.id.button_start);
        button.performClick();
        run(WindowService.class);
        // overlays() keeps only TYPE_APPLICATION_OVERLAY windows, so this means exactly one
        // overlay window was added.
        assertEquals(1, overlays().size());
        assertEquals(0.57f, alpha(overlays().get(0)), 1e-4);
        assertEquals(Color.BLUE, colour(overlays().get(0)));
        // Starting the dimmer also queues NotificationService. Here it is only checked in the
        // queue, not run.
        assertEquals(NotificationService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertButton(button, R.string.off_button, "#E62A2A");

        // The second click stops the service instead of starting another, and the button returns
        // to the "on" label and green fill.
        button.performClick();
        assertEquals(WindowService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertButton(button, R.string.on_button, "#2AE676");
    }

    @Test
    public void dimmerFromCardScreen() {
        dimmer(CardActivity.class);
    }

    @Test
    public void dimmerFromMainScreen() {
        dimmer(MainActivity.class);
    }

    @Test
    public void withoutPermissionTheSettingsScreenOpensAndNothingStarts() {
        // Nothing here grants the overlay permission, and the test expects both buttons to behave
        // as if it is missing.
        Activity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        activity.findViewById(R.id.button_start).performClick();
        activity.findViewById(R.id.buttonFilter).performClick();
        // getNextStartedActivity gives the oldest recorded start, so this checks the intent from
        // the dimmer button's click.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Null means neither click queued any service, and the next line confirms neither flag was
        // set in preferences.
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(!prefs.isAlive() && !prefs.getFilterAlive());
    }

    @Test
    public void warmFilterOnAndOff() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView eye = activity.findViewById(R.id.buttonFilter);
        // getCreatedFromResId tells which drawable resource the image was made from, so the icon
        // swap can be checked without comparing pixels.
        assertEquals(R.drawable.eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        run(WarmService.class);
        // The warm overlay's colour is a fixed orange, not the colour stored in preferences.
        assertEquals(Color.parseColor("#DA8206"), colour(overlays().get(0)));
        assertEquals(R.drawable.white_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.back_for_eye_start, shadowOf(eye.getBackground()).getCreatedFromResId());
        eye.performClick();
        assertEquals(WarmService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.back_for_eye_stop, shadowOf(eye.getBackground()).getCreatedFromResId());
    }

    @Test
    public void brightnessStepReachesOverlayTextAndWidget() {
        // The widget exists before the dimmer starts, so the later "25" proves a brightness change
        // is pushed to widgets already placed.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(Widget.class, R.layout.main_widget);
        Activity activity = dimmerOn(MainActivity.class);
        SeekView seek = activity.findViewById(R.id.seekbar_brightness);
        // A touch at a quarter of the bar's width is expected to set brightness 0.75. That shows
        // as "Dimming 25%", alpha 0.75 and "25" on the widget.
        seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seek.getWidth() / 4f, 1, 0));
        // idle(0) runs the queued messages and broadcasts without moving the clock.
        idle(0);
        assertEquals(0.75f, prefs.getBrightness(), 1e-4);
        assertEquals("Dimming 25%", ((TextView) activity.findViewById(R.id.text_brightness)).getText().toString());
        assertEquals(0.75f, alpha(overlays().get(0)), 1e-4);
        View view = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
        assertEquals("25", ((TextView) view.findViewById(R.id.widget_text)).getText().toString());
    }

    /**
     * Accepts whatever colour the latest dialog has preselected, then reads it back through a
     * fresh UserPreferences, so the value comes from storage and not from the dialog.
     */
    private static int pickColour() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return new UserPreferences(app()).getColor();
    }

    @Test
    public void colourPickedRecoloursTheRunningOverlay() {
        Activity activity = dimmerOn(CardActivity.class);
        activity.findViewById(R.id.card_color).performClick();
        int picked = pickColour();
        // BLACK is the value the colour returns to when the main screen's colour switch is turned
        // off, so a real pick must differ from it.
        assertTrue(picked != Color.BLACK);
        assertEquals(picked, colour(overlays().get(0)));
    }

    @Test
    public void mainScreenPicksColourOnlyWithItsSwitchOn() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchButton colourSwitch = activity.findViewById(R.id.switchColor);
        activity.findViewById(R.id.viewColor).performClick();
        // No dialog yet, so a click on the swatch does nothing while the switch is off.
        assertNull(ShadowDialog.getLatestDialog());
        // The switch is driven by a real DOWN/UP touch pair, plus 1000 ms for its animation,
        // rather than performClick.
        tap(colourSwitch);
        activity.findViewById(R.id.viewColor).performClick();
        assertTrue(pickColour() != Color.BLACK);
        tap(colourSwitch);
        assertEquals(Color.BLACK, prefs.getColor());
    }

    @Test
    public void notificationButtonsDimBrightenAndClose() {
        Activity activity = dimmerOn(MainActivity.class);
        run(NotificationService.class);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(
                app().NOTIFICATION_SERVICE)).getNotification(23);
        // The ongoing flag keeps the notification from being swiped away while the overlay runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflates the notification's RemoteViews into real views, so their buttons can be clicked
        // like any view.
        View view = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals(app().getString(R.string.eyes_protection),
                ((TextView) view.findViewById(R.id.notification_text)).getText().toString());

        // Worked through from the starting 0.5: minus raises brightness to 0.55, giving alpha 0.55
        // and "Dimming 45%". Each plus then lowers it by 0.05, so two give 0.45.
        view.findViewById(R.id.notification_minus).performClick();
        idle(0);
        assertEquals(0.55f, prefs.getBrightness(), 1e-4);
        assertEquals(0.55f, alpha(overlays().get(0)), 1e-4);
        assertEquals("Dimming 45%", ((TextView) activity.findViewById(R.id.text_brightness)).getText().toString());
        view.findViewById(R.id.notification_plus).performClick();
        view.findViewById(R.id.notification_plus).performClick();
        idle(0);
        assertEquals(0.45f, prefs.getBrightness(), 1e-4);

        // Close goes through StopServices. Running it stops WindowService and resets the open
        // screen's button to "on".
        view.findViewById(R.id.notification_close).performClick();
        run(StopServices.class);
        assertEquals(WindowService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertButton(activity.findViewById(R.id.button_start), R.string.on_button, "#2AE676");
    }

    @Test
    public void widgetShowsPercentSendsButtonsAndRefreshesOnUpdate() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // createWidget runs the provider's update for the new id, and getViewFor returns the views
        // it laid out.
        View view = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(Widget.class, R.layout.main_widget));
        TextView text = view.findViewById(R.id.widget_text);
        assertEquals("50", text.getText().toString());
        prefs.setBrightness(0.3f);
        // An explicit update broadcast makes the provider re-read preferences: brightness 0.3 is
        // shown as "70".
        app().sendBroadcast(new Intent(app(), Widget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        idle(0);
        assertEquals("70", text.getText().toString());
        view.findViewById(R.id.widget_minus).performClick();
        view.findViewById(R.id.widget_plus).performClick();
        // Only the actions the widget buttons broadcast are checked, not their effect: minus then
        // plus are the last two broadcasts recorded.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("MinusBrightness", sent.get(sent.size() - 2).getAction());
        assertEquals("PlusBrightness", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void overlayAlphaStaysWithin0And097AndBrightnessWithin0And1() {
        // The service is built directly, so no screen, button or permission check is involved.
        prefs.setBrightness(0.02f);
        Robolectric.buildService(WindowService.class).create().startCommand(0, 1);
        View overlay = overlays().get(0);
        assertEquals(0f, alpha(overlay), 0);
        // Plus lowers brightness by 0.05, but from 0.02 it stops at 0 instead of going to −0.03,
        // and alpha stays 0.
        app().sendBroadcast(new Intent("PlusBrightness"));
        idle(0);
        assertEquals(0f, prefs.getBrightness(), 0);
        assertEquals(0f, alpha(overlay), 0);

        prefs.setBrightness(0.99f);
        // This broadcast makes the running service re-read brightness. 0.99 is expected to give
        // alpha 0.97, the upper bound.
        app().sendBroadcast(new Intent("ReceiveBrightness"));
        idle(0);
        assertEquals(0.97f, alpha(overlay), 0);
        // Minus from 0.99 stops at 1, while alpha stays capped at 0.97.
        app().sendBroadcast(new Intent("MinusBrightness"));
        idle(0);
        assertEquals(1f, prefs.getBrightness(), 0);
        assertEquals(0.97f, alpha(overlay), 0);
    }
}
