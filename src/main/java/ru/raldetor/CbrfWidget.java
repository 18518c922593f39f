/*
 * Draws and maintains the home-screen currency widget. For each widget ID, onUpdate calls
 * updateWidget, and the config activity calls it once after saving settings. updateWidget builds a
 * RemoteViews with the current time, applies the light or dark theme stored under
 * widget_theme_<id>, and wires the refresh button to an update broadcast for that ID alone. It
 * then attaches CbrfWidgetService as the list adapter. The preference file cbrf_widget_pref is
 * shared with CbrfWidgetConfigActivity, which writes the per-widget keys that onDeleted removes;
 * enable and disable events go to Firebase Analytics.
 */
package ru.raldetor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class CbrfWidget extends AppWidgetProvider {
    /**
     * Points the list view lvWidget at CbrfWidgetService, passing the widget ID as an extra; it
     * must run before updateAppWidget so the adapter is part of the views that are pushed.
     */
    public static void bindRemoteAdapter(RemoteViews rv, Context context, int appWidgetId) {
        Intent svcIntent = new Intent(context, CbrfWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Copying the whole intent, extras included, into its data URI makes intents for different
        // widget IDs unequal under Intent.filterEquals, which ignores extras; without this the
        // system could give every widget the same adapter factory and therefore the same rows.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.lvWidget, svcIntent);
    }

    /**
     * Sets the template that a click on any list row uses to open MainActivity. Request code 0 and
     * the same intent for every widget give one shared PendingIntent, since nothing in it depends
     * on the widget.
     */
    public static void bindClickTemplate(RemoteViews rv, Context context, int appWidgetId) {
        Intent clickIntent = new Intent(context, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from outside an activity
        // context, as it is from a widget click.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
        rv.setPendingIntentTemplate(R.id.lvWidget, clickPI);
    }

    /**
     * Rebuilds the whole RemoteViews of one widget from scratch, because updateAppWidget replaces
     * the views rather than merging them. It is static and takes the preferences as a parameter so
     * the config activity can call it directly after saving settings.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int appWidgetId) {
        Log.d("myLogs", "updateWidget " + appWidgetId);
        // Uses the device's default locale, so 5 March at 14:30 in an English locale gives "5
        // Mar., 14:30"; the period after the month is a literal.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM., HH:mm");
        String date = sdf.format(new Date(System.currentTimeMillis()));

        // Получаем тему установленную пользователем
        String theme = sp.getString("widget_theme_" + appWidgetId, "light");

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.cbrf_widget);

        widgetView.setTextViewText(R.id.tvDate, date);
        // Only the exact value "dark" selects the dark palette; the "light" default for an
        // unconfigured widget and any other stored value fall to the else branch.
        if (theme.equals("dark")) {             // Если пользователь установил темную тему
            // Устанавливаем темную подложку
            widgetView.setInt(R.id.rlBody, "setBackgroundResource", R.drawable.widget_rounded_dark);
            // Устанавливаем светлый цвет текста
            widgetView.setTextColor(R.id.tvTitle, context.getResources().getColor(R.color.lightShadeGray));
            widgetView.setTextColor(R.id.tvDate, context.getResources().getColor(R.color.lightShadeGray));
            widgetView.setTextColor(R.id.tvCurName, context.getResources().getColor(R.color.lightShadeGray));
            widgetView.setTextColor(R.id.tvCurVersus, context.getResources().getColor(R.color.lightShadeGray));
            // Устанавливаем кнопку "Обновить" темную
            widgetView.setImageViewResource(R.id.ivRefresh, R.drawable.ic_refresh_dark);
            // Устанавливаем цвет разделителей списка
            widgetView.setInt(R.id.lvWidget, "setBackgroundColor", context.getResources().getColor(R.color.darkShadeGray));
        } else {             // Если пользователь установил светлую тему
            // Устанавливаем светлую подложку
            widgetView.setInt(R.id.rlBody, "setBackgroundResource", R.drawable.widget_rounded_light);
            // Устанавливаем темный цвет текста
            widgetView.setTextColor(R.id.tvTitle, context.getResources().getColor(R.color.darkGray));
            widgetView.setTextColor(R.id.tvDate, context.getResources().getColor(R.color.darkGray));
            widgetView.setTextColor(R.id.tvCurName, context.getResources().getColor(R.color.darkGray));
            widgetView.setTextColor(R.id.tvCurVersus, context.getResources().getColor(R.color.darkGray));
            // Устанавливаем кнопку "Обновить" светлую
            widgetView.setImageViewResource(R.id.ivRefresh, R.drawable.ic_refresh_light);
            // Устанавливаем цвет разделителей списка
            widgetView.setInt(R.id.lvWidget, "setBackgroundColor", context.getResources().getColor(R.color.halfLightShadeGray));
        }

        // Назначение PendingIntent для обновления виджета по нажатию на кнопку "Обновить"
        Intent updateIntent = new Intent(context, CbrfWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // This broadcast reaches this class's onReceive, whose base implementation reads
        // EXTRA_APPWIDGET_IDS and calls onUpdate with just this one ID.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        // The widget ID is the request code so each widget keeps its own PendingIntent; with only
        // the extras differing, getBroadcast would return the existing intent and a tap would
        // refresh whichever ID was stored first.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE);
        widgetView.setOnClickPendingIntent(R.id.ivRefresh, pIntent);

        // PendingIntent для вызова Activity настроек виджета (ни к одному элементу не назначается)
        Intent configIntent = new Intent(context, CbrfWidgetConfigActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE);

        // Update the remote views
        bindRemoteAdapter(widgetView, context, appWidgetId);
        bindClickTemplate(widgetView, context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        // Makes the list's RemoteViewsFactory reload its data, so the rows are rebuilt and not
        // only the header and date.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvWidget);
    }


    /**
     * Removes the three per-widget keys that CbrfWidgetConfigActivity writes; the names must match
     * it exactly, with no underscore before the ID in the two currency keys.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("myLogs", "onDeleted " + Arrays.toString(appWidgetIds));
        SharedPreferences sp = context.getSharedPreferences("cbrf_widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (int widgetID : appWidgetIds) {
            editor.remove("widget_theme_" + widgetID);
            editor.remove("widget_currencies" + widgetID);
            editor.remove("widget_currencies_iname" + widgetID);
        }
        // commit writes synchronously, so the keys are gone before the broadcast handler returns.
        editor.commit();
    }

    /**
     * Called once when the last instance of this widget is removed; it records an uninstall event
     * tagged widget_name cbrf.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d("myLogs", "onDisabled");
        Bundle bundle = new Bundle();
        bundle.putString("widget_name", "cbrf");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("uninstall_cbrf_widget", bundle);
    }

    /**
     * Called once when the first instance is placed; the event mirrors the one in onDisabled.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("myLogs", "onEnabled");
        Bundle bundle = new Bundle();
        bundle.putString("widget_name", "cbrf");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("install_cbrf_widget", bundle);
    }

    /**
     * Only delegates; the base class routes update, delete, enable and disable broadcasts,
     * including the refresh button's, to the methods in this class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // debug message
        Log.d("myLogs", "onUpdate " + Arrays.toString(appWidgetIds));
        // There may be multiple widgets active, so update all of them
        SharedPreferences sp = context.getSharedPreferences("cbrf_widget_pref", Context.MODE_PRIVATE);
        // Preferences are read once above and reused for each ID in the batch.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }
}
