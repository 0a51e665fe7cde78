/*
 * Keeps the home-screen widget current and turns a tap on it into opening MainActivity. The
 * system's update and resize callbacks both rebuild every widget through
 * EasyBillsHelper.updateWidgets, and onReceive catches OPENAPP_ACTION before the base class
 * dispatches the broadcast.
 */
package com.aa3.easybillsreminder;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aa3.easybillsreminder.support.EasyBillsHelper;

/**
 * Home-screen widget with the payable totals. The content is filled by
 * EasyBillsHelper.updateWidgets; a tap on the widget comes back here as OPENAPP_ACTION.
 */
public class WidgetProvider extends AppWidgetProvider {

    public static final String OPENAPP_ACTION = "com.aa3.easybillsreminder.OPENAPP_ACTION";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rebuilds every widget known to the manager, not just the ids passed in, so the
        // appWidgetIds array is not used.
        EasyBillsHelper.updateWidgets(context, appWidgetManager);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The rows shown depend on the widget's height, so a resize refreshes the widget
        EasyBillsHelper.updateWidgets(context, appWidgetManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (OPENAPP_ACTION.equals(intent.getAction())) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // A receiver's context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        } else {
            // All other broadcasts, including the system's widget updates, go to
            // AppWidgetProvider, which routes them to onUpdate or onAppWidgetOptionsChanged.
            super.onReceive(context, intent);
        }
    }
}
