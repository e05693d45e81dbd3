/*
 * Drives the profile list: its edit dialog, adding, renaming and deleting profiles, the refusals
 * of a full address, an empty name and deleting the last profile, and the way back to the
 * calendar. Profile i is stored as profile<i>Name and profile<i>Url, with nbProfiles as the count.
 * A deletion must move the later slots down.
 */
package io.gartera.edtade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /** Fills the open profile dialog and presses one of its buttons. */
    static void fill(String name, String resId, int button) throws Exception {
        // Acts on the most recent alert dialog, so the caller must have just opened the profile
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtProfileName)).setText(name);
        ((EditText) dialog.findViewById(R.id.edtProfileResId)).setText(resId);
        dialog.getButton(button).performClick();
        // Lets whatever the button started or posted finish before the caller checks the result.
        App.idle();
    }

    static void add(ProfileActivity profiles, String name, String resId) throws Exception {
        shadowOf(profiles).clickMenuItem(R.id.action_add);
        fill(name, resId, DialogInterface.BUTTON_POSITIVE);
    }

    static AlertDialog tap(ProfileActivity profiles, int row) {
        // Tapping a row opens that profile's dialog, which is returned so the caller can press one
        // of its buttons.
        shadowOf(profiles.lstProfiles).performItemClick(row);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void addsEditsAndDeletesProfilesThenUpReturnsToTheCalendar() throws Exception {
        CalendarActivity calendar = App.calendar("1234");
        CalendarActivityTest.tapDrawer(calendar, calendar.drawer.getPosition(1211));
        ProfileActivity profiles = App.next(calendar, ProfileActivity.class);
        // After setup there is one profile, listed as "default".
        assertEquals("[default]", profiles.profilesValues.toString());
        // The neutral button deletes a profile, but with only one profile left the deletion is
        // refused and err_last_profile is shown.
        tap(profiles, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertEquals(profiles.getString(R.string.err_last_profile), ShadowToast.getTextOfLatestToast());

        add(profiles, "Info", "https://edt.example/api.php?res=5678");
        // A full address is refused here just as on the setup screen; only the bare id is
        // accepted.
        assertEquals(profiles.getString(R.string.err_plz_nourl), ShadowToast.getTextOfLatestToast());
        add(profiles, "", "5678");
        // An empty name is refused even when the id is valid.
        assertEquals(profiles.getString(R.string.error_profile_empty), ShadowToast.getTextOfLatestToast());
        add(profiles, "Info", "5678");
        add(profiles, "Bio", "9");
        assertEquals("[default, Info, Bio]", profiles.profilesValues.toString());

        AlertDialog edit = tap(profiles, 1);
        // The dialog is filled with the id taken from the stored address, not with the whole URL.
        assertEquals("5678", ((EditText) edit.findViewById(R.id.edtProfileResId)).getText().toString());
        fill("Informatique", "5679", DialogInterface.BUTTON_POSITIVE);
        assertEquals("[default, Informatique, Bio]", profiles.profilesValues.toString());
        // Saving the edit rebuilds slot 1's address from the new id, 5679.
        assertEquals("https://edt.example/api.php?res=5679", profiles.sharedPreferences.getString("profile1Url", ""));

        // Deleting Info at slot 1 moves Bio from slot 2 down to slot 1, lowers nbProfiles from 3
        // to 2 and removes slot 2's keys, so no stale entry stays at the old last index.
        tap(profiles, 1).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.idle();
        assertEquals("[default, Bio]", profiles.profilesValues.toString());
        assertEquals("https://edt.example/api.php?res=9", profiles.sharedPreferences.getString("profile1Url", ""));
        assertEquals(2, profiles.sharedPreferences.getInt("nbProfiles", 0));
        assertFalse(profiles.sharedPreferences.contains("profile2Name"));

        // Up starts the calendar with the noAdLoad extra, and that calendar's drawer lists Bio in
        // row 1.
        shadowOf(profiles).clickMenuItem(android.R.id.home);
        calendar = App.next(profiles, CalendarActivity.class);
        assertTrue(calendar.getIntent().hasExtra("noAdLoad"));
        assertEquals("Bio", ((PrimaryDrawerItem) calendar.drawer.getDrawerItems().get(1)).getName().getText());
        // Back also starts the calendar.
        profiles.onBackPressed();
        App.next(profiles, CalendarActivity.class);
    }

    @Test
    public void theFirstProfileAddedBeforeAnyCountIsStoredTakesSlotZero() throws Exception {
        // Only install() runs here, with no setup, so nbProfiles has never been stored.
        App.install();
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // With no count stored, the first profile added goes to slot 0 and the count becomes 1.
        add(profiles, "Info", "5678");
        assertEquals(1, profiles.sharedPreferences.getInt("nbProfiles", 0));
        assertEquals("Info", profiles.sharedPreferences.getString("profile0Name", ""));
    }
}
