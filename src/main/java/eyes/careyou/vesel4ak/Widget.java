/*
 * Home-screen widget that shows the overlay level as a percentage, with minus and plus buttons.
 * onUpdate draws each widget and adds its id to a stored set. onReceive redraws every stored id
 * for any broadcast it gets, which is how WindowService's update broadcasts refresh the number.
 * The buttons send the MinusBrightness and PlusBrightness broadcasts that WindowService handles.
 */
package eyes.careyou.vesel4ak;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Set;
import java.util.TreeSet;

public class Widget extends AppWidgetProvider {

    RemoteViews views;
    UserPreferences userPreferences;
    PendingIntent piMinus;
    PendingIntent piPlus;
    int[] ids;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("TAG", "onUpdate");
        userPreferences = new UserPreferences(context);
        // Merges the stored ids with the new ones in a fresh TreeSet, so duplicates collapse and
        // ids from earlier updates are kept. onDeleted leaves the stored ids unchanged.
        Set<String> tmp = new TreeSet<>();
        if (userPreferences.getWidgetSet() != null) {
            tmp.addAll(userPreferences.getWidgetSet());
        }
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
            tmp.add(String.valueOf(id));
        }
        userPreferences.setWidgetSet(tmp);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        Intent minusIntent = new Intent("MinusBrightness");
        userPreferences = new UserPreferences(context);
        // The widget id serves as the request code, so each widget gets its own PendingIntent.
        // Flag 0 reuses a matching PendingIntent that already exists.
        piMinus = PendingIntent.getBroadcast(context, widgetId, minusIntent, 0);
        Intent plusIntent = new Intent("PlusBrightness");
        piPlus = PendingIntent.getBroadcast(context, widgetId, plusIntent, 0);
        views = new RemoteViews(context.getPackageName(), R.layout.main_widget);
        // Turns the stored alpha into a percentage: 0.3 gives 100 − 30 = 70, and the int cast
        // truncates, so 0.355 gives 64.
        views.setTextViewText(R.id.widget_text, String.valueOf((int) (100.0f - userPreferences.getBrightness() * 100.0f)));
        views.setOnClickPendingIntent(R.id.widget_minus, piMinus);
        views.setOnClickPendingIntent(R.id.widget_plus, piPlus);
        appWidgetManager.updateAppWidget(widgetId, views);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // super passes update actions on to onUpdate. Every stored id is then redrawn, whatever
        // the action.
        super.onReceive(context, intent);
        userPreferences = new UserPreferences(context);
        try {
            Set<String> array = userPreferences.getWidgetSet();
            // When no set was ever stored, array is null, and the exception that follows is
            // caught, so nothing is redrawn.
            for (int i = 0; i < array.size(); i++) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Ids are stored as strings, so each one is parsed back to an int.
                updateWidget(context, appWidgetManager, Integer.parseInt((String) array.toArray()[i]));
            }
        } catch (Exception ignored) {

        }
    }
}
