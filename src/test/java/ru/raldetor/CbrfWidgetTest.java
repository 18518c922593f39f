/*
 * Robolectric tests for CbrfWidget, CurrencyNewsWidget and CbrfWidgetConfigActivity on paths that
 * never reach the rates portal. place() binds an id in the shadow AppWidgetManager and delivers an
 * update straight to the provider; the tests then read the view the shadow inflated from what the
 * provider pushed. Per-widget settings live in the "cbrf_widget_pref" preferences under keys that
 * end in the widget id: "widget_theme_" keeps its underscore, while "widget_currencies" and
 * "widget_currencies_iname" have none. Anything sent as a broadcast or a pending intent only
 * arrives once the main looper is idled, so the tests idle it before asserting. The static helpers
 * are shared with RatesPortalTest and WidgetHost.
 */
package ru.raldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** The jobs that need no network: placing, refreshing, configuring and removing widgets, analytics, the hourly alarm. */
@RunWith(RobolectricTestRunner.class)
public class CbrfWidgetTest {
    /**
     * Robolectric sets up a fresh application for each test, so these preferences start empty in
     * every test.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Mode 0 is MODE_PRIVATE; the name must match the providers' file, or stored themes and
     * currencies would go unseen.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("cbrf_widget_pref", 0);

    static TextView textView(View root, int id) {
        return root.findViewById(id);
    }

    /** Binds the id to the provider and delivers its first update, as a home screen does when a widget is placed. */
    static View place(AppWidgetProvider provider, int id) {
        Application context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Binding comes first so the shadow manager accepts updates for this id and can hand back
        // its view.
        widgets.bindAppWidgetId(id, new ComponentName(context, provider.getClass()));
        // onReceive is called directly, not broadcast, so the update runs at once with no looper
        // idling; AppWidgetProvider routes this action to onUpdate.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The returned view keeps taking later updates pushed for the id, which the refresh and
        // alarm tests rely on.
        return widgets.getViewFor(id);
    }

    /** The intent with which the widget's row list binds its service. */
    static Intent rowServiceIntent(View widget) {
        // The cast assumes the rendered lvWidget got a remote adapter; its intent carries the
        // service class and the widget id the factory is built for.
        return ((RemoteViewsAdapter) ((ListView) widget.findViewById(R.id.lvWidget)).getAdapter()).getRemoteViewsServiceIntent();
    }

