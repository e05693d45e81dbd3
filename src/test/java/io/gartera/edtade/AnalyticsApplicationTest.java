/*
 * Checks that the setup and calendar screens each report one screen view on every resume, by
 * counting the analytics library's debug log lines. The hits can be logged after the calls return,
 * so the test polls before it asserts.
 */
package io.gartera.edtade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsApplicationTest {

    /**
     * Counts the logged hit requests whose message names this screen; the trailing comma after the
     * name keeps "Setup" from also matching a longer screen name that starts with it.
     */
    static long screenViews(String screen) {
        return ShadowLog.getLogsForTag("GAv4").stream()
                .filter(log -> log.msg.startsWith("Hit delivery requested") && log.msg.contains("cd=" + screen + ",")).count();
    }

    @Test
    public void setupAndCalendarSendAScreenViewOnEveryResume() throws Exception {
        // Makes the GAv4 tag loggable at DEBUG so that its hit lines are recorded for screenViews
        // to read.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        App.install();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        // Pausing and then resuming gives the screen a second resume. With the one from setup(),
        // that makes the expected count two.
        setup.pause().resume();
        setup.get().edtResId.setText("1234");
        setup.get().btnSubmit.performClick();
        Robolectric.buildActivity(CalendarActivity.class, shadowOf(setup.get()).getNextStartedActivity()).setup().pause().resume();
        // Polls at most 200 × 50 ms, which is 10 seconds, and stops early once both counts reach
        // two.
        for (int i = 0; i < 200 && (screenViews("Setup") < 2 || screenViews("Calendar") < 2); i++) {
            Thread.sleep(50);
        }
        assertEquals(2, screenViews("Setup"));
        assertEquals(2, screenViews("Calendar"));
    }
}
