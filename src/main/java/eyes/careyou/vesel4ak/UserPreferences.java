/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key per setting,
 * and is used by activities, services and the widget alike. Each setter writes through the shared
 * editor and calls apply, so the in-memory value changes at once and the disk write happens in the
 * background. Getters cache nothing and read the preferences each time, so instances created
 * separately in different components see each other's writes. Keys that were never written return
 * the fixed defaults given in each getter.
 */
package eyes.careyou.vesel4ak;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Set;

public class UserPreferences {
    /**
     * One editor serves all setters, and each apply commits everything put into it so far.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private int color;
    private float brightness;
    private boolean isAlive;
    Context context;

    static final String PREFERENCES_ACTIVITY = "ActivityLifecycle";
    static final String PREFERENCES_NAME = "MainPrefs";
    static final String PREFERENCES_COLOR = "Color";
    static final String PREFERENCES_BRIGHTNESS = "Brightness";
    static final String PREFERENCES_ALIVE = "ServiceAlive";
    static final String PREFERENCES_START_TIME = "StartTime";
    static final String PREFERENCES_STOP_TIME = "StopTime";
    static final String PREFERENCES_CHECK_START = "CheckStart";
    static final String PREFERENCES_CHECK_STOP = "CheckStop";
    static final String PREFERENCES_CHECK_COLOR = "CheckColor";
    static final String PREFERENCES_ALARM_START = "AlarmStartMillis";
    static final String PREFERENCES_ALARM_STOP = "AlarmStopMillis";
    static final String PREFERENCES_IS_TIME_STOP = "IsTimeStop";
    static final String PREFERENCES_IS_TIME_START = "IsTimeStart";
    static final String PREFERENCES_WIDGET_ID = "WidgetID";
    static final String PREFERENCES_WIDGET_SET = "WidgetArraySet";
    static final String PREFERENCES_NOTIFICATIONS = "NotificationService";
    static final String PREFERENCES_BLUE_FILTER = "BlueFilter";
    static final String PREFERENCES_FIRST_ENTER = "FirstEnter";

     /**
      * MODE_PRIVATE limits the file to this app. Creating the editor once here saves each setter
      * from calling edit.
      */
     UserPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public int getColor() {
        // Returns black until a color is stored.
        return preferences.getInt(PREFERENCES_COLOR, Color.BLACK);
    }

    public void setColor(int color) {
        editor.putInt(PREFERENCES_COLOR, color);
        editor.apply();
    }
    public float getBrightness() {
        // Defaults to 0.5. WindowService uses this value as the overlay alpha, so a higher value
        // means a more opaque overlay, and the widget shows it as 100 minus the percentage, for
        // example 0.5 shows as 50.
        return preferences.getFloat(PREFERENCES_BRIGHTNESS, 0.5f);
    }

    void setBrightness(float brightness) {
        editor.putFloat(PREFERENCES_BRIGHTNESS, brightness);
        editor.apply();
    }
    boolean isAlive() {
        return preferences.getBoolean(PREFERENCES_ALIVE, false);
    }

    void setAlive(boolean alive) {
        editor.putBoolean(PREFERENCES_ALIVE, alive);
        editor.apply();
    }
    String getStartTime() {
        // An empty string means no start time was stored.
        return preferences.getString(PREFERENCES_START_TIME, "");
    }

    void setStartTime(int hour, int minute) {
        // Stored as hour and minute joined by a colon without zero padding, so hour 7 and minute 5
        // give "7:5". Readers must split on the colon rather than assume a fixed width.
        editor.putString(PREFERENCES_START_TIME, hour + ":" + minute);
        editor.apply();
    }

    String getStopTime() {
        return preferences.getString(PREFERENCES_STOP_TIME, "");
    }

    void setStopTime(int hour, int minute) {
        editor.putString(PREFERENCES_STOP_TIME, hour + ":" + minute);
        editor.apply();
    }

    void setAvailableSwitchStart(boolean checked) {
        editor.putBoolean(PREFERENCES_CHECK_START, checked);
        editor.apply();
    }

    boolean getAvailableSwitchStart() {
        return preferences.getBoolean(PREFERENCES_CHECK_START, false);
    }

    void setAvailableSwitchStop(boolean checked) {
        editor.putBoolean(PREFERENCES_CHECK_STOP, checked);
        editor.apply();
    }

    boolean getAvailableSwitchStop() {
        return preferences.getBoolean(PREFERENCES_CHECK_STOP, false);
    }

    void setAvailableSwitchColor(boolean checked){
        editor.putBoolean(PREFERENCES_CHECK_COLOR, checked);
        editor.apply();
    }
    boolean getAvailableSwitchColor(){
        return preferences.getBoolean(PREFERENCES_CHECK_COLOR, false);
    }
    void setStartAlarmMillis(long result) {
        editor.putLong(PREFERENCES_ALARM_START, result);
        editor.apply();
    }

    long getStartAlarmMillis() {
        // 0 stands for no stored alarm time.
        return preferences.getLong(PREFERENCES_ALARM_START, 0);
    }

    void setStopAlarmMillis(long result) {
        editor.putLong(PREFERENCES_ALARM_STOP, result);
        editor.apply();
    }

    long getStopAlarmMillis() {
        // StopServices treats only values above 0 as a stop alarm to reschedule.
        return preferences.getLong(PREFERENCES_ALARM_STOP, 0);
    }

    void setStopTimeIs(boolean stopTime) {
        editor.putBoolean(PREFERENCES_IS_TIME_STOP, stopTime);
        editor.apply();
    }

    boolean getStopTimeIs() {
        return preferences.getBoolean(PREFERENCES_IS_TIME_STOP, false);
    }

    void setStartTimeIs(boolean startTime) {
        editor.putBoolean(PREFERENCES_IS_TIME_START, startTime);
        editor.apply();

    }

    boolean getStartTimeIs() {
        return preferences.getBoolean(PREFERENCES_IS_TIME_START, false);
    }

    void setWidgetId(int widgetID) {
        editor.putInt(PREFERENCES_WIDGET_ID, widgetID);
        editor.apply();
    }

    int getWidgetId() {
        // Returns 0 when no id is stored.
        return preferences.getInt(PREFERENCES_WIDGET_ID, 0);
    }

    void setWidgetSet(Set<String> widgetSet) {
        // Widget passes a newly built TreeSet here each time instead of changing the set returned
        // by getWidgetSet.
        editor.putStringSet(PREFERENCES_WIDGET_SET, widgetSet);
        editor.apply();
    }

    Set<String> getWidgetSet() {
        // Returns null when no set was ever saved, so callers must check before using it.
        return preferences.getStringSet(PREFERENCES_WIDGET_SET, null);
    }

    void setFilterAlive(boolean isFilterOn) {
        editor.putBoolean(PREFERENCES_BLUE_FILTER, isFilterOn);
        editor.apply();
    }

    boolean getFilterAlive() {
        return preferences.getBoolean(PREFERENCES_BLUE_FILTER, false);
    }
    void setFirstEnter () {
        // Only ever stores false, and nothing in this class sets the flag back to true.
        editor.putBoolean(PREFERENCES_FIRST_ENTER, false);
        editor.apply();
    }
    boolean isFirstEnter() {
        // Defaults to true, so a fresh install counts as the first entry.
        return preferences.getBoolean(PREFERENCES_FIRST_ENTER, true);
    }
}