    private int refreshIcon(int widgetId) {
        ImageView refresh = widgets.getViewFor(widgetId).findViewById(R.id.ivRefresh);
        // The shadow gives the drawable resource the icon was made from, so the light and dark
        // variants can be compared by R.drawable id.
        return shadowOf(refresh.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void updateShowsDateStoredThemeAndRowsOfItsService() {
        int id = 7;
        place(new CbrfWidget(), id);
        // With no stored theme the widget gets the light icon and the dark-gray title, so light is
        // the default.
        assertEquals(R.drawable.ic_refresh_light, refreshIcon(id));
        assertEquals(context.getColor(R.color.darkGray), textView(widgets.getViewFor(id), R.id.tvTitle).getCurrentTextColor());

        prefs.edit().putString("widget_theme_" + id, "dark").commit();
        // The same id placed again after "dark" is stored shows the theme is read on every update,
        // not only at first placement.
        View widget = place(new CbrfWidget(), id);
        assertEquals(R.drawable.ic_refresh_dark, refreshIcon(id));
        assertEquals(context.getColor(R.color.lightShadeGray), textView(widget, R.id.tvTitle).getCurrentTextColor());
        assertFalse(textView(widget, R.id.tvDate).getText().toString().isEmpty());
        Intent rows = rowServiceIntent(widget);
        assertEquals(CbrfWidgetService.class.getName(), rows.getComponent().getClassName());
        // The row service gets the widget's own id, which is how the rows can follow that widget's
        // settings.
        assertEquals(id, rows.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void refreshButtonUpdatesOnlyItsWidget() {
        View tapped = place(new CbrfWidget(), 1);
        TextView first = textView(tapped, R.id.tvDate);
        TextView second = textView(place(new CbrfWidget(), 2), R.id.tvDate);
        // Both dates are blanked so the test can see which widget gets redrawn; new text lands in
        // these same view objects.
        first.setText("");
        second.setText("");

        tapped.findViewById(R.id.ivRefresh).performClick();
        // The refresh button fires a pending intent that is delivered only when the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.getText().toString().isEmpty());
        // Widget 2 staying blank shows the refresh touched only the tapped id.
        assertEquals("", second.getText().toString());
    }

    @Test
    public void configRestoresStoredChoiceAndSavesNewOne() {
        int id = 3;
        place(new CbrfWidget(), id);
        // The stored dark theme and eur should be shown again when the configuration screen opens.
        prefs.edit().putString("widget_theme_" + id, "dark").putStringSet("widget_currencies_iname" + id, Set.of("eur")).commit();
        Activity config = Robolectric.buildActivity(CbrfWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        RadioGroup theme = config.findViewById(R.id.rgTheme);
        ListView currencies = config.findViewById(R.id.lvCurrency);
        assertEquals(R.id.rbDarkTheme, theme.getCheckedRadioButtonId());
        // Position 1 holds eur and position 0 holds usd, as the saved set further down confirms.
        assertTrue(currencies.isItemChecked(1));
        assertFalse(currencies.isItemChecked(0));

        theme.check(R.id.rbLightTheme);
        currencies.setItemChecked(0, true);
        ((ViewGroup) theme.getParent()).getChildAt(2).performClick();

        assertEquals("light", prefs.getString("widget_theme_" + id, null));
        assertEquals(Set.of("usd", "eur"), prefs.getStringSet("widget_currencies_iname" + id, null));
        // A second set of currency values is saved next to the iname set, one entry per checked
        // currency.
        assertEquals(Set.of("1", "4"), prefs.getStringSet("widget_currencies" + id, null));
        assertEquals(R.drawable.ic_refresh_light, refreshIcon(id));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // RESULT_OK carrying the id, followed by finishing, is what a home screen waits for to
        // confirm the new widget.
        assertTrue(config.isFinishing());
    }

    @Test
    public void configWithoutWidgetFinishesAndBackCancels() {
        // Started with no widget id, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(CbrfWidgetConfigActivity.class).setup().get().isFinishing());

        ActivityController<CbrfWidgetConfigActivity> config = Robolectric.buildActivity(CbrfWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup();
        config.get().onBackPressed();
        // Backing out gives RESULT_CANCELED, which tells the host not to add the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config.get()).getResultCode());
        assertTrue(config.get().isFinishing());
    }

    @Test
    public void removingWidgetDropsOnlyItsSettings() {
        // Widget 4's theme is the control; only keys ending in 3 may go.
        prefs.edit().putString("widget_theme_3", "dark").putStringSet("widget_currencies3", Set.of("1"))
                .putString("widget_theme_4", "dark").commit();

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, CbrfWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains("widget_theme_3"));
        assertFalse(prefs.contains("widget_currencies3"));
        assertTrue(prefs.contains("widget_theme_4"));
    }

    @Test
    public void firstAndLastInstanceLogInstallAndUninstall() {
        // ENABLED and DISABLED are what the system sends for a provider's first and last instance.
        for (Class<?> widget : new Class<?>[]{CbrfWidget.class, CurrencyNewsWidget.class}) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(context, widget));
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, widget));
        }
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.append(item.msg).append('\n');
        }
        for (String event : new String[]{"install_cbrf_widget", "uninstall_cbrf_widget", "install_cbrf_news_widget", "uninstall_cbrf_news_widget"}) {
            // The leading "event " keeps "install_cbrf_widget" from matching inside
            // "uninstall_cbrf_widget"; the trailing space stops a longer name from matching. A
            // failure message lists every logged event.
            assertTrue(events.toString(), events.indexOf("event " + event + " ") >= 0);
        }
    }

    @Test
    public void hourlyAlarmUpdatesPlacedNewsWidget() throws Exception {
        TextView updateTime = textView(place(new CurrencyNewsWidget(), 9), R.id.info_update_time);
        // Placing the news widget must have scheduled a repeating alarm with a one-hour interval.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        updateTime.setText("");

        // Firing the alarm's pending intent by hand stands in for the hour passing; the update
        // time must then be written again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(updateTime.getText().toString().isEmpty());
    }
}
