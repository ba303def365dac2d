/*
 * Robolectric tests for MainActivity2's confirm button, which check the su log it produces. The
 * await and suLog helpers come from MainActivityTest, which shares this log file.
 */
package com.example.changeresulation;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    /**
     * The path is relative to the test working directory, and the file is deleted before each test
     * so earlier output never counts.
     */
    static final File SU_LOG = new File("stubs/su.log");

    @Before
    public void clearLog() {
        SU_LOG.delete();
    }

    private MainActivity2 confirm(String latitude, String longitude) {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((EditText) activity.findViewById(R.id.etLocation1)).setText(latitude);
        ((EditText) activity.findViewById(R.id.etLocation2)).setText(longitude);
        activity.findViewById(R.id.btnConfirm).performClick();
        return activity;
    }

    @Test
    public void confirmSendsGpsFixLongitudeFirst() throws Exception {
        confirm("31.5", "121.25");
        // The writes can land after performClick returns, so this polls until exactly two lines
        // exist before comparing.
        MainActivityTest.await(() -> MainActivityTest.suLog().size() == 2);
        // Longitude comes before latitude in the geo fix line.
        assertEquals(Arrays.asList("settings put secure location_providers_allowed +gps", "geo fix 121.25 31.5"),
                Files.readAllLines(SU_LOG.toPath()));
    }

    @Test
    public void blankOrNonNumericFieldSendsNothing() {
        confirm("31.5", "  ");
        confirm("abc", "121.25");
        // Neither bad input may have written anything, so the file must still be absent.
        assertEquals(false, SU_LOG.exists());
    }
}
