/*
 * Main screen for an on-screen overlay service and a blue-light filter service: it toggles both,
 * sets brightness and color, and schedules a start time and a stop time. UserPreferences holds the
 * persisted state, which is read at creation to paint the buttons and labels and written on each
 * user action. Broadcasts flow both ways: the activity sends ReceiveBrightness, ReceiveColor and a
 * widget update after changes, and it listens for ActionCloseNotification, StartReceiverButton and
 * SeekBarReceiver so it can repaint when that state changes elsewhere. Picking a time stores the
 * target service in serviceI and the trigger time in alarmTime, and setAlarm then reads both to
 * register an exact alarm.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import org.ithot.android.view.SeekView;
import org.ithot.android.view.listener.SVCallback;

import rb.popview.PopField;

/**
 * Implements OnTimeSetListener so both time pickers call back into onTimeSet, which tells them
 * apart by the dialog title.
 */
public class CardActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    SeekView seekBar;
    TextView brightness_text, startText, stopText;
    Button button;
    /**
     * Trigger time in epoch milliseconds, written by onTimeSet and read right after by setAlarm.
     */
    long alarmTime;
    UserPreferences userPreferences;
    AlarmManager alarmManager;
    /**
     * intent targets WindowService and filterIntent targets WarmService; serviceI is only
     * meaningful after onTimeSet has chosen the scheduled service for setAlarm.
     */
    Intent intent, serviceI, filterIntent;
    CardView viewColor;
    /**
     * Holds the result of the last permission check made in StartService.
     */
    boolean  allowPermission = false;
    /**
     * gradientDrawable is the shared background of the main button and is recolored on every state
     * change; gradientDrawableTime backs the color card.
     */
    GradientDrawable gradientDrawable, gradientDrawableTime;
    ImageView buttonFilter;
    FrameLayout startFrame, stopFrame;
    BroadcastReceiver receiverClose, receiverStart, receiverSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_layout);
        // меняем цвет верхней панели уведомлений
        getWindow().setStatusBarColor(Color.parseColor("#ffffff"));
        initialization();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in registerReceivers during onCreate is released here, so
        // registration and release stay paired with the activity's lifetime.
        unregisterReceiver(receiverClose);
        unregisterReceiver(receiverStart);
        unregisterReceiver(receiverSeekBar);
    }

    //Все начальные установки
    private void initialization(){
        //выставляем контроль яркости и её текст
        seekBar = findViewById(R.id.seekbar_brightness);
        brightness_text = findViewById(R.id.text_brightness);

        //выставляем текст запланированного времени включения и отключения
        startText = findViewById(R.id.start_text);
        stopText = findViewById(R.id.stop_text);

        //Создаем кнопки и методы связи с сервисами
        button = findViewById(R.id.button_start);
        userPreferences = new UserPreferences(this);
        intent = new Intent(this, WindowService.class);
        buttonFilter = findViewById(R.id.buttonFilter);
        filterIntent = new Intent(this, WarmService.class);

        //окно цветов
        viewColor = findViewById(R.id.card_color);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(70);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        gradientDrawableTime = new GradientDrawable();
        gradientDrawableTime.setCornerRadius(25);

        startFrame = findViewById(R.id.startFrameLayout);
        stopFrame = findViewById(R.id.stopFrameLayout);

        // The views and drawables above must already be assigned, because these calls paint them
        // and attach listeners to them.
        checkAlive();
        setDataPreferences();
        setSeekBarListener();
        registerReceivers();
        initCards();
    }

    //Показывает карточки, если включение и выключение фона по времени не запланированы
    private void initCards(){
        // A frame is visible only while its schedule is unset; onTimeSet hides it with GONE once a
        // time is chosen.
        if (!userPreferences.getAvailableSwitchStop()){
            stopFrame.setVisibility(View.VISIBLE);
        }

        if (!userPreferences.getAvailableSwitchStart()){
            startFrame.setVisibility(View.VISIBLE);
        }
    }

    private void registerReceivers(){
        //обновление кнопки для включения экранчика при нажатии на крестик в уведомлении
        registerReceiver(receiverClose = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Green with the on label means the overlay is stopped and the next tap starts it.
                gradientDrawable.setColor(Color.parseColor("#2AE676"));   //зеленый цвет
                button.setText(R.string.on_button);
                button.setBackground(gradientDrawable);
            }
        }, new IntentFilter("ActionCloseNotification"));

        //обновление кнопки для выключения экранчика после его запуска
        registerReceiver(receiverStart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gradientDrawable.setColor(Color.parseColor("#E62A2A"));   //красный цвет
                button.setText(R.string.off_button);
                button.setBackground(gradientDrawable);
            }
        }, new IntentFilter("StartReceiverButton"));

        //обновление SeekBar при изменении яркости извне
        registerReceiver(receiverSeekBar = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Same inverse conversion as in setDataPreferences, so an outside change moves the
                // slider to the matching position.
                seekBar.init((int)((1 - userPreferences.getBrightness()) * 100));
            }
        }, new IntentFilter("SeekBarReceiver"));
    }

    //устанавливаем все данные для работы приложения
    private void setDataPreferences(){
        startText.setText(userPreferences.getStartTime());
        stopText.setText(userPreferences.getStopTime());
        // Stored brightness is the inverse of the slider: a stored 0.7 gives 100 - 70 = 30, which
        // matches step(), where 30 is stored as 1 - 0.3 = 0.7.
        seekBar.init((int)(100 - userPreferences.getBrightness() * 100));
        gradientDrawableTime.setColor(userPreferences.getColor());
        viewColor.setCardBackgroundColor(userPreferences.getColor());
    }

    //запуск сервиса для включения отключения фона
    public void StartService(View view) {
        // Before API 23 the overlay permission is granted at install, so no runtime check is
        // needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowPermission = checkPermisson();
        } else {
            allowPermission = true;
        }
        if(allowPermission) {
            final PopField popField = PopField.attach2Window(CardActivity.this);
            // The persisted alive flag decides the direction of the toggle, not the button text.
            if(!userPreferences.isAlive()){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 on, a service started this way must call startForeground soon
                    // after starting.
                    startForegroundService(intent);
                }else{
                    startService(intent);
                }
                gradientDrawable.setColor(Color.parseColor("#E62A2A"));   //выставляем красный цвет
                button.setText(R.string.off_button);
                button.setBackground(gradientDrawable);
                // The flag is flipped after the service call, so the next tap takes the other
                // branch.
                userPreferences.setAlive(true);
                //анимация
                popField.popView(button);
                button.animate().scaleX(1).scaleY(1).alpha(1).start();
            }else{
                stopService(intent);
                gradientDrawable.setColor(Color.parseColor("#2AE676"));   //выставляем зеленый цвет
                button.setText(R.string.on_button);
                button.setBackground(gradientDrawable);
                userPreferences.setAlive(false);
                //анимация
                popField.popView(button);
                button.animate().scaleX(1).scaleY(1).alpha(1).start();
            }
        }
    }

    //открывает диалоговое окно ползунка выбора цвета
    public void selectColor(View view) {
        new ColorPickerDialog.Builder(this)
                .setTitle(getString(R.string.title_color))
                .setPreferenceName("Care Eyes")
                .setPositiveButton(getString(R.string.set_color), new ColorEnvelopeListener() {
                    @Override
                    public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                        // The color is saved before ReceiveColor is sent, so any receiver that
                        // reads preferences sees the new value.
                        userPreferences.setColor(envelope.getColor());
                        gradientDrawableTime.setColor(envelope.getColor());
                        viewColor.setBackground(gradientDrawableTime);
                        Intent intent = new Intent("ReceiveColor");
                        sendBroadcast(intent);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_color), (dialogInterface, i) -> dialogInterface.dismiss())
                .attachAlphaSlideBar(false) // без ползунка прозрачности
                .attachBrightnessSlideBar(true)  // с ползунком яркости
                .setBottomSpace(3) // отступ снизу
                .show();
    }

    //разрешение для рисования поверх экрана
    private boolean checkPermisson(){
        // When the permission is missing, this opens the system overlay settings for this package
        // with request code 2 and returns false. The caller then does nothing, so the user has to
        // tap again after granting.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 2
            );
            return false;
        }
        return true;
    }

    //установка текущей работы приложения
    private void checkAlive(){
        // Only the running state is painted here; otherwise the button keeps its look from the
        // layout.
        if (userPreferences.isAlive()){
            gradientDrawable.setColor(Color.parseColor("#E62A2A"));   //Выключение по умолч
            button.setText(R.string.off_button);
            button.setBackground(gradientDrawable);
        }
        // The stopped filter look is set here; the running look comes from the layout or from
        // activateBlueFilter.
        if (!userPreferences.getFilterAlive()){
            buttonFilter.setBackground(getDrawable(R.drawable.back_for_eye_stop));
            buttonFilter.setImageResource(R.drawable.eye);
        }
    }

    //callback listener для взаимодействия с яркостью SeekViewBar
    private void setSeekBarListener(){
        seekBar.setSVCallback(new SVCallback() {
            @Override
            public void step(int i) {
                // The slider step runs from 0 to 100. For example, 30 becomes 0.3, and 0.7 is
                // stored.
                float res = (float)i / 100;
                userPreferences.setBrightness(1 - res);
                Intent intent = new Intent("ReceiveBrightness");
                sendBroadcast(intent);
                //Непосредственно обновляем виджет
                intent = new Intent(getApplicationContext(), Widget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(intent);
            }
        });
    }

    //включение и выключение фильтра
    public void startWarmMode(View view) {
        // On API 23 and later the filter is toggled only when overlay permission is already held;
        // otherwise the settings screen opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkPermisson()){
                activateBlueFilter();
            }
        }else{
            activateBlueFilter();
        }
    }

    private void activateBlueFilter(){
        // As with the overlay, the persisted flag chooses stop or start, and the icon and flag are
        // updated to match.
        if (userPreferences.getFilterAlive()) {
            stopService(filterIntent);
            buttonFilter.setBackground(getDrawable(R.drawable.back_for_eye_stop));
            buttonFilter.setImageResource(R.drawable.eye);
            userPreferences.setFilterAlive(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(filterIntent);
            }else{
                startService(filterIntent);
            }
            buttonFilter.setBackground(getDrawable(R.drawable.back_for_eye_start));
            buttonFilter.setImageResource(R.drawable.white_eye);
            userPreferences.setFilterAlive(true);
        }
    }

    public void openSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    // показывает диалоговое окно выбора времени отключения
    public void showStopTime(View view) {

        // With no stop scheduled, a tap opens a 24-hour picker preset to the current time; with
        // one scheduled, the same tap cancels it.
        if (!userPreferences.getAvailableSwitchStop()){ //setTime
            Calendar now = Calendar.getInstance();
            TimePickerDialog dpd = TimePickerDialog.newInstance(
                    CardActivity.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
            dpd.setAccentColor(Color.BLACK);
            dpd.setOkColor(Color.BLACK);
            dpd.setCancelColor(Color.BLACK);
            dpd.setTitle(getString(R.string.selectStop));
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        } else { // cancelTime
            userPreferences.setAvailableSwitchStop(false);
            stopFrame.setVisibility(View.VISIBLE);
            Intent serviceI = new Intent(getApplicationContext(), StopServices.class);
            // Request code 10 and an intent for StopServices rebuild the same PendingIntent that
            // setAlarm registered, which is what lets cancel find and remove the alarm.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 10, serviceI, 0);
            alarmManager.cancel(pendingIntent);
        }
    }

    // показывает диалоговое окно выбора времени включения
    public void showStartTime(View view) {
        // Same set-or-cancel switch as showStopTime, for the start schedule and SetStartTime.
        if (!userPreferences.getAvailableSwitchStart()) { //setTime
            Calendar now = Calendar.getInstance();
            TimePickerDialog dpd = TimePickerDialog.newInstance(
                    CardActivity.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
            dpd.setAccentColor(Color.BLACK);
            dpd.setOkColor(Color.BLACK);
            dpd.setCancelColor(Color.BLACK);
            dpd.setTitle(getString(R.string.selectStart));
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        } else { // cancelTime
            userPreferences.setAvailableSwitchStart(false);
            startFrame.setVisibility(View.VISIBLE);
            Intent serviceI = new Intent(getApplicationContext(), SetStartTime.class);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 10, serviceI, 0);
            alarmManager.cancel(pendingIntent);
        }
    }

    //Обработчик нажатий на кнопки выбора времени
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {

        // Fetched again so onTimeSet does not depend on initialization having run first.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        SharedPreferences sharedPreferences = getSharedPreferences(
                "MainPrefs", Context.MODE_PRIVATE);

        // Builds today's date with the picked hour and minute and zero seconds; the milliseconds
        // keep the current value.
        Calendar then = Calendar.getInstance();
        then.set(Calendar.HOUR_OF_DAY, hourOfDay);
        then.set(Calendar.MINUTE, minute);
        then.set(Calendar.SECOND, 0);

        alarmTime = then.getTimeInMillis();
        // A time already passed moves to tomorrow. For example, at 22:00 a pick of 07:30 gives
        // today's 07:30, which is earlier than now, so one day is added; a pick of 23:00 stays
        // today. The 500 ms margin also pushes a pick of the current minute to tomorrow once its
        // start has passed.
        if(alarmTime < System.currentTimeMillis() + 500) {	//если время уже прошло, переносим на следующий день
            alarmTime += AlarmManager.INTERVAL_DAY;
        }

        // The title was set in showStartTime or showStopTime, so it is the only thing that tells
        // the two pickers apart.
        if (view.getTitle().equals(getString(R.string.selectStart))) {
            userPreferences.setStartTime(hourOfDay, minute);         //стартовое время
            // The label reads the StartTime string from MainPrefs after setStartTime and falls
            // back to notPlanned if nothing is stored there.
            startText.setText(sharedPreferences.getString("StartTime", getString(R.string.notPlanned)));
            serviceI = new Intent(getApplicationContext(), SetStartTime.class); // вызов другого сервиса
            userPreferences.setStartAlarmMillis(alarmTime);          //время старта сервиса в миллисекундах
            userPreferences.setStartTimeIs(true);                    // запланирован
            // Marks the schedule as set, so the next tap on the start card cancels instead of
            // opening the picker.
            userPreferences.setAvailableSwitchStart(true); // можно переключать
            startFrame.setVisibility(View.GONE);
        } else {
            userPreferences.setStopTime(hourOfDay, minute);
            stopText.setText(sharedPreferences.getString("StopTime", getString(R.string.notPlanned)));
            serviceI = new Intent(this, StopServices.class);
            userPreferences.setStopAlarmMillis(alarmTime);
            userPreferences.setStopTimeIs(true);
            userPreferences.setAvailableSwitchStop(true);
            stopFrame.setVisibility(View.GONE);
        }

        // Must run after serviceI and alarmTime are assigned above, because setAlarm builds the
        // alarm from those fields.
        setAlarm();
    }

    private void setAlarm(){
        // Request code 10 here must match the one in showStartTime and showStopTime; the two
        // service classes give two distinct PendingIntents, so start and stop alarms do not
        // replace each other.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 10, serviceI, 0);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, this variant also fires during Doze; earlier versions use setExact.
            // Both wake the device at the wall-clock time.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }
}
