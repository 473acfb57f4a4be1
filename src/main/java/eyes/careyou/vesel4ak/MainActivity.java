/*
 * Main screen that turns the overlay service (WindowService) and the warm filter service
 * (WarmService) on and off, and sets the overlay brightness, its color and daily start and stop
 * times. Every choice is written through UserPreferences, the state shared with the services, the
 * widget and SetStartTime, and is announced to them with broadcasts such as "ReceiveBrightness"
 * and "ReceiveColor". The time pickers call back into onTimeSet, which stores the next trigger in
 * milliseconds and, while the matching switch is on, arms it through setAlarm. The switches later
 * re-arm or cancel those alarms.
 */
package eyes.careyou.vesel4ak;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.suke.widget.SwitchButton;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.ithot.android.view.SeekView;
import org.ithot.android.view.listener.SVCallback;

import rb.popview.PopField;

public class MainActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener{

    Button button;
    ImageView buttonFilter;
    /**
     * Holds the result of the last overlay-permission check made by StartService; nothing else
     * reads it.
     */
    boolean allowPermission = false;
    /**
     * The same Intent objects are used for starting and stopping, so stopService reaches the
     * service that was started.
     */
    Intent intent, filterIntent;
    /**
     * serviceI and alarmTime are the only inputs setAlarm reads, so every caller sets both of them
     * first.
     */
    Intent serviceI;
    /**
     * gradientDrawable is the start button's background, recolored green (#2AE676) for the stopped
     * state and red (#E62A2A) for the running state; gradientDrawableTime is the color swatch.
     */
    GradientDrawable gradientDrawable, gradientDrawableTime;
    SeekView seekBar;
    TextView brightness_text, startText, stopText;
    AlarmManager alarmManager;
    UserPreferences userPreferences;
    long alarmTime;
    SwitchButton switchStart, switchStop, switchColor;
    View viewColor;
    BroadcastReceiver receiverClose, receiverStart, receiverSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(Color.WHITE);
        initialization();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverClose);
        unregisterReceiver(receiverStart);
        unregisterReceiver(receiverSeekBar);
    }

    /**
     * UserPreferences is created before the helpers that read it. alarmManager is fetched here
     * because the switch-off paths cancel through this field without fetching it again. The
     * receivers are registered last, once every view they touch exists.
     */
    private void initialization(){
        seekBar = findViewById(R.id.seekbar_brightness);
        brightness_text = findViewById(R.id.text_brightness);
        startText = findViewById(R.id.start_text);
        stopText = findViewById(R.id.stop_text);
        button = findViewById(R.id.button_start);
        viewColor = findViewById(R.id.viewColor);
        userPreferences = new UserPreferences(this);
        intent = new Intent(this, WindowService.class);
        buttonFilter = findViewById(R.id.buttonFilter);
        filterIntent = new Intent(this, WarmService.class);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(70);
        gradientDrawableTime = new GradientDrawable();
        gradientDrawableTime.setCornerRadius(25);
        initSwitchButtons();
        checkAlive();
        setDataPreferences();
        setSeekBarListener();

        registerReceivers();
    }

    /**
     * These receivers keep the button in step with changes made outside this screen.
     * "ActionCloseNotification" shows the stopped state. "StartReceiverButton", sent by
     * SetStartTime, shows the running state. onDestroy unregisters all three.
     */
    private void registerReceivers(){
        registerReceiver(receiverClose = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gradientDrawable.setColor(Color.parseColor("#2AE676"));
                button.setText(R.string.on_button);
                button.setBackground(gradientDrawable);
            }
        }, new IntentFilter("ActionCloseNotification"));

        registerReceiver(receiverStart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gradientDrawable.setColor(Color.parseColor("#E62A2A"));
                button.setText(R.string.off_button);
                button.setBackground(gradientDrawable);
            }
        }, new IntentFilter("StartReceiverButton"));

        registerReceiver(receiverSeekBar = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The stored brightness is a fraction, and 1 minus it is the shown percentage: a
                // stored 0.25 puts the seek bar at 75 and the label at "75%".
                seekBar.init((int)((1 - userPreferences.getBrightness()) * 100));
                brightness_text.setText(String.format("%s %s%%", getString(R.string.brightness_text), String.valueOf((int)(100 - userPreferences.getBrightness() * 100))));
            }
        }, new IntentFilter("SeekBarReceiver"));
    }

    private void setDataPreferences(){
        startText.setText(userPreferences.getStartTime());
        stopText.setText(userPreferences.getStopTime());
        // Same percentage formula as the receiver above: a stored 0.4 shows as "60%".
        brightness_text.setText(String.format("%s %s%%", getString(R.string.brightness_text), String.valueOf((int)(100 - userPreferences.getBrightness() * 100))));
        seekBar.init((int)(100 - userPreferences.getBrightness() * 100));
        gradientDrawableTime.setColor(userPreferences.getColor());
        viewColor.setBackground(gradientDrawableTime);
    }

    /**
     * States are restored with setChecked before any listener is attached, so restoring them does
     * not re-arm or cancel alarms.
     */
    private void initSwitchButtons(){
        switchStart = findViewById(R.id.switchStart);
        switchStop = findViewById(R.id.switchStop);
        switchColor = findViewById(R.id.switchColor);

        switchStart.setChecked(userPreferences.getAvailableSwitchStart());
        switchStop.setChecked(userPreferences.getAvailableSwitchStop());
        switchColor.setChecked(userPreferences.getAvailableSwitchColor());

        switchStart.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                userPreferences.setAvailableSwitchStart(isChecked);
                // Switching start off cancels the pending start alarm; the stored time itself is
                // kept.
                if (!isChecked) {
                    try{
                        Intent svc = new Intent(getApplicationContext(), SetStartTime.class);
                        // Request code 10 and the SetStartTime component must match setAlarm for
                        // the cancel to hit the same PendingIntent.
                        PendingIntent serviceAlarm = PendingIntent.getService(getApplicationContext(), 10, svc, 0);
                        alarmManager.cancel(serviceAlarm);
                    }catch (Exception ignore){

                    }

                } else if(userPreferences.getStartTimeIs()) {
                    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    serviceI = new Intent(getApplicationContext(), SetStartTime.class);
                    alarmTime = userPreferences.getStartAlarmMillis();
                    if(alarmTime > 0) {
                        // A stored time that has passed moves on to its next day.
                        while(alarmTime < System.currentTimeMillis()) alarmTime += TimeUnit.DAYS.toMillis(1);
                        // The moved time is saved so that SetStartTime's next one-day step starts
                        // from it.
                        userPreferences.setStartAlarmMillis(alarmTime);
                        setAlarm();
                    }
                }
            }
        });

        switchStop.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                userPreferences.setAvailableSwitchStop(isChecked);
                if (isChecked) {
                    if(userPreferences.getStopTimeIs()) {
                        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        serviceI = new Intent(getApplicationContext(), StopServices.class);
                        alarmTime = userPreferences.getStopAlarmMillis();
                        // Unlike the start path, there is no check here that the stored stop time
                        // is positive. A stored time that has passed moves on to its next day.
                        while(alarmTime < System.currentTimeMillis()) alarmTime += TimeUnit.DAYS.toMillis(1);
                        userPreferences.setStopAlarmMillis(alarmTime);
                        setAlarm();
                    }
                } else{
                    try{
                        Intent svc = new Intent(getApplicationContext(), StopServices.class);
                        // Request code 10 with the StopServices component matches what setAlarm
                        // built for the stop alarm.
                        PendingIntent serviceAlarm = PendingIntent.getService(getApplicationContext(), 10, svc, 0);
                        alarmManager.cancel(serviceAlarm);
                    }catch (Exception ignore){

                    }
                }
            }
        });

        switchColor.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                userPreferences.setAvailableSwitchColor(isChecked);
                // Turning color off resets the color to black and broadcasts it. Turning color on
                // changes nothing until a color is picked.
                if(!isChecked){
                    userPreferences.setColor(Color.BLACK);
                    gradientDrawableTime.setColor(Color.BLACK);
                    viewColor.setBackground(gradientDrawableTime);
                    Intent color = new Intent("ReceiveColor");
                    sendBroadcast(color);
                }
            }
        });
    }

    /**
     * Starts or stops the overlay according to the stored alive flag, not by asking the service.
     * The flag is flipped right after the call so that SetStartTime and later screens see the new
     * state. If the overlay permission is missing, nothing is toggled.
     */
    public void StartService(View view) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowPermission = checkPermisson();
        } else {
            allowPermission = true;
        }

        if (allowPermission) {
            PopField popField = PopField.attach2Window(this);
            if (!userPreferences.isAlive()) {
                // On Android O and later a background start must go through
                // startForegroundService.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                gradientDrawable.setColor(Color.parseColor("#E62A2A"));
                button.setText(R.string.off_button);
                button.setBackground(gradientDrawable);
                userPreferences.setAlive(true);
                popField.popView(button);
                // After the pop effect, the button is animated back to full scale and opacity.
                button.animate().scaleX(1f).scaleY(1f).alpha(1f).start();
            } else {
                stopService(intent);
                gradientDrawable.setColor(Color.parseColor("#2AE676"));
                button.setText(R.string.on_button);
                button.setBackground(gradientDrawable);
                userPreferences.setAlive(false);
                popField.popView(button);
                button.animate().scaleX(1f).scaleY(1f).alpha(1f).start();
            }
        }
    }

    /**
     * Does nothing while the color switch is off. A picked color is stored, shown in the swatch
     * and broadcast as "ReceiveColor" for the overlay.
     */
    public void selectColor(View v){
        if(!switchColor.isChecked()) return;

        new ColorPickerDialog.Builder(this)
                .setTitle(getString(R.string.title_color))
                .setPreferenceName("Care Eyes")
                .setPositiveButton(getString(R.string.set_color), new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                        userPreferences.setColor(envelope.getColor());
                        gradientDrawableTime.setColor(envelope.getColor());
                        viewColor.setBackground(gradientDrawableTime);
                        Intent color = new Intent("ReceiveColor");
                        sendBroadcast(color);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_color),
                        (dialogInterface, i) -> dialogInterface.dismiss())
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(3)
                .show();
    }

    /**
     * The dialog opens at the current time in 24-hour mode. Its title is how onTimeSet tells a
     * start pick from a stop pick, so it must stay equal to R.string.selectStart.
     */
    public void selectStartTime(View view){
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog time = TimePickerDialog.newInstance(this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        time.setAccentColor(Color.BLACK);
        time.setOkColor(Color.BLACK);
        time.setCancelColor(Color.BLACK);
        time.setTitle(getString(R.string.selectStart));
        time.show(getSupportFragmentManager(), "Datepickerdialog");
    }

    public void selectStopTime(View view){
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog time = TimePickerDialog.newInstance(this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        time.setAccentColor(Color.BLACK);
        time.setOkColor(Color.BLACK);
        time.setCancelColor(Color.BLACK);
        time.setTitle(getString(R.string.selectStop));
        // The stop picker opens only while the stop switch is on, whereas the start picker always
        // opens.
        if(switchStop.isChecked()) {
            time.show(getSupportFragmentManager(), "Datepickerdialog");
        }
    }

    /**
     * Settings.canDrawOverlays needs API 23, which both callers check for. When the permission is
     * missing, it opens the system overlay settings (request code 2) and returns false, so the tap
     * that asked has no further effect and the user taps again after granting.
     */
    private boolean checkPermisson() {
        if (Settings.canDrawOverlays(this.getApplicationContext())) {
            return true;
        } else {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName())), 2);
        }
        return false;
    }

    /**
     * Without an alive flag the button keeps its look from the layout; only the running state
     * needs restyling here. The filter button likewise takes its stopped look only when the filter
     * flag is off.
     */
    private void checkAlive() {
        if (userPreferences.isAlive()) {
            gradientDrawable.setColor(Color.parseColor("#E62A2A"));
            button.setText(R.string.off_button);
            button.setBackground(gradientDrawable);
        }
        //check if filter is alive
        if(!userPreferences.getFilterAlive()){
            buttonFilter.setBackground(getDrawable(R.drawable.back_for_eye_stop));
            buttonFilter.setImageResource(R.drawable.eye);
        }
    }

    /**
     * Each step stores 1 - step/100 as the brightness: step 30 stores 0.70 and the label shows
     * "30%". It then broadcasts "ReceiveBrightness" to the overlay and an APPWIDGET_UPDATE to
     * Widget so the widget shows the new value.
     */
    private void setSeekBarListener(){
        seekBar.setSVCallback(new SVCallback() {
            @Override
            public void step(int step) {
                userPreferences.setBrightness(1 -(float) step/ 100);
                brightness_text.setText(String.format("%s %d%%",
                        getResources().getText(R.string.brightness_text),
                        (int)(100 - userPreferences.getBrightness() * 100)));
                Intent brightness = new Intent("ReceiveBrightness");
                sendBroadcast(brightness);
                //send update widget
                Intent i = new Intent(getApplicationContext(), Widget.class);
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(i);
            }
        });
    }

    /**
     * Called for both pickers. It builds today's date at the chosen hour and minute, pushes the
     * time to tomorrow if it is not ahead of now, and stores it as the start or stop trigger.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The label is read back from the "MainPrefs" file under "StartTime" or "StopTime",
        // falling back to the "not planned" text.
        SharedPreferences sharedPreferences = getSharedPreferences("MainPrefs", MODE_PRIVATE);
        Calendar startTime = Calendar.getInstance();

        startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        startTime.set(Calendar.MINUTE, minute);
        startTime.set(Calendar.SECOND, 0);
        alarmTime = startTime.getTimeInMillis();

        // The 500 ms margin also moves a pick of the current minute to tomorrow: at 22:00:10,
        // picking 22:00 gives 22:00:00, which is behind now, so the alarm lands on tomorrow at
        // 22:00. Picking 21:30 at 22:00 likewise becomes tomorrow at 21:30.
        if(alarmTime < System.currentTimeMillis()+500) {
            alarmTime += TimeUnit.DAYS.toMillis(1);
        }

        if(view.getTitle().equals(getString(R.string.selectStart))) {
            userPreferences.setStartTime(hourOfDay, minute);
            startText.setText(sharedPreferences.getString("StartTime", getString(R.string.notPlanned)));
            serviceI = new Intent(getApplicationContext(), SetStartTime.class);
            userPreferences.setStartAlarmMillis(alarmTime);
            userPreferences.setStartTimeIs(true);
        } else{
            userPreferences.setStopTime(hourOfDay, minute);
            stopText.setText(sharedPreferences.getString("StopTime", getString(R.string.notPlanned)));
            serviceI = new Intent(this, StopServices.class);
            userPreferences.setStopAlarmMillis(alarmTime);
            userPreferences.setStopTimeIs(true);
        }

        // serviceI, alarmTime and alarmManager are all set above; setAlarm reads only these
        // fields. The time is stored either way; it is scheduled only while its switch is on.
        if(view.getTitle().equals(getString(R.string.selectStart)) ? switchStart.isChecked() : switchStop.isChecked()) {
            setAlarm();
        }
    }

    /**
     * Start and stop alarms both use request code 10, but their Intents name different components,
     * so they remain separate PendingIntents. With flags 0 a matching PendingIntent is reused, so
     * setting the same alarm again replaces the earlier one. RTC_WAKEUP fires at wall-clock time
     * and wakes the device, and on Android M and later the allow-while-idle variant also fires
     * during Doze.
     */
    private void setAlarm(){
        PendingIntent serviceAlarm = PendingIntent.getService(getApplicationContext(), 10, serviceI, 0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, serviceAlarm);
        } else{
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, serviceAlarm);
        }
    }

    /**
     * Uses the same overlay-permission gate as StartService; without the permission the filter is
     * not toggled.
     */
    public void startWarmMode(View view) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkPermisson()){
                activateBlueFilter();
            }
        } else{
            activateBlueFilter();
        }
    }

    /**
     * Toggles according to the stored filter flag and swaps the button drawables to match, using
     * the same pair of drawables that checkAlive restores on launch.
     */
    private void activateBlueFilter(){
        if(userPreferences.getFilterAlive()) {
            stopService(filterIntent);
            buttonFilter.setBackground(getDrawable(R.drawable.back_for_eye_stop));
            buttonFilter.setImageResource(R.drawable.eye);
            userPreferences.setFilterAlive(false);
        } else {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(filterIntent);
            } else{
                startService(filterIntent);
            }
            buttonFilter.setBackground(getDrawable(R.drawable.back_for_eye_start));
            buttonFilter.setImageResource(R.drawable.white_eye);
            userPreferences.setFilterAlive(true);
        }
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
