/*
 * Configuration screen for one widget instance, opened with the widget ID in EXTRA_APPWIDGET_ID.
 * onCreate reads the ID and presets RESULT_CANCELED, then shows a theme radio group and a
 * multi-choice currency list. It restores the saved theme and the checked currencies from
 * cbrf_widget_pref. onClick reads the choices back and turns each checked list position into a
 * currency ID and an iname code through name-keyed maps. It stores the theme and both code sets
 * under keys suffixed with the widget ID, redraws the widget through CbrfWidget.updateWidget and
 * finishes with RESULT_OK. List positions come from the currencies array resource, so that array
 * and the lookup tables must stay in step.
 */
package ru.raldetor;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CbrfWidgetConfigActivity extends Activity {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an ID; every preference key
     * on this screen is built from it.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Carries the widget ID back to the host; it is built in onCreate and reused by onClick for
     * RESULT_OK.
     */
    public Intent resultIntent;
    public SharedPreferences sp;
    public ListView lvCurrency;
    /**
     * Display names from R.array.currencies; index i is the name shown at list position i, because
     * the adapter is built from the same resource.
     */
    public String[] currencies;
    /**
     * Rebuilt on each onClick from the checked rows, in ascending position order, together with
     * selectedCurInames.
     */
    public ArrayList<String> selectedCurIds;
    public ArrayList<String> selectedCurInames;
    public final String TAG = "myLogs";

    /**
     * Saves the chosen settings and closes the screen. It depends on onCreate having set widgetId,
     * resultIntent, lvCurrency and currencies.
     */
    public void onClick(View v) {

        // Получаем информацию о выбранной пользователем теме
        RadioGroup rgTheme = findViewById(R.id.rgTheme);
        int theme = rgTheme.getCheckedRadioButtonId();

        String themeName = "";
        // getCheckedRadioButtonId returns -1 when nothing is checked, and the default branch turns
        // that into "light", the same fallback CbrfWidget uses.
        switch (theme) {
            case R.id.rbDarkTheme:
                themeName = "dark";
                break;
            case R.id.rbLightTheme:
            default:
                themeName = "light";

        }

        // сопоставляем наименование валюты и ее ID
        HashMap<String, String> curIds = new HashMap<>();
        // Keyed by the exact display string from the currencies array; a name with no entry here
        // makes get return null, and that null is what goes into selectedCurIds.
        curIds.put("доллар США", "1"); curIds.put("евро", "4");
        curIds.put("российский рубль", "5"); curIds.put("гривна", "7");
        curIds.put("польский злотый", "8"); curIds.put("фунт стерлингов", "12");
        curIds.put("китайский юань", "13"); curIds.put("тенге", "14");
        curIds.put("швейцарский франк", "15"); curIds.put("чешская крона", "16");
        curIds.put("австралийский доллар", "17"); curIds.put("болгарский лев", "18");
        curIds.put("датская крона", "19"); curIds.put("иранский риал", "20");
        curIds.put("исландская крона", "21"); curIds.put("йена", "22");
        curIds.put("канадский доллар", "24"); curIds.put("кувейтский динар", "25");
        curIds.put("молдавский лей", "26"); curIds.put("норвежская крона", "27");
        curIds.put("СДР (Специальные права заимствования)", "28"); curIds.put("\u0441\u0438\u043d\u0433\u0430\u043f\u0443\u0440c\u043a\u0438\u0439 \u0434\u043e\u043b\u043b\u0430\u0440", "29");
        curIds.put("сом", "30"); curIds.put("турецкая лира", "31");
        curIds.put("шведская крона", "32");

        // сопоставляем наименование валюты и коды iname
        HashMap<String, String> curInames = new HashMap<>();
        // A second table keyed the same way, giving the lowercase code that onCreate maps back to
        // a list position; a name absent here likewise yields null.
        curInames.put("доллар США", "usd"); curInames.put("евро", "eur");
        curInames.put("китайский юань", "cny"); curInames.put("узбекскй сум", "uzs");
        curInames.put("турецкая лира", "try"); curInames.put("дирхам ОАЭ", "aed");
        curInames.put("таджикский сомони", "tjs"); curInames.put("белорусский рубль", "byn");
        curInames.put("армянский драм", "amd"); curInames.put("австралийский доллар", "aud");
        curInames.put("азербайджанский манат", "azn"); curInames.put("болгарский лев", "bgn");
        curInames.put("бразильский реал", "brl"); curInames.put("канадский доллар", "cad");
        curInames.put("швейцарский франк", "chf"); curInames.put("чешская крона", "czk");
        curInames.put("датская крона", "dkk"); curInames.put("египетский фунт", "egp");
        curInames.put("фунт стерлингов", "gbp"); curInames.put("грузинсикй лари", "gel");
        curInames.put("гонконский доллар", "hkd"); curInames.put("венгерский форинт", "huf");
        curInames.put("индонезийская рупия", "idr"); curInames.put("индийская рупия", "inr");
        curInames.put("японская йена", "jpy"); curInames.put("киргизский сом", "kgs");
        curInames.put("южнокорейскиая вона", "krw"); curInames.put("казахстанский тенге", "kzt");
        curInames.put("молдавский лей", "mdl"); curInames.put("норвежская крона", "nok");
        curInames.put("новозелансикй доллар", "nzd"); curInames.put("польский злотый", "pln");
        curInames.put("катарский риал", "qar"); curInames.put("румынский лей", "ron");
        curInames.put("сербский динар", "rsd"); curInames.put("шведская крона", "sek");
        curInames.put("\u0441\u0438\u043d\u0433\u0430\u043f\u0443\u0440c\u043a\u0438\u0439 \u0434\u043e\u043b\u043b\u0430\u0440", "sgd"); curInames.put("таиландский бат", "thb");
        curInames.put("туркменский манат", "tmt"); curInames.put("украинская гривна", "uah");
        curInames.put("вьетнамский донг", "vnd"); curInames.put("СДР", "xdr");
        curInames.put("южноафриканский рэнд", "zar");


        // получаем отмеченные элементы списка
        SparseBooleanArray sbArray = lvCurrency.getCheckedItemPositions();
        selectedCurIds = new ArrayList<>();
        selectedCurInames = new ArrayList<>();
        // The array can hold entries whose value is false for rows that were checked and later
        // unchecked, so each key is tested, not just listed. Example: checking rows 0 and 2 and
        // then unchecking 0 leaves {0:false, 2:true}, and only currencies[2] is looked up.
        for (int i = 0; i < sbArray.size(); i++) {
            int key = sbArray.keyAt(i);
            if (sbArray.get(key)) {
                selectedCurIds.add(curIds.get(currencies[key]));
                selectedCurInames.add(curInames.get(currencies[key]));
            }
        }


        // The same file and key prefixes are read by CbrfWidget.updateWidget and cleared by
        // CbrfWidget.onDeleted.
        SharedPreferences sp = getSharedPreferences("cbrf_widget_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("widget_theme_" + widgetId, themeName);
        // Converted to sets because SharedPreferences stores string collections only as sets; the
        // selection order is lost and duplicates collapse.
        Set<String> curIdsSet = new HashSet<>();
        Set<String> curInamesSet = new HashSet<>();
        curIdsSet.addAll(selectedCurIds);
        curInamesSet.addAll(selectedCurInames);
        editor.putStringSet("widget_currencies" + widgetId, curIdsSet);
        editor.putStringSet("widget_currencies_iname" + widgetId, curInamesSet);
        // commit is synchronous, so updateWidget below, and the list data refresh it signals, see
        // the new values.
        editor.commit();

        // Обновляем виджет с новыми параметрами
        CbrfWidget.updateWidget(this, AppWidgetManager.getInstance(this), sp, widgetId);
        // RESULT_OK with the widget ID tells the host that configuration succeeded and the widget
        // should stay.
        setResult(RESULT_OK, resultIntent);
        // debug message
        Log.d(TAG, "finish config " + widgetId);
        // Выходим из Activity конфигурации виджета
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // debug message
        Log.d(TAG, "onCreate config");

        // Loaded first so that onClick can map checked positions back to names.
        currencies = getResources().getStringArray(R.array.currencies);

        // Получаем widgetId из настроечной Activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // и проверяем его корректность
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Формируем намерение для возврата Activity виджета и помещаем в него результат
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Set before any UI so that leaving by Back, or by any path other than onClick, reports
        // cancellation; the host then discards the newly added widget.
        setResult(RESULT_CANCELED, resultIntent);
        setContentView(R.layout.cbrf_widget_config);

        sp = getSharedPreferences("cbrf_widget_pref", MODE_PRIVATE);

        // Установка из сохраненных настроек темы
        RadioGroup rgTheme = findViewById(R.id.rgTheme);
        // Unconfigured widgets default to "light", and any other stored value checks the dark
        // button; for the only two values onClick writes, this agrees with
        // CbrfWidget.updateWidget.
        String theme = sp.getString("widget_theme_" + widgetId, "light");
        if (theme.equals("light")) {
            rgTheme.check(R.id.rbLightTheme);
        } else {
            rgTheme.check(R.id.rbDarkTheme);
        }

        // Делаем lvCurrency с полиочками
        lvCurrency = findViewById(R.id.lvCurrency);
        // Multiple choice mode is what makes getCheckedItemPositions in onClick return the state
        // of each row.
        lvCurrency.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Получаем сохраненные предыдущие настройки в Set'e
        Set<String> curs = sp.getStringSet("widget_currencies" + widgetId, new HashSet<>());
        Set<String> iNames = sp.getStringSet("widget_currencies_iname" + widgetId, new HashSet<>());
        // Составляем массив с названиями валют
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.currencies,
                android.R.layout.simple_list_item_multiple_choice);
        lvCurrency.setAdapter(adapter);

        // сопоставляем ID валюты и её позицию в listview
        HashMap<String, Integer> curIdToListPosition = new HashMap<>();
        curIdToListPosition.put("1", 0);
        curIdToListPosition.put("4", 1);
        curIdToListPosition.put("5", 2);
        curIdToListPosition.put("7", 3);
        curIdToListPosition.put("8", 4);
        curIdToListPosition.put("12", 5);
        curIdToListPosition.put("13", 6);
        curIdToListPosition.put("14", 7);
        curIdToListPosition.put("15", 8);
        curIdToListPosition.put("16", 9);
        curIdToListPosition.put("17", 10);
        curIdToListPosition.put("18", 11);
        curIdToListPosition.put("19", 12);
        curIdToListPosition.put("20", 13);
        curIdToListPosition.put("21", 14);
        curIdToListPosition.put("22", 15);
        curIdToListPosition.put("24", 16);
        curIdToListPosition.put("25", 17);
        curIdToListPosition.put("26", 18);
        curIdToListPosition.put("27", 19);
        curIdToListPosition.put("28", 20);
        curIdToListPosition.put("29", 21);
        curIdToListPosition.put("30", 22);
        curIdToListPosition.put("31", 23);
        curIdToListPosition.put("32", 24);

        // сопоставляем код iname валюты и её ПОЗИЦИЮ в listview
        HashMap<String, Integer> curInameToListPosition = new HashMap<>();
        // Maps each stored iname code to its row, for example "gbp" to row 18; these positions
        // must follow the order of the currencies array.
        curInameToListPosition.put("usd", 0);
        curInameToListPosition.put("eur", 1);
        curInameToListPosition.put("cny", 2);
        curInameToListPosition.put("uzs", 3);
        curInameToListPosition.put("try", 4);
        curInameToListPosition.put("aed", 5);
        curInameToListPosition.put("tjs", 6);
        curInameToListPosition.put("byn", 7);
        curInameToListPosition.put("amd", 8);
        curInameToListPosition.put("aud", 9);
        curInameToListPosition.put("azn", 10);
        curInameToListPosition.put("bgn", 11);
        curInameToListPosition.put("brl", 12);
        curInameToListPosition.put("cad", 13);
        curInameToListPosition.put("chf", 14);
        curInameToListPosition.put("czk", 15);
        curInameToListPosition.put("dkk", 16);
        curInameToListPosition.put("egp", 17);
        curInameToListPosition.put("gbp", 18);
        curInameToListPosition.put("gel", 19);
        curInameToListPosition.put("hkd", 20);
        curInameToListPosition.put("huf", 21);
        curInameToListPosition.put("idr", 22);
        curInameToListPosition.put("inr", 23);
        curInameToListPosition.put("jpy", 24);
        curInameToListPosition.put("kgs", 25);
        curInameToListPosition.put("krw", 26);
        curInameToListPosition.put("kzt", 27);
        curInameToListPosition.put("mdl", 28);
        curInameToListPosition.put("nok", 29);
        curInameToListPosition.put("nzd", 30);
        curInameToListPosition.put("pln", 31);
        curInameToListPosition.put("qar", 32);
        curInameToListPosition.put("ron", 33);
        curInameToListPosition.put("rsd", 34);
        curInameToListPosition.put("sek", 35);
        curInameToListPosition.put("sgd", 36);
        curInameToListPosition.put("thb", 37);
        curInameToListPosition.put("tmt", 38);
        curInameToListPosition.put("uah", 39);
        curInameToListPosition.put("vnd", 40);
        curInameToListPosition.put("xdr", 41);
        curInameToListPosition.put("zar", 42);

        // отмечаем галкой в списке сохраненные ранее
        for (String code : iNames) {
            // Every code in the saved set must be a key in the map, because get returns null for
            // an unknown code and unboxing it for setItemChecked throws NullPointerException. The
            // set's iteration order does not matter, since each row is checked on its own.
            lvCurrency.setItemChecked(curInameToListPosition.get(code), true);
        }

    }
}
