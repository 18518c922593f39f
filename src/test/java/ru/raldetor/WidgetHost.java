package ru.raldetor;

import static org.robolectric.Shadows.shadowOf;
import static ru.raldetor.CbrfWidgetTest.place;
import static ru.raldetor.RatesPortalTest.awaitRatesAndNews;
import static ru.raldetor.RatesPortalTest.refresh;
import static ru.raldetor.RatesPortalTest.rowsOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.RatesPortalServer;

/**
 * The start: plays the home screen against the rates portal's stand-in. Places both widgets,
 * configures the rates list, loads its rows and prints what each widget shows.
 * Run with: mvn test -Dtest=WidgetHost
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    private static void show(String title, View view) {
        System.out.println("== " + title);
        print(view);
    }

    private static void print(View view) {
        // Hidden views are skipped with their whole subtree, so blocks the widget set to GONE
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // getResourceEntryName throws for a view with no id, so a text view that has text but
            // no id would end the run here.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        // The list's own children are skipped; its rows come from the factory and are printed one
        // by one below.
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // A null day makes the server use its own date, so the output changes from day to day.
        try (RatesPortalServer server = RatesPortalServer.start(RatesPortalTest.DATA, null)) {
            place(new CbrfWidget(), 1);
            CbrfWidgetConfigActivity config = Robolectric.buildActivity(CbrfWidgetConfigActivity.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup().get();
            ((RadioGroup) config.findViewById(R.id.rgTheme)).check(R.id.rbDarkTheme);
            // Positions 0 to 2 are usd, eur and cny, as the heading below says; lvCurrency is
            // reached directly as a field of the activity.
            config.lvCurrency.setItemChecked(0, true);
            config.lvCurrency.setItemChecked(1, true);
            config.lvCurrency.setItemChecked(2, true);
            ((ViewGroup) config.findViewById(R.id.rgTheme).getParent()).getChildAt(2).performClick();
            show("rates list widget 1 (dark look, usd, eur and cny chosen)", shadowOf(widgets).getViewFor(1));

            // The view is fetched again because saving pushed a new one for widget 1.
            RemoteViewsService.RemoteViewsFactory rows = rowsOf(shadowOf(widgets).getViewFor(1));
            refresh(rows);
            for (int i = 0; i < rows.getCount(); i++) {
                show("row " + i, rows.getViewAt(i).apply(context, null));
            }

            show("rates-and-news widget 2", awaitRatesAndNews(place(new CurrencyNewsWidget(), 2)));
        }
    }
}
