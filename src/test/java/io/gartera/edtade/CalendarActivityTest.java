/*
 * Exercises the calendar screen from end to end through App. It covers the day list read back row
 * by row, the no-network view and retry, a feed that finishes after the user left, moving between
 * days, switching profile from the drawer, reset, the update notice and the interstitial. Expected
 * dates come from the device clock and locale, so the headers follow the day the test runs.
 */
package io.gartera.edtade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /**
     * Today's rows in the form rows() builds, one line per event in start order, each line ending
     * in a newline, so the whole list compares as one string.
     */
    static final String TODAY = "08h30 - 10h00 Analyse 2 @ Amphi Dirac\n"
            + "10h15 - 12h15 Anglais @ Salle 12 / Braconnier 003\n"
            + "14h00 - 16h00 Travaux pratiques de physique @ TP 204\n";

    static DayFragment day(CalendarActivity calendar) {
        // The day view is the fragment held in relativeLayoutFragment; the cast fails if a
        // fragment of another type sits there.
        return (DayFragment) calendar.getFragmentManager().findFragmentById(R.id.relativeLayoutFragment);
    }

    /** The rows the day's list shows: times, name and location of each. */
    static String rows(CalendarActivity calendar) {
        ListView list = day(calendar).lstEvents;
        StringBuilder rows = new StringBuilder();
        // A hidden list, as on a day with no events, reads as an empty string. Rows come from
        // getView with no view to reuse, so each row is freshly inflated and filled.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.txtEventTime)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.txtEventName)).getText()).append(" @ ")
                    .append(((TextView) row.findViewById(R.id.txtEventLocation)).getText()).append('\n');
        }
        return rows.toString();
    }

    static String shownDate(CalendarActivity calendar) {
        return day(calendar).txtCurrentDate.getText().toString();
    }

    static String date(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        // Weekday names can format in lowercase, while the header shows them capitalised, so only
        // the first letter is raised.
        String date = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).format(day.getTime());
        return date.substring(0, 1).toUpperCase() + date.substring(1);
    }

    static void swipe(View view, float fromX, float toX) {
        // Down, move and up all share the down time t and advance 20 ms each. The whole gesture
        // moves 250 pixels along x within 40 ms, and y stays at 200.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void showsTodaysEventsInStartOrderUnderTheLongDate() throws Exception {
        CalendarActivity calendar = App.calendar("1234");
        assertEquals(View.VISIBLE, calendar.normalLayout.getVisibility());
        assertEquals(View.GONE, calendar.loadingLayout.getVisibility());
        assertEquals(date(0), shownDate(calendar));
        assertEquals(TODAY, rows(calendar));
        // The entered id is stored as the first profile's full feed address.
        assertEquals("https://edt.example/api.php?res=1234", calendar.sharedPreferences.getString("profile0Url", ""));
    }

    @Test
    public void showsTheNoNetworkViewAndRetryLoadsTheFeed() throws Exception {
        SetupActivity setup = App.setup();
        setup.edtResId.setText("1234");
        setup.btnSubmit.performClick();
        // Connectivity is removed after submit but before the calendar starts, so its first load
        // already finds no network; the old NetworkInfo is kept so it can be restored.
        ConnectivityManager connectivity = (ConnectivityManager) setup.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CalendarActivity calendar = App.next(setup, CalendarActivity.class);
        assertEquals(View.VISIBLE, calendar.netErrLayout.getVisibility());
        assertEquals(View.GONE, calendar.loadingLayout.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry only helps once the network is back; idle() then lets the queued download and its
        // UI update run.
        calendar.btnRetry.performClick();
        App.idle();
        assertEquals(View.GONE, calendar.netErrLayout.getVisibility());
        assertEquals(TODAY, rows(calendar));

        // Resource 4321's feed writes its times short, so it can't be read.
        calendar.editor.putString("profile0Url", "https://edt.example/api.php?res=4321").commit();
        // Refresh reloads from profile0Url, so the unreadable feed brings back the error view
        // instead of a partial list.
        shadowOf(calendar).clickMenuItem(R.id.action_refresh);
        App.idle();
        assertEquals(View.VISIBLE, calendar.netErrLayout.getVisibility());
        assertEquals(View.GONE, calendar.loadingLayout.getVisibility());
    }

    /** Opens the calendar again, its downloads held back until the latch is released. */
    static ActivityController<CalendarActivity> launchWithTheFeedHeld(CountDownLatch hold) {
        // The serial executor runs one task at a time in order. This blocking task therefore holds
        // back every download queued after it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return Robolectric.buildActivity(CalendarActivity.class).setup();
    }

    @Test
    public void aFeedThatLoadsAfterTheUserLeftIsDroppedAndReturningReloads() throws Exception {
        App.calendar("1234");
        CountDownLatch home = new CountDownLatch(1);
        ActivityController<CalendarActivity> calendar = launchWithTheFeedHeld(home);
        // The latch opens only after stop and saveInstanceState, so the feed's result arrives
        // while the screen is in the background.
        calendar.pause().stop().saveInstanceState(new Bundle());
        home.countDown();
        App.idle();
        // Coming back must load the feed again and show today's rows.
        calendar.restart().start().resume();
        App.idle();
        assertEquals(TODAY, rows(calendar.get()));

        CountDownLatch back = new CountDownLatch(1);
        calendar = launchWithTheFeedHeld(back);
        // Back and destroy both happen before the latch opens, so the download finishes for a
        // screen that is already gone.
        calendar.get().onBackPressed();
        calendar.pause().stop().destroy();
        back.countDown();
        // Idling runs the late feed's update on the destroyed screen; a crash there fails the test.
        App.idle();
    }

    @Test
    public void movesBetweenDaysByButtonsSwipesPickerAndRefresh() throws Exception {
        CalendarActivity calendar = App.calendar("1234");
        // Tomorrow has one event. The day after has none, which hides the list and shows
        // txtNoItems.
        calendar.txtBtnNext.performClick();
        assertEquals(date(1), shownDate(calendar));
        assertEquals("09h00 - 11h00 Chimie organique @ Grignard 101\n", rows(calendar));
        calendar.txtBtnNext.performClick();
        assertEquals(View.VISIBLE, day(calendar).txtNoItems.getVisibility());
        assertEquals("", rows(calendar));
        calendar.txtBtnToday.performClick();
        assertEquals(TODAY, rows(calendar));
        calendar.txtBtnPrev.performClick();
        assertEquals(date(-1), shownDate(calendar));
        // Yesterday's event has no location, so its row shows errNoLocation in that place.
        assertEquals("13h30 - 15h30 Projet tutoré @ " + calendar.getString(R.string.errNoLocation) + "\n", rows(calendar));

        // Swiping from x 300 to x 50 moves forward one day, here from yesterday to today; the
        // swipe from 50 to 300 moves back.
        swipe(calendar.normalLayout, 300, 50);
        assertEquals(date(0), shownDate(calendar));
        swipe(calendar.normalLayout, 50, 300);
        assertEquals(date(-1), shownDate(calendar));

        shadowOf(calendar).clickMenuItem(R.id.action_calendar);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(date(1), shownDate(calendar));

        // Refresh returns to today instead of reloading the day picked above.
        shadowOf(calendar).clickMenuItem(R.id.action_refresh);
        App.idle();
        assertEquals(date(0), shownDate(calendar));
        assertEquals(TODAY, rows(calendar));
    }

    /** Taps the drawer's row at that position, as a user does. */
    static void tapDrawer(CalendarActivity calendar, int position) throws Exception {
        // Opening the drawer and idling lets its list lay out; a row that is not laid out has no
        // view holder, and the click below would then fail.
        calendar.drawer.openDrawer();
        App.idle();
        calendar.drawer.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        App.idle();
    }

    @Test
    public void switchesProfileFromTheDrawer() throws Exception {
        App.calendar("1234");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The second profile is written straight into preferences. A fresh calendar is then opened
        // so that it reads nbProfiles as 2 when it starts.
        editor.putString("profile1Name", "Info").putString("profile1Url", "https://edt.example/api.php?res=5678").putInt("nbProfiles", 2).commit();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        App.idle();
        assertEquals(TODAY, rows(calendar));

        // Moving to tomorrow first shows that switching profile returns to today: the next press
        // after the switch lands on date(1).
        calendar.txtBtnNext.performClick();
        tapDrawer(calendar, 1);
        assertEquals("ADE: Info", calendar.toolbar.getTitle().toString());
        assertEquals("11h00 - 12h00 Algorithmique @ Nautibus C1\n", rows(calendar));
        calendar.txtBtnNext.performClick();
        assertEquals(date(1), shownDate(calendar));
        tapDrawer(calendar, 0);
        assertEquals("ADE: " + calendar.getString(R.string.default_profile), calendar.toolbar.getTitle().toString());
        assertEquals(TODAY, rows(calendar));
    }

    @Test
    public void resetAsksThenClearsEveryPreferenceAndOpensSetup() throws Exception {
        CalendarActivity calendar = App.calendar("1234");
        // getPosition turns the item identifier 1212 into its current row, so the tap still
        // reaches that item if rows move.
        tapDrawer(calendar, calendar.drawer.getPosition(1212));
        // The negative button keeps every preference, so config is still true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertTrue(calendar.sharedPreferences.getBoolean("config", false));

        tapDrawer(calendar, calendar.drawer.getPosition(1212));
        // The positive button empties every preference, and the next activity started must be
        // SetupActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(calendar.sharedPreferences.getAll().isEmpty());
        App.next(calendar, SetupActivity.class);
    }

    @Test
    public void showsTheUpdateNoticeOnTheFirstTwoLaunchesOnly() throws Exception {
        App.calendar("1234");
        // Launch 1 is App.calendar's own launch, and launches 2 and 3 build new activities. The
        // notice must show on the first two and not on the third.
        for (int launch = 1; launch <= 3; launch++) {
            if (launch > 1) {
                Robolectric.buildActivity(CalendarActivity.class).setup();
            }
            AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            String title = notice == null ? null : shadowOf(notice).getTitle().toString();
            assertEquals(launch <= 2, RuntimeEnvironment.getApplication().getString(R.string.updateTitle).equals(title) && notice.isShowing());
            if (launch == 1) {
                // Depends on the notice's custom view holding a container whose first child holds
                // the text view first.
                TextView text = (TextView) ((ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
                assertEquals("mailto:contact@edt.example", ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL());
            }
            // Clears the latest dialog, so a launch with no notice reads as null.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void requestsAndShowsTheInterstitialUnlessStartedWithNoAdLoad() throws Exception {
        CalendarActivity calendar = App.calendar("1234");
        assertEquals(1, interstitialsShown());
        // Log lines add up over the whole test, so the count stays 1 only if the noAdLoad launch
        // shows nothing; that launch also leaves mInterstitialAd null.
        calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent().putExtra("noAdLoad", true)).setup().get();
        assertNull(calendar.mInterstitialAd);
        assertEquals(1, interstitialsShown());
    }

    static long interstitialsShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(log -> log.msg.startsWith("Interstitial shown")).count();
    }
}
