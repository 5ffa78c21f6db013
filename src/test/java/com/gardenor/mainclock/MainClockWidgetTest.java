/*
 * Robolectric tests of the clock widget's provider and service. setUp pins the provider's zone to
 * UTC and takes the app, widget manager, default preferences and alarm manager. The helpers bind
 * ids, broadcast and drain the main looper, start the service, and apply the provider's
 * RemoteViews to a real view tree. Reading each ImageView's source drawable then checks the digits
 * and date. The tests cover drawing in portrait and landscape and redraws on time tick and zone
 * change. They also cover refusals (a toast and no service start) and the "appwidget_count"
 * preference that deletions count down and that decides whether a destroyed service restarts.
 */
package com.gardenor.mainclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainClockWidgetTest {
    /**
     * Test 243 sends this action bare, and test 257 wraps it in the repeating alarm that the last
     * deletion is expected to cancel.
     */
    private static final String RESTART_ACTION = "com.gardenor.mainclock.ACTION_RESTART_SERVICE";
    /** Wednesday 16 December 2026, 21:07 UTC. */
    private static final long WEDNESDAY_21_07 = Instant.parse("2026-12-16T21:07:00Z").toEpochMilli();

    private Application app;
    private AppWidgetManager appWidgetManager;
    private SharedPreferences prefs;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appWidgetManager = AppWidgetManager.getInstance(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The zone is held statically by the provider, so it is reset before every test; otherwise
        // it would carry over from an earlier test or follow the host's zone.
        CWMainClockAppWidgetProvider.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static void setClock(long millis) {
        // Robolectric's clock refuses to move backward and then returns false, so this assert
        // stops a test that would quietly draw a stale time; tests set earlier times before later
        // ones.
        assertTrue("the clock only moves forward", SystemClock.setCurrentTimeMillis(millis));
    }

    /**
     * Binding is what lets getViewFor(id) return the views pushed for that id later.
     */
    private void bindWidgets(int... ids) {
        for (int id : ids)
            shadowOf(appWidgetManager).bindAppWidgetId(id, CWMainClockAppWidgetProvider.providerComponent);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are only queued on the paused main looper; idling delivers them so the
        // asserts see the receivers' work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<CWMainClockAppWidgetService> startService() {
        // This runs onCreate and then onStartCommand with start id 1. The controller is returned
        // so a test can start the service again, as test 198 does with id 2, or destroy it.
        return Robolectric.buildService(CWMainClockAppWidgetService.class).create().startCommand(0, 1);
    }

    private View draw() {
        // The views are built from the current clock and display rotation and applied to a
        // throwaway parent, which gives a View tree without a widget host.
        return CWMainClockAppWidgetProvider.buildRemoteViews(app).apply(app, new FrameLayout(app));
    }

    /** The drawable resource an image view shows, or 0 when it shows none. */
    private static int shown(View root, int viewId) {
        final Drawable drawable = ((ImageView) root.findViewById(viewId)).getDrawable();
        // getCreatedFromResId gives the resource the drawable was loaded from, so it can be
        // compared with R.drawable ids; a view that is not an ImageView fails the cast.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private void assertRefused() {
        assertEquals(app.getString(R.string.toast_msg_cannot_run_app), ShadowToast.getTextOfLatestToast());
        // Refusal means both the toast and no service start; getNextStartedService also takes the
        // entry off Robolectric's queue.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * This counts only TimeChangeReceiver registrations, to check that the service registers one
     * however often it starts and none after destroy.
     */
    private int timeReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.getBroadcastReceiver() instanceof TimeChangeReceiver)
                count++;
        return count;
    }

    @Test
    public void addingAWidgetIsRefusedByTheCertificationCheck() {
        bindWidgets(1);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(CWMainClockAppWidgetProvider.providerComponent)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));

        assertRefused();
        // Refusal is expected to come before onUpdate's counting and alarm scheduling, so neither
        // the count nor an alarm appears.
        assertFalse(prefs.contains("appwidget_count"));
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void drawsTimeAndDateInPortrait() {
        // 00:05 UTC is drawn in 12-hour form as 12:05 AM, so the hour digits are 1 and 2, not 0
        // and 0.
        setClock(Instant.parse("2026-12-16T00:05:00Z").toEpochMilli());
        final View midnight = draw();
        assertEquals(R.drawable.mainclock_am, shown(midnight, R.id.ampm));
        assertEquals(R.drawable.mainclock_time_1, shown(midnight, R.id.hour1));
        assertEquals(R.drawable.mainclock_time_2, shown(midnight, R.id.hour2));

        // 21:07 becomes 9:07 PM: hour1 0, hour2 9, min1 0, min2 7, and day 16 gives day1 1 and
        // day2 6.
        setClock(WEDNESDAY_21_07);
        final View evening = draw();
        assertEquals(R.drawable.mainclock_pm, shown(evening, R.id.ampm));
        assertEquals(R.drawable.mainclock_time_0, shown(evening, R.id.hour1));
        assertEquals(R.drawable.mainclock_time_9, shown(evening, R.id.hour2));
        assertEquals(R.drawable.mainclock_minute_0, shown(evening, R.id.min1));
        assertEquals(R.drawable.mainclock_minute_7, shown(evening, R.id.min2));
        assertEquals(R.drawable.mainclock_bar, shown(evening, R.id.divider));
        // Any of the four statement images passes, since the test does not pin which one the
        // provider picks.
        assertTrue(Arrays.asList(R.drawable.mainclock_breaktime, R.drawable.mainclock_enjoytime,
                R.drawable.mainclock_happytime, R.drawable.mainclock_partytime)
                .contains(shown(evening, R.id.statement)));
        assertEquals(R.drawable.mainclock_days_wednesday, shown(evening, R.id.week));
        assertEquals(R.drawable.mainclock_month_decepber, shown(evening, R.id.month));
        assertEquals(R.drawable.mainclock_day_dot, shown(evening, R.id.dot));
        assertEquals(R.drawable.mainclock_day_no_1, shown(evening, R.id.day1));
        assertEquals(R.drawable.mainclock_day_no_6, shown(evening, R.id.day2));
    }

    @Test
    public void landscapeDrawsOnlyTheTime() {
        // A 90-degree rotation of the default display makes the provider draw the landscape form,
        // in which only the time images are set and the rest report 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        setClock(WEDNESDAY_21_07);
        final View view = draw();

        assertEquals(R.drawable.mainclock_pm, shown(view, R.id.ampm));
        assertEquals(R.drawable.mainclock_time_9, shown(view, R.id.hour2));
        assertEquals(R.drawable.mainclock_minute_7, shown(view, R.id.min2));
        for (int id : new int[]{R.id.divider, R.id.statement, R.id.week, R.id.month, R.id.dot, R.id.day1, R.id.day2})
            assertEquals(0, shown(view, id));
    }

    @Test
    public void timeTickRedrawsEveryWidgetWithTheCurrentMinute() {
        bindWidgets(1, 2);
        setClock(WEDNESDAY_21_07);
        // A second start, as a widget update or the restart alarm sends, keeps one receiver.
        startService().startCommand(0, 2);
        assertEquals(1, timeReceivers());

        // The tick carries no time, so each redraw reads the clock: first 21:07 gives 7, then
        // 60000 ms later 21:08 gives 8, on both bound widgets.
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        for (int id : new int[]{1, 2})
            assertEquals(R.drawable.mainclock_minute_7, shown(shadowOf(appWidgetManager).getViewFor(id), R.id.min2));

        setClock(WEDNESDAY_21_07 + 60000);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        for (int id : new int[]{1, 2})
            assertEquals(R.drawable.mainclock_minute_8, shown(shadowOf(appWidgetManager).getViewFor(id), R.id.min2));
    }

    @Test
    public void timeZoneChangeRedrawsInTheNewZone() {
        bindWidgets(1);
        setClock(WEDNESDAY_21_07);
        startService();

        // "time-zone" is the extra Android puts on ACTION_TIMEZONE_CHANGED. Tokyo is UTC+9, so
        // 21:07 UTC crosses midnight, which changes the AM/PM image, the weekday and the day
        // digit.
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        final View view = shadowOf(appWidgetManager).getViewFor(1);
        // 06:07 on Thursday 17 December in Tokyo.
        assertEquals(R.drawable.mainclock_am, shown(view, R.id.ampm));
        assertEquals(R.drawable.mainclock_time_6, shown(view, R.id.hour2));
        assertEquals(R.drawable.mainclock_days_thursday, shown(view, R.id.week));
        assertEquals(R.drawable.mainclock_day_no_7, shown(view, R.id.day2));
    }

    @Test
    public void tappingTheWidgetSendsCustomOneAndIsRefused() {
        bindWidgets(1);
        setClock(WEDNESDAY_21_07);
        // The views are pushed directly, bypassing the refused update path, so the overlay and its
        // click PendingIntent exist to be tapped.
        appWidgetManager.updateAppWidget(1, CWMainClockAppWidgetProvider.buildRemoteViews(app));

        shadowOf(appWidgetManager).getViewFor(1).findViewById(R.id.overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The tap's PendingIntent is recorded as the first broadcast; its data "custom:1" carries
        // the widget id, and the provider is then expected to refuse it.
        final Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("custom:1", sent.getDataString());
        assertTrue(sent.hasCategory(Intent.CATEGORY_ALTERNATIVE));
        assertRefused();
    }

    @Test
    public void restartAlarmReachesTheProviderAndIsRefused() {
        // The intent is sent with no component, so it reaches whichever receiver is registered for
        // the action; the test expects the provider's refusal.
        broadcast(new Intent(RESTART_ACTION));
        assertRefused();
    }

    @Test
    public void removingWidgetsCountsDownAndTheLastStopsTheService() {
        final Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(CWMainClockAppWidgetProvider.providerComponent);

        broadcast(new Intent(deleted).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        // A deletion with no stored count leaves nothing stored, rather than writing a negative
        // count.
        assertFalse(prefs.contains("appwidget_count"));

        // As onUpdate leaves them after two widgets were added.
        prefs.edit().putInt("appwidget_count", 2).commit();
        // This repeats every 300000 ms (60000 × 5); its PendingIntent must equal the one the
        // provider cancels for the count check below to see it go.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60000 * 5,
                PendingIntent.getBroadcast(app, 0, new Intent(RESTART_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));

        broadcast(new Intent(deleted).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        assertEquals(1, prefs.getInt("appwidget_count", -1));
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // Going from 2 to 1 keeps the alarm and the service; only the drop to 0 below removes
        // both.
        assertNull(shadowOf(app).getNextStoppedService());

        broadcast(new Intent(deleted).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
        assertEquals(0, prefs.getInt("appwidget_count", -1));
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(CWMainClockAppWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void destroyedServiceRestartsWhileWidgetsAreCounted() {
        prefs.edit().putInt("appwidget_count", 1).commit();
        // With a count of 1, destroy is expected to ask for a fresh start. The request is only
        // recorded, not run, so the receiver count shows the old instance unregistered.
        startService().destroy();
        assertEquals(CWMainClockAppWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(0, timeReceivers());

        prefs.edit().putInt("appwidget_count", 0).commit();
        startService().destroy();
        // With the count at 0, no restart is requested.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, timeReceivers());
    }
}
