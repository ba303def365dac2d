/*
 * Robolectric tests that press MainActivity's button, start by hand the services it requested, and
 * then check the su log and the status text. Every test begins with the log deleted. Each
 * controller a test creates is recorded and destroyed afterwards, and the teardown then waits
 * until no thread is running ContinuousService's nested-class code, so a leftover worker cannot
 * write into the next test's log. await polls a condition while idling the main looper, which is
 * what delivers the EventBus MAIN updates to the status view.
 */
package com.example.changeresulation;

import static com.example.changeresulation.MainActivity2Test.SU_LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the app as its launcher does: MainActivity, then the services that its button asks for. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * SIZE is expected on every pass, while DENSITY is expected only when the box was ticked.
     */
    private static final String SIZE = "wm size 720x1280";
    private static final String DENSITY = "wm density 320";

    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void clearLog() {
        SU_LOG.delete();
    }

    @After
    public void destroyServices() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Destroying a controller does not prove its worker ended, so this waits up to the await
        // limit and fails if any thread survives.
        await(() -> workers() == 0);
    }

    /**
     * The click only records start requests on the activity's shadow; nothing runs until run is
     * called.
     */
    private MainActivity pressStart(String su, boolean density) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etSuStr)).setText(su);
        ((CheckBox) activity.findViewById(R.id.cbDpi)).setChecked(density);
        activity.findViewById(R.id.tvConfirm).performClick();
        return activity;
    }

    /** Runs the service that the context asked for next. */
    private <T extends Service> ServiceController<T> run(Class<T> type, ContextWrapper context) {
        // This takes the oldest queued request, so callers must run services in the order they
        // were started: ContinuousService first, then FloatingWindowService.
        Intent intent = shadowOf(context).getNextStartedService();
        // Flags 0 and start id 1 stand for a first start; later restarts use id 2.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** The activity's window comes first. */
    private static View overlay(FloatingWindowService floating) {
        ShadowWindowManagerImpl windows = Shadow.extract(floating.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().get(windows.getViews().size() - 1);
    }

    static List<String> suLog() {
        try {
            return Files.readAllLines(SU_LOG.toPath());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private static int workers() {
        int count = 0;
        // Nested and anonymous classes have names containing "$", and the break counts each
        // matching thread once, however many frames match.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(ContinuousService.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    static void await(BooleanSupplier condition) throws Exception {
        // The loop makes at most 300 tries of 50 ms, about 15 seconds in all, and idles the main
        // looper on each try. The final assert checks again, so a timeout fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startRunsTheLoopAndCountsPasses() throws Exception {
        MainActivity activity = pressStart("su", true);
        run(ContinuousService.class, activity);
        // A reset time of 1 is expected after this single start.
        await(() -> status(activity).matches("Passes: \\d+  Start: 1"));
        List<String> log = suLog();
        // More than one SIZE line shows that the loop repeated rather than ran once.
        assertTrue(Collections.frequency(log, SIZE) > 1);
        assertTrue(log.contains(DENSITY));
    }

    @Test
    public void untickedDensitySendsOnlyTheSize() throws Exception {
        run(ContinuousService.class, pressStart("su", false));
        // Waiting for three passes gives DENSITY room to appear before its absence is checked.
        await(() -> Collections.frequency(suLog(), SIZE) > 2);
        assertEquals(false, suLog().contains(DENSITY));
    }

    @Test
    public void blankSuStartsNothing() {
        MainActivity activity = pressStart("  ", true);
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutOverlayPermissionItsScreenOpens() {
        MainActivity activity = pressStart("su", false);
        // No overlay permission was granted, so the settings screen is the activity requested.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startWithoutExtrasOrIntentRunsTheLoop() throws Exception {
        // The floating button's start on a fresh service, then the system's sticky recreation.
        ServiceController<ContinuousService> loop = Robolectric.buildService(ContinuousService.class).create().startCommand(0, 1);
        services.add(loop);
        // A null intent with start id 2 must still start the loop, and the wait also requires that
        // only one worker exists afterwards.
        loop.get().onStartCommand(null, 0, 2);
        await(() -> suLog().contains(SIZE) && workers() == 1);
    }

    @Test
    public void floatingButtonRestartsTheLoopWithOneWorker() throws Exception {
        // With the permission granted, the click starts FloatingWindowService instead of opening
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = pressStart("su", true);
        ServiceController<ContinuousService> loop = run(ContinuousService.class, activity);
        FloatingWindowService floating = run(FloatingWindowService.class, activity).get();
        View button = overlay(floating);
        assertEquals(R.id.tvButton, button.getId());
        button.performClick();
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
        // Clearing the log here means the later SIZE and DENSITY lines can only come from the
        // restarted loop.
        SU_LOG.delete();
        // The button's request goes to the same service instance as start id 2, which should reset
        // the status to Start: 2 while keeping a single worker and density output.
        loop.withIntent(shadowOf(floating).getNextStartedService()).startCommand(0, 2);
        await(() -> status(activity).endsWith("Start: 2") && workers() == 1);
        assertTrue(suLog().containsAll(Arrays.asList(SIZE, DENSITY)));
    }
}
