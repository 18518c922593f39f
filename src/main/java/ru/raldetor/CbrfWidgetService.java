/*
 * Hands each collection-view binding a new rate-row factory built with the application context and
 * its intent.
 */
package ru.raldetor;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CbrfWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CbrfWidgetFactory(getApplicationContext(), intent);
    }
}
