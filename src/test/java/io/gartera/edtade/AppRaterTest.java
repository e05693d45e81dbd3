/*
 * Drives the rating prompt by relaunching the calendar and looking for a shown dialog titled
 * rateTitle. The prompt must come after a set number of quiet launches. The neutral button or
 * cancel restarts that count, and the negative or positive button stops the prompt for good. The
 * positive button must fall back to the web page when only a browser answers.
 */
package io.gartera.edtade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /** Launches the calendar once more and returns the rating prompt it shows, if any. */
    static AlertDialog launch() throws Exception {
        // Forgets earlier dialogs, so only a prompt raised by this launch can be found.
        ShadowDialog.reset();
        // Only create() is driven here; idle() then runs what the launch queued or posted.
        Robolectric.buildActivity(CalendarActivity.class).create();
        App.idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matches by title because other dialogs, such as the update notice, may be showing
            // too. String.valueOf turns a null title into "null", so equals never throws.
            if (dialog.isShowing() && RuntimeEnvironment.getApplication().getString(R.string.rateTitle)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Launches that many more times without a prompt, then once more, which prompts. */
    static AlertDialog promptAfter(int quietLaunches) throws Exception {
        // With quietLaunches 4, launches 1 to 4 must show nothing and the fifth returns the
        // prompt. Adding App.calendar's first launch makes that the sixth launch overall.
        for (int launch = 1; launch <= quietLaunches; launch++) {
            assertNull(launch());
        }
        return launch();
    }

    static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        App.idle();
    }

    @Test
    public void promptsOnTheSixthLaunchLaterAndCancelRestartTheCountNeverStopsIt() throws Exception {
        App.calendar("1234");
        // After the neutral button the count starts again, so the next prompt needs five quiet
        // launches and then a sixth.
        press(promptAfter(4), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog prompt = promptAfter(5);
        // Cancelling the dialog restarts the count just as the neutral button does.
        prompt.cancel();
        App.idle();
        press(promptAfter(5), DialogInterface.BUTTON_NEGATIVE);
        // After the negative button, five quiet launches and one more still bring no prompt.
        assertNull(promptAfter(5));
    }

    @Test
    public void rateOpensTheWebPageWhereNoStoreAppAnswersAndStopsThePrompt() throws Exception {
        App.calendar("1234");
        AlertDialog prompt = promptAfter(4);
        // No store app answers market: links here; only a browser does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers a browser as the only activity that resolves the web address below, so
        // starting the store link cannot succeed.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=io.tiph.edtade"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // Only the data URI is compared, which is what shows that the web page was opened.
        assertEquals(web.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        // Rating also stops the prompt for good.
        assertNull(promptAfter(5));
    }
}
