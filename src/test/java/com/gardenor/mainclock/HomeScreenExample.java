/*
 * Plays the launcher on Robolectric: it binds widget id 1 to the clock provider, sends the update
 * broadcast for that id and runs the main looper so the provider handles it. It then prints the
 * latest toast and whether any views were pushed for the widget.
 */
package com.gardenor.mainclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the home screen's part on Robolectric. It adds one widget as a launcher does
 * and prints what came back. It asserts nothing and is not one of the tests; run it with
 * mvn -B test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {
    @Test
    public void addWidget() {
        final Application app = RuntimeEnvironment.getApplication();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        final int appWidgetId = 1;
        shadowOf(appWidgetManager).bindAppWidgetId(appWidgetId, CWMainClockAppWidgetProvider.providerComponent);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(CWMainClockAppWidgetProvider.providerComponent)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        // sendBroadcast only queues delivery on the main looper, so idling it runs the provider
        // before the prints read the results.
        shadowOf(Looper.getMainLooper()).idle();

        // The tests expect the refusal text from R.string.toast_msg_cannot_run_app here.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Widget " + appWidgetId + " shows: "
                + (shadowOf(appWidgetManager).getViewFor(appWidgetId) == null ? "nothing" : "the clock"));
    }
}
