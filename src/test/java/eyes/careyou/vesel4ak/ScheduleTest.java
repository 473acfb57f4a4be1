/*
 * Covers the daily start and stop times. A card or row click opens the time picker fragment, and
 * confirming it must leave exactly one RTC_WAKEUP alarm. That alarm's PendingIntent targets
 * SetStartTime for a start or StopServices for a stop. A time already past is expected about a day
 * ahead and a time later today within that day. Firing an alarm and running its service must start
 * or stop the overlay and re-arm one day later. A second click on the card, or a switch turned
 * off, must cancel it again.
 */
package eyes.careyou.vesel4ak;

import static eyes.careyou.vesel4ak.Host.app;
import static eyes.careyou.vesel4ak.Host.dimmerOn;
import static eyes.careyou.vesel4ak.Host.idle;
import static eyes.careyou.vesel4ak.Host.run;
import static eyes.careyou.vesel4ak.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private static TimePickerDialog picker(AppCompatActivity activity) {
        idle(0);
        // The picker is a fragment found by its tag. Null means no picker was opened.
        return (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
    }

    /** Presses the picker's own OK on the time it opened with: this minute, which is already past. */
    private static Timepoint ok(TimePickerDialog picker) {
        Timepoint time = picker.getSelectedTime();
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle(0);
        return time;
    }

    /**
     * Checks that exactly one alarm is pending and that it fires between in − 120 s and in from
     * now. Example: picking this minute at 10:15:40 arms 10:15:00 tomorrow, DAY − 40 s ahead. The
     * 120 s also covers the time the test itself takes.
     */
    private ScheduledAlarm onlyAlarm(Class<?> service, long in) {
        assertEquals(1, scheduled().size());
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(service.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("alarm " + ahead + " ms ahead", ahead <= in && ahead > in - 120_000);
        return alarm;
    }

    private void cardPicksThenCancels(CardActivity activity, int textId, int frameId, int title, Class<?> service) {
        TextView text = activity.findViewById(textId);
        // The clickable card is the text's grandparent, one level above the row that the main
        // screen's tests click.
        View card = (View) text.getParent().getParent();
        View frame = activity.findViewById(frameId);
        assertEquals(View.VISIBLE, frame.getVisibility());
        card.performClick();
        TimePickerDialog picker = picker(activity);
        assertEquals(activity.getString(title), picker.getTitle());
        Timepoint time = ok(picker);
        // The shown time is hour and minute joined by a colon with no zero padding, for example
        // "9:5".
        assertEquals(time.getHour() + ":" + time.getMinute(), text.getText().toString());
        assertEquals(View.GONE, frame.getVisibility());
        onlyAlarm(service, DAY);
        // On a card that already has a time, the click cancels the alarm instead of reopening the
        // picker.
        card.performClick();
        assertTrue(scheduled().isEmpty());
        assertEquals(View.VISIBLE, frame.getVisibility());
    }

    @Test
    public void cardScreenSchedulesAndCancelsStartAndStop() {
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        cardPicksThenCancels(activity, R.id.start_text, R.id.startFrameLayout, R.string.selectStart, SetStartTime.class);
        cardPicksThenCancels(activity, R.id.stop_text, R.id.stopFrameLayout, R.string.selectStop, StopServices.class);
    }

    @Test
    public void aTimeNotYetPastIsToday() {
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        ((View) activity.findViewById(R.id.stop_text).getParent().getParent()).performClick();
        TimePickerDialog picker = picker(activity);
        Timepoint now = picker.getSelectedTime();
        // Calls onTimeSet directly with a time two hours on. The modulo wraps 23 to 1, and that
        // time, though on the next day, is still two hours ahead.
        activity.onTimeSet(picker, (now.getHour() + 2) % 24, now.getMinute(), 0);
        onlyAlarm(StopServices.class, 2 * 3600_000);
    }

    @Test
    public void mainScreenSwitchesCancelAfterTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((View) activity.findViewById(R.id.start_text).getParent()).performClick();
        TimePickerDialog picker = picker(activity);
        assertEquals(activity.getString(R.string.selectStart), picker.getTitle());
        ok(picker);
        // Turning the switch on after a time is picked is what arms the alarm.
        tap(activity.findViewById(R.id.switchStart));
        onlyAlarm(SetStartTime.class, DAY);

        View stopRow = (View) activity.findViewById(R.id.stop_text).getParent();
        stopRow.performClick();
        // With its switch off, the stop row opens no picker.
        assertNull(picker(activity));
        tap(activity.findViewById(R.id.switchStop));
        stopRow.performClick();
        assertEquals(activity.getString(R.string.selectStop), picker(activity).getTitle());
        ok(picker(activity));
        assertEquals(2, scheduled().size());

        // Recreating the screen must not leave a second set of registered receivers behind.
        int receivers = shadowOf(app()).getRegisteredReceivers().size();
        activity = controller.recreate().get();
        assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());
        // The recreated screen must still cancel the alarm set before recreation, leaving only the
        // start alarm.
        tap(activity.findViewById(R.id.switchStop));
        onlyAlarm(SetStartTime.class, DAY);
        tap(activity.findViewById(R.id.switchStart));
        assertTrue(scheduled().isEmpty());
        UserPreferences preferences = new UserPreferences(activity);
        // Moves the stored start time three days into the past. Switching on again must still arm
        // it about one day ahead, never at the stale time.
        preferences.setStartAlarmMillis(preferences.getStartAlarmMillis() - 3 * DAY);
        tap(activity.findViewById(R.id.switchStart));
        onlyAlarm(SetStartTime.class, DAY);
    }

    @Test
    public void startAlarmStartsTheOverlayAndRearmsWhereTheScreenCancels() {
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        View card = (View) activity.findViewById(R.id.start_text).getParent().getParent();
        card.performClick();
        ok(picker(activity));
        ScheduledAlarm alarm = onlyAlarm(SetStartTime.class, DAY);
        // fireAlarm sends the alarm's PendingIntent, which queues the service start that run then
        // executes.
        shadowOf(alarms).fireAlarm(alarm);
        run(SetStartTime.class);
        // SetStartTime is expected to start WindowService and turn the open card screen's button
        // to "off".
        assertEquals(WindowService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.off_button),
                ((TextView) activity.findViewById(R.id.button_start)).getText().toString());
        // The re-armed alarm is exactly one day after the one that fired. That one was about a day
        // ahead, so the window widens to two days.
        assertEquals(alarm.triggerAtTime + DAY, onlyAlarm(SetStartTime.class, 2 * DAY).triggerAtTime);
        card.performClick();
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void stopAlarmStopsTheOverlayAndRearmsWhereTheSwitchCancels() {
        MainActivity activity = dimmerOn(MainActivity.class);
        // The switch goes on before any time is picked, so the alarm only appears once the picker
        // is confirmed.
        tap(activity.findViewById(R.id.switchStop));
        ((View) activity.findViewById(R.id.stop_text).getParent()).performClick();
        ok(picker(activity));
        ScheduledAlarm alarm = onlyAlarm(StopServices.class, DAY);
        shadowOf(alarms).fireAlarm(alarm);
        run(StopServices.class);
        assertEquals(WindowService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.on_button),
                ((TextView) activity.findViewById(R.id.button_start)).getText().toString());
        assertEquals(alarm.triggerAtTime + DAY, onlyAlarm(StopServices.class, 2 * DAY).triggerAtTime);
        tap(activity.findViewById(R.id.switchStop));
        assertTrue(scheduled().isEmpty());
        UserPreferences preferences = new UserPreferences(activity);
        // Same stale-time check as for the start switch: three days back must still give an alarm
        // about one day ahead.
        preferences.setStopAlarmMillis(preferences.getStopAlarmMillis() - 3 * DAY);
        tap(activity.findViewById(R.id.switchStop));
        onlyAlarm(StopServices.class, DAY);
    }
}
