/*
 * Draws a digital clock home-screen widget as RemoteViews made of digit, AM/PM, weekday, month and
 * slogan images, and keeps a background service and a repeating alarm alive while any widget
 * exists. onUpdate stores the widget count in the default shared preferences, draws the passed
 * widgets, schedules a five-minute ACTION_RESTART_SERVICE broadcast and starts
 * CWMainClockAppWidgetService. onDeleted lowers that count and, at zero, cancels the alarm and
 * stops the service. onReceive handles taps, which carry CATEGORY_ALTERNATIVE and a "custom:" data
 * URI, and the alarm broadcast. The static calendar is shared with the service and
 * TimeChangeReceiver through buildRemoteViews and setTimeZone.
 */
package com.gardenor.mainclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.gardenor.cwappcert.CWAppCert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

public class CWMainClockAppWidgetProvider extends AppWidgetProvider {
    /**
     * Used by this provider and by the service to look up every installed widget id.
     */
    public final static ComponentName providerComponent = new ComponentName("com.gardenor.mainclock", "com.gardenor.mainclock.CWMainClockAppWidgetProvider");
    /**
     * Indexed by a single digit 0 to 9; for the hour's tens place only 0 or 1 occurs, since hours
     * run 1 to 12.
     */
    private static final int[] timeDigitImages = {
        R.drawable.mainclock_time_0,
        R.drawable.mainclock_time_1,
        R.drawable.mainclock_time_2,
        R.drawable.mainclock_time_3,
        R.drawable.mainclock_time_4,
        R.drawable.mainclock_time_5,
        R.drawable.mainclock_time_6,
        R.drawable.mainclock_time_7,
        R.drawable.mainclock_time_8,
        R.drawable.mainclock_time_9
    };
    private static final int[] minuteDigitImages = {
        R.drawable.mainclock_minute_0,
        R.drawable.mainclock_minute_1,
        R.drawable.mainclock_minute_2,
        R.drawable.mainclock_minute_3,
        R.drawable.mainclock_minute_4,
        R.drawable.mainclock_minute_5,
        R.drawable.mainclock_minute_6,
        R.drawable.mainclock_minute_7,
        R.drawable.mainclock_minute_8,
        R.drawable.mainclock_minute_9
    };

    /**
     * Indexed by DAY_OF_WEEK minus 1, so Calendar.SUNDAY (1) maps to index 0 and SATURDAY (7) to
     * index 6.
     */
    private static final int[] weekdayImages = {
        R.drawable.mainclock_days_sunday,
        R.drawable.mainclock_days_monday,
        R.drawable.mainclock_days_tuesday,
        R.drawable.mainclock_days_wednesday,
        R.drawable.mainclock_days_thursday,
        R.drawable.mainclock_days_friday,
        R.drawable.mainclock_days_saturday
    };

    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so JANUARY (0) picks the first
     * entry.
     */
    private static final int[] monthImages = {
        R.drawable.mainclock_month_january,
        R.drawable.mainclock_month_february,
        R.drawable.mainclock_month_march,
        R.drawable.mainclock_month_april,
        R.drawable.mainclock_month_may,
        R.drawable.mainclock_month_june,
        R.drawable.mainclock_month_july,
        R.drawable.mainclock_month_august,
        R.drawable.mainclock_month_september,
        R.drawable.mainclock_month_october,
        R.drawable.mainclock_month_november,
        R.drawable.mainclock_month_decepber
    };

    /**
     * One of these four is chosen at random on each portrait redraw.
     */
    private static final int[] statementImages = {
        R.drawable.mainclock_breaktime,
        R.drawable.mainclock_enjoytime,
        R.drawable.mainclock_happytime,
        R.drawable.mainclock_partytime
    };

    /**
     * Day of month 1 to 31 gives a tens digit of 0 to 3 and a units digit of 0 to 9.
     */
    private static final int[] dayDigitImages = {
        R.drawable.mainclock_day_no_0,
        R.drawable.mainclock_day_no_1,
        R.drawable.mainclock_day_no_2,
        R.drawable.mainclock_day_no_3,
        R.drawable.mainclock_day_no_4,
        R.drawable.mainclock_day_no_5,
        R.drawable.mainclock_day_no_6,
        R.drawable.mainclock_day_no_7,
        R.drawable.mainclock_day_no_8,
        R.drawable.mainclock_day_no_9
    };

    /**
     * Null until setTimeZone, onUpdate or the first buildRemoteViews assigns it; one instance is
     * reused by every redraw in the process.
     */
    private static Calendar calendar;

