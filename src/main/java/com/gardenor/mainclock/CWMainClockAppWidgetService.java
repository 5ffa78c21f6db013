/*
 * Keeps the widgets current by registering a TimeChangeReceiver at runtime for minute ticks and
 * clock, zone, date and configuration changes, each of which triggers updateAllWidgets. init
 * registers it once per instance, using a non-null appWidgetManager as the marker, and onDestroy
 * unregisters it.
 */
package com.gardenor.mainclock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class CWMainClockAppWidgetService extends Service {
    /**
     * Created in the constructor, so the same object is registered in init and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver mIntentReceiver;
    private AppWidgetManager appWidgetManager;

    public CWMainClockAppWidgetService() {
        mIntentReceiver = new TimeChangeReceiver(this);
    }

    /**
     * Requires init to have run, since appWidgetManager is null before that.
     */
    final void updateAllWidgets() {
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(CWMainClockAppWidgetProvider.providerComponent);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; ++i) {
            int[] appWidgetId = new int[]{appWidgetIds[i]};
            RemoteViews updateViews = CWMainClockAppWidgetProvider.buildRemoteViews(this);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void init() {
        // Already registered by an earlier start of this instance.
        if (appWidgetManager != null)
            return;

        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime, which is why this
        // service registers it.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mIntentReceiver, filter);
        Log.w("MainClock", "CWMainClockAppWidgetService::init(): registerReceiver...");
        
        appWidgetManager = AppWidgetManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Log.w("MainClock", "CWMainClockAppWidgetService::onDestroy(): unregisterReceiver...");
        unregisterReceiver(mIntentReceiver);
        // Restarts itself unless the stored widget count is zero.
        final boolean isLast = CWMainClockAppWidgetProvider.isNoWidgetInstalled(this);
        if (!isLast) {
            Log.w("MainClock", "CWMainClockAppWidgetService::onDestroy(): startService...");
            Intent serviceIntent = new Intent(this, CWMainClockAppWidgetService.class);
            startService(serviceIntent);
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onStart(Intent intent, int startId) {
        init();
    }

    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        // START_STICKY lets the system recreate the service after it is killed, and init then
        // registers the receiver again.
        return START_STICKY;
    }
}
