package ru.raldetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.raldetor.CbrfWidgetTest.place;
import static ru.raldetor.CbrfWidgetTest.rowServiceIntent;
import static ru.raldetor.CbrfWidgetTest.textView;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.RatesPortalServer;

/** The jobs that fetch from the rates portal, against its stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class RatesPortalTest {
    /**
     * The path is relative, so the tests must run from the project folder.
     */
    static final Path DATA = Path.of("stubs/server");
    /** A day with usd's rate for tomorrow in the data and none for eur. */
    static final LocalDate DAY = LocalDate.of(2026, 12, 16);
    private final Application context = RuntimeEnvironment.getApplication();

    /** The row factory of a placed rates list widget, made by its service as the host binds it. */
    static RemoteViewsService.RemoteViewsFactory rowsOf(View widget) {
        // The service goes through its lifecycle first, and the widget's own service intent gives
        // the factory the right widget id.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(CbrfWidgetService.class).onGetViewFactory(rowServiceIntent(widget));
        // onCreate comes before any onDataSetChanged, as a host calls them.
        factory.onCreate();
        return factory;
    }

    /** Calls onDataSetChanged off the main thread, as the host does, while the main looper delivers Volley's answer. */
    static void refresh(RemoteViewsService.RemoteViewsFactory factory) throws InterruptedException {
        // Blocking the test thread inside onDataSetChanged would leave no one to run the main
        // looper that delivers Volley's answer.
        Thread binder = new Thread(factory::onDataSetChanged);
        binder.start();
        // Each pass runs pending main-looper work, then waits 10 ms for the loader; there is no
        // time limit, so a loader that never returns hangs the test.
        while (binder.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            binder.join(10);
        }
    }

    /** Waits, up to 10 s, until the news widget's two update threads have pushed their rates and headlines. */
    static View awaitRatesAndNews(View widget) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Headlines count as pushed once news_second_row has a click listener, and rates once
        // eur_rate_today no longer holds the bare "EUR" placeholder.
        while ((!widget.findViewById(R.id.news_second_row).hasOnClickListeners() || textView(widget, R.id.eur_rate_today).getText().toString().equals("EUR"))
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After the deadline the view is returned anyway, so the caller's assertions report what
        // is missing.
        return widget;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Inflates the row's RemoteViews into a real view with no parent, so its texts and colours
        // can be read.
        return factory.getViewAt(position).apply(context, null);
    }

    @Test
    public void rowsShowUsdAndEurWithTheirChanges() throws Exception {
        try (RatesPortalServer server = RatesPortalServer.start(DATA, DAY)) {
            // Widget 1 has no chosen currencies, so the two rows here are the default set.
            RemoteViewsService.RemoteViewsFactory rows = rowsOf(place(new CbrfWidget(), 1));
            refresh(rows);

            assertEquals(2, rows.getCount());
            View usd = row(rows, 0);
            assertEquals("1 USD", textView(usd, R.id.course_message).getText().toString());
            assertEquals(context.getColor(R.color.font_white), textView(usd, R.id.course_message).getCurrentTextColor());
            assertEquals("78.9012", textView(usd, R.id.today_rate).getText().toString());
            assertEquals("", textView(usd, R.id.today_change).getText().toString());
            assertEquals("79.2500", textView(usd, R.id.tomorrow_rate).getText().toString());
            assertEquals("+0.5612", textView(usd, R.id.tomorrow_change).getText().toString());
            assertEquals(context.getColor(R.color.green), textView(usd, R.id.tomorrow_change).getCurrentTextColor());
            View eur = row(rows, 1);
            assertEquals("1 EUR", textView(eur, R.id.course_message).getText().toString());
            assertEquals("91.2345", textView(eur, R.id.today_rate).getText().toString());
            assertEquals("-0.6455", textView(eur, R.id.today_change).getText().toString());
            assertEquals(context.getColor(R.color.red), textView(eur, R.id.today_change).getCurrentTextColor());
            // The data has no later day for eur, so the server sends next_rate as JSON null and
            // the row shows "-".
            assertEquals("-", textView(eur, R.id.tomorrow_rate).getText().toString());

            // The chosen set carries no order and holds cny, not eur.
            context.getSharedPreferences("cbrf_widget_pref", 0).edit().putStringSet("widget_currencies_iname7", Set.of("cny", "usd")).commit();
            RemoteViewsService.RemoteViewsFactory chosen = rowsOf(place(new CbrfWidget(), 7));
            refresh(chosen);
            assertEquals(2, chosen.getCount());
            // usd comes first although Set.of has no defined order, so the rows follow a fixed
            // currency order; cny's row takes its multiplier of 10 from the data.
            assertEquals("1 USD", textView(row(chosen, 0), R.id.course_message).getText().toString());
            assertEquals("10 CNY", textView(row(chosen, 1), R.id.course_message).getText().toString());
        }
    }

    @Test
    public void rowClickOpensMainActivity() throws Exception {
        try (RatesPortalServer server = RatesPortalServer.start(DATA, DAY)) {
            View widget = place(new CbrfWidget(), 1);
            RemoteViewsService.RemoteViewsFactory rows = rowsOf(widget);
            refresh(rows);
            RemoteViews row = rows.getViewAt(0);
            // This flag marks the row as a list child, so its fill-in click intent merges into the
            // list's pending-intent template.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            ListView list = widget.findViewById(R.id.lvWidget);
            // The host's part: the list shows the factory's row under the widget's click template.
            list.setAdapter(new ArrayAdapter<RemoteViews>(context, 0, List.of(row)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return getItem(position).apply(context, parent);
                }
            });
            // Measure and layout make the ListView create its child; without them getChildAt(0) is
            // null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);

            list.performItemClick(list.getChildAt(0), 0, 0);

            // The merged template must launch MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void newsWidgetShowsBothRatesAndTwoNewestHeadlines() throws Exception {
        try (RatesPortalServer server = RatesPortalServer.start(DATA, DAY)) {
            View widget = awaitRatesAndNews(place(new CurrencyNewsWidget(), 4));

            assertEquals("USD 78.9012", textView(widget, R.id.usd_rate_today).getText().toString());
            assertEquals("USD 79.25", textView(widget, R.id.usd_rate_tomorrow).getText().toString());
            // This change is tomorrow's rate less today's: 79.25 − 78.9012 = 0.3488, shown without
            // a sign and in green.
            assertEquals("0.3488", textView(widget, R.id.usd_change_tomorrow).getText().toString());
            assertEquals(context.getColor(R.color.green), textView(widget, R.id.usd_change_tomorrow).getCurrentTextColor());
            assertEquals(View.GONE, widget.findViewById(R.id.usd_today_change).getVisibility());
            assertEquals("EUR 91.2345", textView(widget, R.id.eur_rate_today).getText().toString());
            assertEquals("-0.6455", textView(widget, R.id.eur_today_change).getText().toString());
            assertEquals(context.getColor(R.color.red), textView(widget, R.id.eur_today_change).getCurrentTextColor());
            // The eur tomorrow block is hidden because the server sent no next rate for it.
            assertEquals(View.GONE, widget.findViewById(R.id.eur_contains_tomorrow).getVisibility());
            assertEquals("Евро опустился ниже 92 рублей", textView(widget, R.id.news_first_row).getText().toString());
            // These two are expected to be the category's two newest headlines, newest first.
            assertEquals("Юань обновил максимум с начала месяца", textView(widget, R.id.news_second_row).getText().toString());
            widget.findViewById(R.id.news_first_row).performClick();
            assertEquals("https://rates-portal.example/news/euro-falls?am_widget=cbrf_news&am_source=news&am_os=android",
                    shadowOf(context).getNextStartedActivity().getDataString());
            widget.findViewById(R.id.news_second_row).performClick();
            assertEquals("https://rates-portal.example/news/yuan-record?am_widget=cbrf_news&am_source=news&am_os=android",
                    shadowOf(context).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void failedRefreshShowsErrorRowThenCachedRowsAndNewsWidgetKeepsItsViews() throws Exception {
        View widget;
        try (RatesPortalServer server = RatesPortalServer.start(DATA, DAY)) {
            widget = place(new CbrfWidget(), 2);
            // The first refresh succeeds and leaves the usd and eur rows in the cache.
            refresh(rowsOf(widget));
            // An answer that comes after the five-second wait leaves the error row and the cache as they are.
            RemoteViewsService.RemoteViewsFactory late = rowsOf(widget);
            Thread binder = new Thread(late::onDataSetChanged);
            binder.start();
            // The loader is joined without pumping the main looper, so Volley's answer stays
            // queued until the wait has given up.
            binder.join();
            shadowOf(Looper.getMainLooper()).idle();
            // Three rows are the error row plus the two cached ones.
            assertEquals(3, late.getCount());
        }
        // An empty data folder makes reading rates.tsv throw NoSuchFileException, an IOException,
        // so the server answers 500.
        try (RatesPortalServer server = RatesPortalServer.start(Files.createTempDirectory("no-data"), DAY)) {
            // Widget 2 from the first block is reused, so its cache outlives both the server and
            // the earlier factories.
            RemoteViewsService.RemoteViewsFactory rows = rowsOf(widget);
            refresh(rows);

            assertEquals(3, rows.getCount());
            assertEquals("Не удалось обновить курсы. Проверьте подключение.", textView(row(rows, 0), R.id.course_message).getText().toString());
            assertEquals("1 USD", textView(row(rows, 1), R.id.course_message).getText().toString());
            assertEquals("1 EUR", textView(row(rows, 2), R.id.course_message).getText().toString());

            AppWidgetManager widgets = AppWidgetManager.getInstance(context);
            shadowOf(widgets).bindAppWidgetId(6, new ComponentName(context, CurrencyNewsWidget.class));
            // A blank layout is pushed first, so the host has a view whose info_update_time is
            // empty.
            widgets.updateAppWidget(6, new RemoteViews(context.getPackageName(), R.layout.widget_layout));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setTextViewText(R.id.info_update_time, "pushed");
            CurrencyNewsWidget.updateRatesWidget(views, context, widgets, 6);
            CurrencyNewsWidget.updateNewsWidget(views, context, widgets, 6);
            // With both fetches failing, the host must still show the blank view, not the "pushed"
            // text set above.
            assertEquals("", textView(shadowOf(widgets).getViewFor(6), R.id.info_update_time).getText().toString());
        }
    }
}
