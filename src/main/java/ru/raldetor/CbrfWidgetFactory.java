/*
 * Supplies the rows of a widget's collection view, one per currency rate. On each refresh
 * onDataSetChanged clears the rows, starts an asynchronous POST through fetchRates and then blocks
 * for up to about five seconds. Volley's response callback runs on another thread, fills items and
 * rewrites this widget's cache of chosen rows; the two sides coordinate through the factory's own
 * monitor and through whether items is empty. If nothing arrived, items becomes a failure
 * placeholder followed by the cached rows from loadList, and getViewAt renders row 0 as a failure
 * message. Each preference name carries appWidgetId, so several widgets keep separate settings and
 * caches.
 */
package ru.raldetor;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CbrfWidgetFactory implements RemoteViewsService.RemoteViewsFactory {


    /**
     * Rows the host reads through getCount and getViewAt. The response callback appends to it only
     * while it is empty, and onDataSetChanged swaps in a placeholder plus cached rows when it
     * stays empty.
     */
    public ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Last rows of the chosen currencies (usd and eur if none) from a response. saveList persists
     * them, and they are appended after a placeholder row when a refresh yields nothing.
     */
    public ArrayList<JSONObject> savedItems = new ArrayList<>();
    public Context context;
    public SharedPreferences prefs;
    public SimpleDateFormat timeFormat;
    /**
     * Part of every preference name used here; falls back to INVALID_APPWIDGET_ID when the
     * launching intent lacks the extra.
     */
    public int appWidgetId = 0;
    /**
     * True after a refresh in which no rows arrived in time; getViewAt then overwrites row 0 with
     * a failure message.
     */
    public boolean loadFailed;
    /**
     * Counts the one-second waits in onDataSetChanged. It is capped at 5 and reset to 0 when each
     * refresh ends.
     */
    public int retryCount;

    public CbrfWidgetFactory(Context context, Intent intent) {
        // Built by CbrfWidgetService with the application context and the intent the collection
        // was bound with, which carries the widget's id.
        this.context = context;
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        items = new ArrayList<>();
        // Only loads the cache into savedItems; items stays empty until the first onDataSetChanged
        // fills it.
        loadList();
    }

    @Override
    public void onDataSetChanged() {
        // Cleared first because both the wait loop and the callback's waiting flag test for
        // emptiness. Leftover rows would end the loop at once and make the callback skip the new
        // rows.
        items.clear();
        fetchRates();
        // The request answers asynchronously; wait up to 5 seconds for items to arrive
        while (items.isEmpty() && retryCount < 5) {
            retryCount++;
            try {
                // Volley delivers the response on the main thread while this method runs on a
                // factory thread, so sleeping here does not hold up the callback. Example: an
                // answer after 2.5 s is seen when the third check finds items filled; with no
                // answer the loop ends after five sleeps.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current sleep short; the loop still counts it and
                // goes on.
                e.printStackTrace();
            }
        }

        // Under the lock that the response callback takes, so an answer is either all in before
        // this check or, coming later, finds the list filled and leaves it.
        synchronized (this) {
            // Still empty means no rows in time: an error response, a JSON error, no matching
            // code, or an answer still on its way.
            if (items.isEmpty()) {
                loadFailed = true;
                // Placeholder row with no iname key. getViewAt's lookups throw on it, so it shows
                // only the failure text.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("information", "empty");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                items.add(jsonObject);
                // Reloads savedItems from the stored cache before appending it, so the rows behind
                // the placeholder are the last persisted list; an absent or empty cache leaves
                // only the placeholder.
                loadList();
                items.addAll(savedItems);
            } else {
                loadFailed = false;
            }
        }
        retryCount = 0;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Preferences are reread for every row, so a theme change shows on the next render without
        // a new fetch.
        prefs = context.getSharedPreferences("cbrf_widget_pref", Context.MODE_PRIVATE);
        String theme = prefs.getString("widget_theme_" + appWidgetId, "light");
        String showTomorrow = prefs.getString("widget_tomorrow_" + appWidgetId, "false");

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.list_item);
            if (position >= 0 && position < items.size()) {
                // The dark theme gets font_black for the three text fields and any other value
                // gets font_white.
                if (theme.equals("dark")) {
                    remoteViews.setTextColor(R.id.course_message, context.getResources().getColor(R.color.font_black));
                    remoteViews.setTextColor(R.id.today_rate, context.getResources().getColor(R.color.font_black));
                    remoteViews.setTextColor(R.id.tomorrow_rate, context.getResources().getColor(R.color.font_black));
                } else {
                    remoteViews.setTextColor(R.id.course_message, context.getResources().getColor(R.color.font_white));
                    remoteViews.setTextColor(R.id.today_rate, context.getResources().getColor(R.color.font_white));
                    remoteViews.setTextColor(R.id.tomorrow_rate, context.getResources().getColor(R.color.font_white));
                }
                try {
                    // Icon drawable name comes from the lower-cased code, e.g. iname "USD" gives
                    // ico_usd; an unknown name makes getIdentifier return 0.
                    String iconName = "ico_" + items.get(position).get("iname").toString().toLowerCase();
                    int iconResourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                    remoteViews.setImageViewResource(R.id.iv, iconResourceId);
                    // Label is multiplier, a space and the upper-cased code, e.g. multiplier 100
                    // and iname jpy give "100 JPY".
                    remoteViews.setTextViewText(R.id.course_message, items.get(position).get("multiplier").toString() + " " + items.get(position).get("iname").toString().toUpperCase());
                    remoteViews.setTextViewText(R.id.today_rate, items.get(position).get("rate").toString());
                    // A JSON null next_rate prints as the string "null", which marks a row with no
                    // tomorrow rate; only then is today's change shown.
                    if (items.get(position).get("next_rate") == null || ("null").equals(items.get(position).get("next_rate").toString())) {
                        Log.d("myLogs", "currencies next_rate " + items.get(position).get("next_rate"));
                        // Example: change 0.1234 shows "+0.1234" in green, -0.5 shows "-0.5000" in
                        // red and 0 shows nothing. String.format uses the default locale, so the
                        // decimal separator can be a comma.
                        float change = Float.parseFloat(items.get(position).get("change").toString());
                        if (change > 0) {
                            remoteViews.setTextColor(R.id.today_change, context.getResources().getColor(R.color.green));
                            remoteViews.setTextViewText(R.id.today_change, String.format("+%.4f", change));
                        } else if (change < 0) {
                            remoteViews.setTextColor(R.id.today_change, context.getResources().getColor(R.color.red));
                            remoteViews.setTextViewText(R.id.today_change, String.format("%.4f", change));
                        } else {
                            remoteViews.setTextViewText(R.id.today_change, "");
                        }
                    } else {
                        remoteViews.setTextViewText(R.id.today_change, "");
                    }
                    SharedPreferences.Editor editor = prefs.edit();

                    // The flag is written for every row rendered, so its stored value follows
                    // whichever row was built last.
                    if (items.get(position).get("next_rate") != null && !("null").equals(items.get(position).get("next_rate").toString())) {
                        editor.putString("widget_tomorrow_" + appWidgetId, "true");
                        remoteViews.setTextViewText(R.id.tomorrow_rate, items.get(position).get("next_rate").toString());
                        // Tomorrow's change is shown only when next_rate differs from rate as
                        // text, and it reuses the change field rather than a difference of the
                        // two.
                        if (items.get(position).get("next_rate") != null && !items.get(position).get("rate").toString().equals(items.get(position).get("next_rate").toString())) {
                            float change = Float.parseFloat(items.get(position).get("change").toString());
                            if (change > 0) {
                                remoteViews.setTextColor(R.id.tomorrow_change, context.getResources().getColor(R.color.green));
                                remoteViews.setTextViewText(R.id.tomorrow_change, String.format("+%.4f", change));
                            } else if (change < 0) {
                                remoteViews.setTextColor(R.id.tomorrow_change, context.getResources().getColor(R.color.red));
                                remoteViews.setTextViewText(R.id.tomorrow_change, String.format("%.4f", change));
                            } else {
                                remoteViews.setTextViewText(R.id.tomorrow_change, "");
                            }
                        } else {
                            remoteViews.setTextViewText(R.id.tomorrow_change, "");
                        }
                    } else {
                        editor.putString("widget_tomorrow_" + appWidgetId, "false");
                        remoteViews.setTextViewText(R.id.tomorrow_rate, "-");
                        remoteViews.setTextViewText(R.id.tomorrow_change, "");
                    }
                    // commit saves synchronously before the row is returned.
                    editor.commit();

                } catch (JSONException e) {
                    // The placeholder row lands here at its first lookup, leaving its icon and
                    // texts unset until the failure overrides below.
                    e.printStackTrace();
                }



                // A fill-in intent naming MainActivity; it takes effect only when merged into a
                // pending-intent template set on the collection view.
                Intent clickIntent = new Intent(context, MainActivity.class);
                remoteViews.setOnClickFillInIntent(R.id.list_item, clickIntent);
                // After a failed refresh row 0 is the placeholder: the icon is cleared,
                // course_message gets the failure text and the today fields are blanked.
                if (loadFailed && position == 0) {
                    remoteViews.setImageViewResource(R.id.iv, 0);
                    remoteViews.setTextViewText(R.id.course_message, "Не удалось обновить курсы. Проверьте подключение.");
                    remoteViews.setTextViewText(R.id.today_rate, "");
                    remoteViews.setTextViewText(R.id.today_change, "");
                }
                return remoteViews;
            } else {
                return null;
            }

    }


    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public final void loadList() {

            // Replaces savedItems with the Gson-decoded list stored under "task list" in this
            // widget's own preferences file; an absent entry decodes to null and becomes an empty
            // list.
            SharedPreferences sPref = context.getSharedPreferences("datawidget" + appWidgetId, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = sPref.getString("task list", null);
            Type type = new TypeToken<ArrayList<JSONObject>>() {
            }.getType();
            ArrayList<JSONObject> cachedItems = gson.fromJson(json, type);
            if (cachedItems == null) {
                cachedItems = new ArrayList<>();
            }
            savedItems = cachedItems;
    }

    public final void saveList() {
        // Writes savedItems as Gson JSON under the key loadList reads. apply writes to disk later
        // but updates the in-memory preferences at once, so a following loadList sees the new
        // value.
        SharedPreferences sPref = context.getSharedPreferences("datawidget" + appWidgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(savedItems);
        ed.putString("task list", json);
        ed.apply();
    }

    public final void fetchRates() {
        // A new Volley queue is made on each refresh; the request is sent asynchronously and this
        // method returns at once.
        RequestQueue queue = Volley.newRequestQueue(context);
        prefs = context.getSharedPreferences("cbrf_widget_pref", Context.MODE_PRIVATE);
        // Chosen codes for this widget, read once here and captured by the callback, so a change
        // while the request is in flight is not seen.
        Set<String> currenciesSet = prefs.getStringSet("widget_currencies" + appWidgetId, new HashSet<>());
        Set<String> inamesSet = prefs.getStringSet("widget_currencies_iname" + appWidgetId, new HashSet<>());
        JSONArray currencies = new JSONArray();
        JSONArray inames = new JSONArray();

        for (String currency : currenciesSet) {
            currencies.put(currency);
        }
        for (String iname : inamesSet) {
            Log.d("myLogs","setIname put" + iname);
            inames.put(iname);
        }
        final JSONObject bodyJSONObject = new JSONObject();
        try {
            // The body only asks for the keyed listing; the callback then reads the response's
            // currencies object, keyed by currency code.
            bodyJSONObject.put("typeListing", "assoc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String apiUrl = "https://api-mob.rates-portal.example/v1/currency-cbrf/listing";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, apiUrl, bodyJSONObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        // onDataSetChanged waits on another thread. Under its lock the rows go in at
                        // once, and only into the list it still waits on, which is empty.
                        synchronized (CbrfWidgetFactory.this) {
                            boolean waiting = items.isEmpty();
                            try {
                                JSONObject currenciesObj = jsonResponse.getJSONObject("currencies");
                                Iterator<String> keys = currenciesObj.keys();

                                // An empty currencies object leaves savedItems as it was, so
                                // saveList below rewrites the previous cache.
                                if (keys.hasNext()) {
                                    savedItems.clear();
                                }

                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Entries whose value is not an object are skipped.
                                    if (currenciesObj.get(key) instanceof JSONObject) {
                                        // Keeps the entries of the chosen codes, or usd and eur when
                                        // none are chosen, whose value is an object, in the order the
                                        // response lists them.
                                        if (inamesSet.isEmpty() ? key.equals("usd") || key.equals("eur") : inamesSet.contains(key)) {
                                            // Example: with inamesSet {gbp} and keys usd, eur,
                                            // gbp, only gbp is kept.
                                            JSONObject currency = currenciesObj.getJSONObject(key);
                                            if (waiting) {
                                                items.add(currency);
                                            }
                                            // savedItems is filled even when waiting is false, so
                                            // a late answer still refreshes the cache that the
                                            // next failed refresh falls back on.
                                            savedItems.add(currency);
                                        }
                                    }
                                }
                                // Runs even when no code matched, in which case an empty list is
                                // stored.
                                saveList();
                            } catch (JSONException e) {
                                // A JSON error thrown before any row is added, such as a missing
                                // currencies object, skips saveList, and the wait in
                                // onDataSetChanged runs out.
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are only printed. items stays empty, and
                        // onDataSetChanged falls back after its wait.
                        error.printStackTrace();
                    }
                });

        queue.add(req);
    }
}
