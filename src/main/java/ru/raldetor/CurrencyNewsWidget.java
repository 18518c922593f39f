/*
 * Home-screen widget provider that shows the USD and EUR rates with today's or tomorrow's change,
 * plus the titles of the two newest news items. For each widget id, updateWidget builds one
 * RemoteViews, starts one thread for rates and one for news, stamps the update time and pushes the
 * views at once. Each thread then fills in its own fields on that same object and pushes it again.
 * A repeating hourly alarm rebroadcasts the update action, so onUpdate reruns and reschedules.
 * Placing the first instance and removing the last one log analytics events.
 */
package ru.raldetor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CurrencyNewsWidget extends AppWidgetProvider {

    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        startRatesUpdate(views, context, appWidgetManager, appWidgetId);
        startNewsUpdate(views, context, appWidgetManager, appWidgetId);
        // The first push carries only the timestamp; rates and news appear when their threads
        // push. Both threads add to this one object, so a later push also carries whatever the
        // other thread had set by then.
        views.setTextViewText(R.id.info_update_time, new SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault()).format(new Date()));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public final void startRatesUpdate(RemoteViews views, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Network calls must run off the main thread on Android. The thread is not tracked, and
        // its failures are only printed.
        new Thread(() -> {
            updateRatesWidget(views, context, appWidgetManager, appWidgetId);
        }).start();
    }

    public final void startNewsUpdate(RemoteViews views, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        new Thread(() -> {
            updateNewsWidget(views, context, appWidgetManager, appWidgetId);
        }).start();
    }

    public static void updateRatesWidget(RemoteViews views, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            URL url = new URL("https://api-mob.rates-portal.example/v1/currency-cbrf/listing");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            String requestBody = "{\"typeListing\": \"assoc\"}";
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // getInputStream throws for an HTTP error status; the catch below absorbs it and the
            // widget keeps what was last pushed.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves JSON intact.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            JSONObject jsonResponse = new JSONObject(response.toString());
            // A response without usd or eur, or without a numeric rate, throws and cancels the
            // whole rates update.
            double usdRate = jsonResponse.getJSONObject("currencies").getJSONObject("usd").getDouble("rate");
            double eurRate = jsonResponse.getJSONObject("currencies").getJSONObject("eur").getDouble("rate");

            Double usdNext = null;
            Double eurNext = null;
            // next_rate counts only when it is present and not JSON null, which prints as "null".
            // Otherwise usdNext stays null and today's change is shown instead.
            if (jsonResponse.getJSONObject("currencies").getJSONObject("usd").has("next_rate")) {
                usdNext = (!"null".equals(jsonResponse.getJSONObject("currencies").getJSONObject("usd").get("next_rate").toString())) ? jsonResponse.getJSONObject("currencies").getJSONObject("usd").optDouble("next_rate")  : null;
            }
            if (jsonResponse.getJSONObject("currencies").getJSONObject("eur").has("next_rate")) {
                eurNext = (!"null".equals(jsonResponse.getJSONObject("currencies").getJSONObject("eur").get("next_rate").toString())) ? jsonResponse.getJSONObject("currencies").getJSONObject("eur").optDouble("next_rate")  : null;
            }
            String usdChange = jsonResponse.getJSONObject("currencies").getJSONObject("usd").getString("change");
            String eurChange = jsonResponse.getJSONObject("currencies").getJSONObject("eur").getString("change");
            // Parsed before any view is touched, so a change that is not a number discards the
            // whole update through the catch.
            float usdPlusMinus = Float.parseFloat(usdChange);
            float eurPlusMinus = Float.parseFloat(eurChange);

            // With a tomorrow rate the change is computed here, e.g. rate 90.5 and next 91.25 give
            // "0.7500". Positive differences get no plus sign, and the default locale picks the
            // decimal separator.
            if (usdNext != null) {
                views.setViewVisibility(R.id.usd_contains_tomorrow, View.VISIBLE);
                views.setViewVisibility(R.id.usd_today_change, View.GONE);
                views.setTextViewText(R.id.usd_rate_tomorrow, "USD " + usdNext);
                views.setTextViewText(R.id.usd_rate_today, "USD " + usdRate);
                views.setTextViewText(R.id.usd_change_tomorrow, String.format("%.4f", usdNext - usdRate));
            } else {
                views.setViewVisibility(R.id.usd_contains_tomorrow, View.GONE);
                views.setViewVisibility(R.id.usd_today_change, View.VISIBLE);
                views.setTextViewText(R.id.usd_rate_today, "USD " + usdRate);
                views.setTextViewText(R.id.usd_today_change, usdChange);
            }
            if (eurNext != null) {
                views.setViewVisibility(R.id.eur_contains_tomorrow, View.VISIBLE);
                views.setViewVisibility(R.id.eur_today_change, View.GONE);
                views.setTextViewText(R.id.eur_rate_tomorrow, "EUR " + eurNext);
                views.setTextViewText(R.id.eur_rate_today, "EUR " + eurRate);
                views.setTextViewText(R.id.eur_change_tomorrow, String.format("%.4f", eurNext - eurRate));
            } else {
                views.setViewVisibility(R.id.eur_contains_tomorrow, View.GONE);
                views.setViewVisibility(R.id.eur_today_change, View.VISIBLE);
                views.setTextViewText(R.id.eur_rate_today, "EUR " + eurRate);
                views.setTextViewText(R.id.eur_today_change, eurChange);
            }

            // Coloring follows the same branch: the difference of next and today when there is a
            // tomorrow rate, the parsed change when there is not. A zero leaves the layout's
            // color.
            if (usdNext != null) {
                if (usdNext - usdRate > 0) {
                    views.setTextColor(R.id.usd_change_tomorrow, context.getResources().getColor(R.color.green));
                } else if (usdNext - usdRate < 0) {
                    views.setTextColor(R.id.usd_change_tomorrow, context.getResources().getColor(R.color.red));
                }
            } else {

                if (usdPlusMinus > 0) {
                    views.setTextColor(R.id.usd_today_change, context.getResources().getColor(R.color.green));
                } else if (usdPlusMinus < 0) {
                    views.setTextColor(R.id.usd_today_change, context.getResources().getColor(R.color.red));
                }
            }

            if (eurNext != null) {
                if (eurNext - eurRate > 0) {
                    views.setTextColor(R.id.eur_change_tomorrow, context.getResources().getColor(R.color.green));
                } else if (eurNext - eurRate < 0) {
                    views.setTextColor(R.id.eur_change_tomorrow, context.getResources().getColor(R.color.red));
                }
            } else {

                if (eurPlusMinus > 0) {
                    views.setTextColor(R.id.eur_today_change, context.getResources().getColor(R.color.green));
                } else if (eurPlusMinus < 0) {
                    views.setTextColor(R.id.eur_today_change, context.getResources().getColor(R.color.red));
                }
            }

            // Tapping today's rate opens the currency's web page with tracking parameters; request
            // codes 0 and 1 keep the two pending intents separate.
            Intent intentUsd = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rates-portal.example/currency/cbrf/usd?am_widget=cbrf_news&am_source=cbrf_usd&am_os=android"));
            PendingIntent pIntentUsd = PendingIntent.getActivity(context, 0, intentUsd, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.usd_rate_today, pIntentUsd);

            Intent intentEur = new Intent(Intent.ACTION_VIEW, Uri.parse("https://rates-portal.example/currency/cbrf/eur?am_widget=cbrf_news&am_source=cbrf_eur&am_os=android"));
            PendingIntent pIntentEur = PendingIntent.getActivity(context, 1, intentEur, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.eur_rate_today, pIntentEur);

            // Pushes the shared views, including any news fields the other thread had already set.
            appWidgetManager.updateAppWidget(appWidgetId, views);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateNewsWidget(RemoteViews views, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            URL url = new URL("https://api-mob.rates-portal.example/v3/news");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            // A GraphQL query wrapped in a JSON string, asking for three items up to now. dateEnd
            // is the current time in whole seconds, e.g. 1234567 ms gives 1234. Each \\\" becomes
            // an escaped quote inside the JSON value.
            String requestBody = "{\"query\": \"query {news {items(categoryId: 1, limit: 3, dateEnd: " + (System.currentTimeMillis() / 1000) + ", order: \\\"-published_at\\\") {id, slug, title, link}}}\"}";
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            JSONObject jsonResponse = new JSONObject(response.toString());
            // Only the first two of up to three items are read. Fewer than two items, or a missing
            // title or link, throws and drops the news update.
            String firstTitle = jsonResponse.getJSONObject("data").getJSONObject("news").getJSONArray("items").getJSONObject(0).getString("title");
            String secondTitle = jsonResponse.getJSONObject("data").getJSONObject("news").getJSONArray("items").getJSONObject(1).getString("title");
            String firstLink = jsonResponse.getJSONObject("data").getJSONObject("news").getJSONArray("items").getJSONObject(0).getString("link");
            String secondLink = jsonResponse.getJSONObject("data").getJSONObject("news").getJSONArray("items").getJSONObject(1).getString("link");


            views.setTextViewText(R.id.news_first_row, firstTitle);
            views.setTextViewText(R.id.news_second_row, secondTitle);

            // The tracking suffix is appended, starting with "?", to the link as given; request
            // codes 2 and 3 keep these taps apart from the rate taps.
            Intent intentFirstNews = new Intent(Intent.ACTION_VIEW, Uri.parse(firstLink + "?am_widget=cbrf_news&am_source=news&am_os=android"));
            PendingIntent pIntentFirstNews = PendingIntent.getActivity(context, 2, intentFirstNews, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.news_first_row, pIntentFirstNews);

            Intent intentSecondNews = new Intent(Intent.ACTION_VIEW, Uri.parse(secondLink + "?am_widget=cbrf_news&am_source=news&am_os=android"));
            PendingIntent pIntentSecondNews = PendingIntent.getActivity(context, 3, intentSecondNews, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.news_second_row, pIntentSecondNews);

            // Pushes the shared views, including any rate fields set by then.
            appWidgetManager.updateAppWidget(appWidgetId, views);




        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void scheduleUpdates(Context context) {
        Intent intent = new Intent(context, CurrencyNewsWidget.class);
        // The update action with the placed widgets' ids, which AppWidgetProvider routes to onUpdate.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CurrencyNewsWidget.class)));
        // Request code 0 with an identical intent yields the same PendingIntent, so scheduling
        // again replaces the earlier alarm instead of adding one; its ids are brought up to date.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // ELAPSED_REALTIME does not wake the device; a due alarm fires when the device next
            // wakes. The first alarm is one hour from now, then hourly, and repeating alarms may
            // be delivered inexactly.
            long updateInterval = AlarmManager.INTERVAL_HOUR;
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, updateInterval, pendingIntent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own RemoteViews and its own pair of threads.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        // Rescheduling on every update moves the next alarm to one hour after this call, so
        // alarm-driven runs keep an hourly rhythm.
        scheduleUpdates(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs when the first instance is placed and logs an install event tagged with the widget
        // name.
        Bundle bundle = new Bundle();
        bundle.putString("widget_name", "cbrf_news");
        FirebaseAnalytics.getInstance(context).logEvent("install_cbrf_news_widget", bundle);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last instance is removed and logs the matching uninstall event.
        Bundle bundle = new Bundle();
        bundle.putString("widget_name", "cbrf_news");
        FirebaseAnalytics.getInstance(context).logEvent("uninstall_cbrf_news_widget", bundle);
    }
}
