/*
 * Forwards time broadcasts to the service: on a zone change it first points the provider's
 * calendar at the new zone, then for every action it redraws all widgets.
 */
package com.gardenor.mainclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimeZone;

class TimeChangeReceiver extends BroadcastReceiver {
    final CWMainClockAppWidgetService service;

    TimeChangeReceiver(CWMainClockAppWidgetService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.w("MainClock", "CWMainClockAppWidgetService::onReceive(): intent is null");
            return;
        }

        final String action = intent.getAction();
        Log.w("MainClock", "CWMainClockAppWidgetService::onReceive(): action(" + action + ")");

        if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // The extra holds a zone ID; TimeZone.getTimeZone returns GMT for an ID it does not
            // recognise.
            final String tz = intent.getStringExtra("time-zone");
            CWMainClockAppWidgetProvider.setTimeZone(TimeZone.getTimeZone(tz));
        }

        service.updateAllWidgets();
    }
}
