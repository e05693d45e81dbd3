/*
 * Checks the first-launch screen. An empty id and a full address are each refused with a toast. A
 * bare id becomes the feed address and is stored together with the config flag. Later launches go
 * straight to the calendar.
 */
package io.gartera.edtade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void refusesEmptyIdAndUrlThenStoresTheFeedAndOpensTheCalendar() throws Exception {
        SetupActivity setup = App.setup();
        setup.btnSubmit.performClick();
        assertEquals(setup.getString(R.string.errorResId), ShadowToast.getTextOfLatestToast());
        // A whole address is refused; only the bare id is accepted.
        setup.edtResId.setText("https://edt.example/api.php?res=1234");
        setup.btnSubmit.performClick();
        assertEquals(setup.getString(R.string.err_plz_nourl), ShadowToast.getTextOfLatestToast());

        setup.edtResId.setText("1234");
        setup.btnSubmit.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup);
        // The id 1234 becomes the full feed address under targetURL, and config records that setup
        // is done.
        assertEquals("https://edt.example/api.php?res=1234", prefs.getString("targetURL", ""));
        assertTrue(prefs.getBoolean("config", false));
        // Setup finishes once it starts the calendar, so it is no longer in the back stack.
        assertTrue(setup.isFinishing());
        App.next(setup, CalendarActivity.class);

        // Once set up, the launcher goes straight to the calendar.
        SetupActivity again = App.setup();
        // With config set, setup finishes as soon as it is created and starts the calendar in its
        // place.
        assertTrue(again.isFinishing());
        App.next(again, CalendarActivity.class);
    }
}