    private static int readIntPreference(Context context, String key, int defValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defValue);
    }

    /**
     * The data URI gives each id a distinct intent for PendingIntent matching, since data takes
     * part in intent equality while extras do not; onReceive parses the number back from the
     * scheme-specific part, e.g. id 1 gives "custom:1", then "1".
     */
    private static PendingIntent createUpdatePendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent();
        intent.setClass(context, CWMainClockAppWidgetProvider.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse("custom:" + appWidgetId));
        return PendingIntent.getBroadcast(context, 0 /* no requestCode */,
                intent, 0 /* no flags */);
    }

    /**
     * Replaces the calendar instead of changing its zone, so the next buildRemoteViews draws in
     * the new zone until onUpdate resets it to the default.
     */
    public static void setTimeZone(TimeZone timeZone) {
        calendar = Calendar.getInstance(timeZone);
    }

    // Checks whether the vendor name on a fixed line of /proc/cpuinfo starts with "GARDENOR".
    public static boolean hasGardenorCpu() {
        final String CMD = "/system/bin/sh";
        final String PARAM = "-c";
        final String FILENAME = "/proc/cpuinfo";
        final String gardenor = "GARDENOR";
        final int SPLIT_MAX = 3;
        final int LINE_MAX = 9;
        boolean ret = false;
        java.lang.Process process = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufReader = null;

        try {
            // Runs cat through the shell and reads its standard output line by line.
            process = Runtime.getRuntime().exec(new String[]{CMD, PARAM, "cat " + FILENAME});
            inputStream = process.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufReader = new BufferedReader(inputStreamReader, 1024);
            String strLine = null;
            int lineNum = 0;

            while ((strLine = bufReader.readLine()) != null) {
                // lineNum starts at 0, so only the tenth line of the output is examined.
                if (lineNum == LINE_MAX) {
                    // A line needs at least three space-separated fields. The first field and one
                    // space are dropped, and the remainder is compared case-insensitively. For
                    // example, "abc gardenor x" leaves "gardenor x", which matches.
                    String args[] = strLine.split("[ ]");
                    if (args != null && args.length > SPLIT_MAX - 1) {
                        strLine = strLine.substring(args[0].length() + 1);
                        if (strLine != null && strLine.toUpperCase().startsWith(gardenor))
                            ret = true;
                    }
                }
                lineNum++;
            }
        } catch (IOException e) {
            // An IOException leaves ret false, so a read failure counts as no match.
            e.printStackTrace();
        } finally {
            // Each stream is closed on its own, so a failure closing one does not skip the others.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ie) {
                    //donothing;
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ie) {
                    //donothing;
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                    //donothing;
                }
            }
        }

        return ret;
    }

    /**
     * A missing key reads as 0, so this is also true before onUpdate ever stored a count.
     */
    public static boolean isNoWidgetInstalled(Context context) {
        final int cnt = readIntPreference(context, "appwidget_count", 0);
        return cnt == 0;
    }

    public static RemoteViews buildRemoteViews(Context context) {
        // Falls back to the default zone when neither onUpdate nor setTimeZone has run in this
        // process.
        if (calendar == null)
            calendar = Calendar.getInstance(TimeZone.getDefault());

        // The calendar is reused, so it must be reset to now on every call.
        calendar.setTimeInMillis(System.currentTimeMillis());

        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.mainclock_appwidget);

        // HOUR runs 0 to 11, so midnight and noon become 12; e.g. 13:07 gives hour 1 with PM,
        // digits 0 and 1, and minute digits 0 and 7.
        int hour = calendar.get(Calendar.HOUR);
        if (hour == 0)
            hour = 12;

        int min = calendar.get(Calendar.MINUTE);
        int ampm = calendar.get(Calendar.AM_PM);

        final int hour10 = hour / 10;
        final int hour1 = hour % 10;
        final int min10  = min / 10;
        final int min1  = min % 10;

        updateViews.setImageViewResource(R.id.ampm, ampm == Calendar.AM ? R.drawable.mainclock_am : R.drawable.mainclock_pm);
        updateViews.setImageViewResource(R.id.hour1, timeDigitImages[hour10]); 
        updateViews.setImageViewResource(R.id.hour2, timeDigitImages[hour1]);
        updateViews.setImageViewResource(R.id.min1, minuteDigitImages[min10]);
        updateViews.setImageViewResource(R.id.min2, minuteDigitImages[min1]);

        // getOrientation returns the display rotation; only upright or upside-down shows the
        // divider, slogan and date, and other rotations leave those views as the layout defines
        // them.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        int rotation = display.getOrientation(); 
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            updateViews.setImageViewResource(R.id.divider, R.drawable.mainclock_bar);

            // Math.random is in [0, 1), so multiplying by 4 and truncating gives 0 to 3.
            final int randIdx = (int)(Math.random() * statementImages.length);
            updateViews.setImageViewResource(R.id.statement, statementImages[randIdx]);

            final int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            updateViews.setImageViewResource(R.id.week, weekdayImages[day]);
            
            final int month = calendar.get(Calendar.MONTH);
            updateViews.setImageViewResource(R.id.month, monthImages[month]);
            
            updateViews.setImageViewResource(R.id.dot, R.drawable.mainclock_day_dot);
            final int day_no = calendar.get(Calendar.DAY_OF_MONTH);
            final int day_no10 = day_no / 10;
            final int day_no1  = day_no % 10;
            updateViews.setImageViewResource(R.id.day1, dayDigitImages[day_no10]);
            updateViews.setImageViewResource(R.id.day2, dayDigitImages[day_no1]);
        }

        // Every widget's tap uses id 1, which makes onReceive start the service before redrawing.
        updateViews.setOnClickPendingIntent(R.id.overlay, createUpdatePendingIntent(context, 1));

        return updateViews;
    }

    private static void writeIntPreference(final Context context, final String key, int value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // commit writes synchronously, so a following read in the same process sees the new value.
        edit.commit();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The count drops by one per call, whatever the length of appWidgetIds.
        int cnt = readIntPreference(context, "appwidget_count", 0);

        cnt -= 1;
        // A stored 0 or missing count returns here, leaving the preference unchanged and the
        // service running.
        if (cnt < 0)
            return;

        Log.i("MainClock", "CWMainClockAppWidgetProvider::onDeleted(): cnt(" + cnt + ")");

        writeIntPreference(context, "appwidget_count", cnt);

        if (cnt == 0) {
            Log.i("MainClock", "CWMainClockAppWidgetProvider::onDeleted(): stopService...");

            // Built like the intent in onUpdate (same action, no data, no component), so the
            // PendingIntent matches and cancel removes that alarm.
            Intent intent = new Intent("com.gardenor.mainclock.ACTION_RESTART_SERVICE"); 
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            Intent serviceIntent = new Intent(context, CWMainClockAppWidgetService.class);
            context.stopService(serviceIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches update, delete and other widget broadcasts to onUpdate and
        // onDeleted before the device check below runs.
        super.onReceive(context, intent);

        // hasGardenorCpu starts a shell process, so every broadcast costs one process.
        if (!CWAppCert.isCertifiedDevice() || !hasGardenorCpu()) {
            Toast.makeText(context, context.getResources().getString(R.string.toast_msg_cannot_run_app), Toast.LENGTH_LONG).show();
            return;
        }

        if (intent == null) {
            Log.e("MainClock", "CWMainClockAppWidgetProvider::onReceive(): intent is null");
            return;
        }

        final String action = intent.getAction();
        
        // Tap intents from createUpdatePendingIntent are recognised by this category rather than
        // by an action.
        if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(providerComponent);

            Uri data = intent.getData();
            // Expects a numeric data URI such as "custom:1" as createUpdatePendingIntent builds.
            int widgetId = Integer.parseInt(data.getSchemeSpecificPart());

            if (widgetId == 1) {
                Log.i("MainClock", "CWMainClockAppWidgetProvider::onReceive(): startService...");
                Intent serviceIntent = new Intent(context, CWMainClockAppWidgetService.class);
                context.startService(serviceIntent);
            }

            final int N = appWidgetIds.length;
            // Each widget gets its own freshly built views, so each may show a different random
            // slogan.
            for (int i = 0; i < N; ++i) {
                int[] appWidgetId = new int[]{appWidgetIds[i]};
                RemoteViews updateViews = buildRemoteViews(context);
                appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            }
        } else if (action != null) {
            // Fired by the repeating alarm from onUpdate; starting a running service only calls
            // onStartCommand again, where init returns early.
            if (action.equals("com.gardenor.mainclock.ACTION_RESTART_SERVICE")) {
                Log.i("MainClock", "CWMainClockAppWidgetProvider::onReceive(): reStartService...");
                Intent serviceIntent = new Intent(context, CWMainClockAppWidgetService.class);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Stores the number of installed widgets, whichever ids are passed.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Only the certification check applies here; the CPU check runs in onReceive.
        if (!CWAppCert.isCertifiedDevice()) {
            Toast.makeText(context, context.getResources().getString(R.string.toast_msg_cannot_run_app), Toast.LENGTH_LONG).show();
            return;
        }

        // Every installed widget, so a refresh or reboot that calls onUpdate again counts none twice.
        int cnt = appWidgetManager.getAppWidgetIds(providerComponent).length;

        writeIntPreference(context, "appwidget_count", cnt);

        // Resets to the default zone, replacing any zone set earlier through setTimeZone.
        calendar = Calendar.getInstance(TimeZone.getDefault());

        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            int[] appWidgetIdT = new int[]{appWidgetId};
            RemoteViews updateViews = buildRemoteViews(context);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetIdT, updateViews);
        }

        Log.i("MainClock", "CWMainClockAppWidgetProvider::onUpdate(): startService...cnt(" + cnt + ")");

        Intent intent = new Intent("com.gardenor.mainclock.ACTION_RESTART_SERVICE"); 
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the first broadcast is due at once, then
        // every 60000*5 ms, i.e. five minutes, and FLAG_UPDATE_CURRENT keeps one PendingIntent so
        // a later onUpdate replaces this alarm instead of adding another.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60000*5, pendingIntent);
        Intent serviceIntent = new Intent(context, CWMainClockAppWidgetService.class);
        context.startService(serviceIntent);
    }
}
