package com.gardenor.mainclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainClockWidgetTest {
    private Application app;
    private AppWidgetManager appWidgetManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appWidgetManager = AppWidgetManager.getInstance(app);
        CWMainClockAppWidgetProvider.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private void bindWidget(int id) {
        shadowOf(appWidgetManager).bindAppWidgetId(id, CWMainClockAppWidgetProvider.providerComponent);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingAWidgetIsRefusedByTheCertificationCheck() {
        final int id = 1;
        bindWidget(id);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(CWMainClockAppWidgetProvider.providerComponent)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        assertEquals(app.getString(R.string.toast_msg_cannot_run_app), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("appwidget_count"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
