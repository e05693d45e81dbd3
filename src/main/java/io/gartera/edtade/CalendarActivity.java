/*
 * Shows a day-by-day timetable read from an XML feed, one feed address per profile kept in the
 * default shared preferences. onCreate builds the drawer from the stored profiles, shows notices
 * and ads, and starts a fetchRemoteData task. The task downloads and parses the feed off the UI
 * thread, swaps in the new event list, then calls onXMLParsed to show today. Buttons, swipes, the
 * date picker and drawer clicks all go through showDate. showDate filters the shared listEvents by
 * a dd/MM/yyyy string and hands the day's events to a DayFragment. currentDate holds the day on
 * screen and is used to pick the slide direction.
 */
package io.gartera.edtade;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Owns the whole calendar screen. The loading, normal and network-error layouts are switched so
 * that exactly one is visible, and the same three-way switch is repeated wherever a fetch starts,
 * fails or ends.
 */
public class CalendarActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int SWIPE_MIN_DISTANCE = 120;           //min distance of swipe
    private static final int SWIPE_MAX_OFF_PATH = 250;           //max distance from top/bottom away from path
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;     //threshold of velocity achieved
    /**
     * The drawer click listener tells these two settings items apart by identifier and treats
     * every other clicked item as a profile, using its position as the profile index.
     */
    private static final int MENUITEM_MANAGE = 1211;
    private static final int MENUITEM_CLEAR = 1212;

    /**
     * Created only when the launching intent has no "noAdLoad" extra, so it can stay null for the
     * life of the activity.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Profiles are stored as "nbProfiles" plus "profile<i>Name" and "profile<i>Url" for i from 0,
     * alongside the "config" flag and the "alertNew14" counter.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Holds every parsed event across all dates; showDate filters it per day. A finished fetch
     * replaces it with a new list rather than refilling it.
     */
    List<Event> listEvents;
    EventAdapter adapter;

    TextView txtBtnNext;
    TextView txtBtnPrev;
    TextView txtBtnToday;
    Button btnRetry;
    RelativeLayout loadingLayout;
    RelativeLayout normalLayout;
    RelativeLayout netErrLayout;
    RelativeLayout relativeLayoutFragment;

    /**
     * Receives the raw touches from normalLayout and from child views that call onChildMotion, and
     * turns flings into day changes through MyGestureDetector.
     */
    GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    Toolbar toolbar;
    /**
     * Profile items sit at positions 0 to nbProfiles-1, followed by a section header and the two
     * settings items.
     */
    Drawer drawer;
    /**
     * The day on screen, read by showDate to choose the slide animation and then overwritten by
     * each caller. Its time of day is whatever the source Date carried, so it is not normalised to
     * midnight.
     */
    Date currentDate = new Date();

    /**
     * Sends a "Calendar" screen view on every onResume.
     */
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // One editor is kept for the activity and shared by the migration, the notice counter and
        // both reset paths.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        //Get the Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Migrates a single stored feed address into the profile format: if no profile count
        // exists yet, a non-empty "targetURL" is present and setup is done, it becomes profile 0
        // named "default" and the old key is removed. commit writes the change before the drawer
        // loop below reads "nbProfiles".
        if (sharedPreferences.getInt("nbProfiles", -1) == -1 && !sharedPreferences.getString("targetURL", "").equals("") && sharedPreferences.getBoolean("config", false)) {
            Log.v("STEP2", "OKOK");
            editor.putInt("nbProfiles", 1);
            editor.putString("profile0Name", "default");
            editor.putString("profile0Url", sharedPreferences.getString("targetURL", ""));
            editor.remove("targetURL");
            editor.commit();
        }

        // The drawer must be built before the profile loop and before any fetch, because
        // fetchRemoteData reads its selected position to choose the feed address.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withRootView(R.id.root_id)
                .withActionBarDrawerToggleAnimated(true)
                .build();
        Log.v("Profiles", "Profile count: " + sharedPreferences.getInt("nbProfiles", -1));
        // When "nbProfiles" is missing the bound is 0 and no profile items are added. The stored
        // name "default" is shown as the localised default-profile label instead of the raw word.
        for (int i = 0; i < sharedPreferences.getInt("nbProfiles", 0); i++) {
            Log.v("Profiles", "Injecting: profile" + i + "Name");
            PrimaryDrawerItem item = new PrimaryDrawerItem().withName((sharedPreferences.getString("profile" + i + "Name", "").equals("default")) ? getString(R.string.default_profile) : sharedPreferences.getString("profile" + i + "Name", ""));
            drawer.addItem(item);
        }
        // The settings entries go after the profiles so that drawer positions 0 to nbProfiles-1
        // line up with profile indices.
        drawer.addItem(new SectionDrawerItem().withName(R.string.drawer_section_settings));
        PrimaryDrawerItem itemClear = new PrimaryDrawerItem().withName(R.string.drawer_section_settings_reset_app).withIcon(R.drawable.ic_signout).withSelectable(false).withIdentifier(MENUITEM_CLEAR);
        drawer.addItem(itemClear);
        PrimaryDrawerItem itemManage = new PrimaryDrawerItem().withName(R.string.drawer_section_settings_manage_profiles).withIcon(R.drawable.ic_settings).withSelectable(false).withIdentifier(MENUITEM_MANAGE);
        drawer.addItem(itemManage);
        // Starting at position 0 makes profile 0 the first feed fetched and matches the toolbar
        // title set further down.
        drawer.setSelectionAtPosition(0);
        Log.v("NBR",drawer.getDrawerItems().size()+"");

        // The cast requires the manifest's application class to be AnalyticsApplication; another
        // class would throw ClassCastException here.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        new AppRater(this);

        // The update notice is shown while the counter is below 2, so it appears on two launches:
        // counter 0 shows it and stores 1, counter 1 shows it and stores 2, and from 2 on it is
        // skipped. The text is put in a scrolling TextView so that Linkify can make email
        // addresses clickable through LinkMovementMethod.
        if(sharedPreferences.getInt("alertNew14", 0) < 2){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setPositiveButton(getString(R.string.btnAlertOk),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            SpannableString s = new SpannableString(getString(R.string.updateMsg));
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            final ScrollView s_view = new ScrollView(getApplicationContext());
            final TextView t_view = new TextView(getApplicationContext());
            t_view.setPadding(32, 32, 32, 32);
            t_view.setText(s);
            t_view.setMovementMethod(LinkMovementMethod.getInstance());
            t_view.setTextSize(14);
            t_view.setTextColor(Color.BLACK);
            s_view.addView(t_view);
            alertDialog.setTitle(getString(R.string.updateTitle));
            alertDialog.setView(s_view);
            alertDialog.setCancelable(true);
            alertDialog.show();
            // The counter is incremented after the dialog is built, so a launch that shows the
            // notice always counts toward the limit of two.
            editor.putInt("alertNew14", (sharedPreferences.getInt("alertNew14", 0) + 1));
            editor.apply();
        }

        // Without the "config" flag every preference is wiped and the setup screen is opened in
        // place of this one.
        if (!sharedPreferences.getBoolean("config", false)) {
            editor.clear();
            editor.commit();
            Intent error = new Intent(this, SetupActivity.class);
            startActivity(error);
            finish();
        }

        normalLayout = (RelativeLayout) findViewById(R.id.relativeLayoutNormalState);
        loadingLayout = (RelativeLayout) findViewById(R.id.relativeLayoutLoading);
        netErrLayout = (RelativeLayout) findViewById(R.id.relativeLayoutNoNetwork);
        relativeLayoutFragment = (RelativeLayout) findViewById(R.id.relativeLayoutFragment);
        btnRetry = (Button) findViewById(R.id.btnRetry);

        // The retry button checks connectivity again first, so pressing it while offline keeps the
        // error view up instead of starting a fetch that would fail.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    netErrLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    normalLayout.setVisibility(View.GONE);
                } else {
                    new fetchRemoteData().execute();
                }
            }
        });

        // The list is created before any fetch starts so that showDate always has a list to
        // filter, even if it runs before a download finishes.
        listEvents = new ArrayList<>();

        // Only the error view is switched here when offline. When online, the loading and normal
        // layouts keep whatever visibility the XML layout gives them until the task reports back.
        if (!isNetworkAvailable()) {
            netErrLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
        } else {
            new fetchRemoteData().execute();
        }

        txtBtnNext = (TextView) findViewById(R.id.txtBtnNext);
        txtBtnPrev = (TextView) findViewById(R.id.txtBtnPrev);
        txtBtnToday = (TextView) findViewById(R.id.txtBtnToday);

        txtBtnNext.setOnClickListener(this);
        txtBtnPrev.setOnClickListener(this);
        txtBtnToday.setOnClickListener(this);

        // Returning the detector's result from onTouch matters for ACTION_DOWN:
        // MyGestureDetector.onDown returns true, which keeps the rest of the touch stream coming
        // to the listener so that onFling can fire.
        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        normalLayout.setOnTouchListener(gestureListener);

        // The ad is shown from onAdLoaded as soon as loading succeeds. If loading fails, nothing
        // is shown.
        if (!getIntent().hasExtra("noAdLoad")) {

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mInterstitialAd.show();
                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("F5F3AE842A60FF4D13AC8EEFD1799F4C")
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }

        // The first title always comes from profile 0, which matches the drawer selection set
        // above.
        if (getSupportActionBar() != null) {
            if (sharedPreferences.getString("profile0Name", "").equals("default")) {
                getSupportActionBar().setTitle("ADE: " + getString(R.string.default_profile));
            } else {
                getSupportActionBar().setTitle("ADE: " + sharedPreferences.getString("profile0Name", ""));
            }
        }

        // Clicks on settings items are matched by identifier. Any other item is taken as a profile
        // at the clicked position, and the title is updated before invalidateData fetches that
        // profile's feed.
        drawer.setOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                // Opening profile management finishes this activity. Clearing the app asks for
                // confirmation first, then wipes all preferences and returns to setup, the same
                // reset onCreate does when "config" is missing.
                if (drawerItem.getIdentifier() == MENUITEM_MANAGE) {
                    Intent profileSettings = new Intent(CalendarActivity.this, ProfileActivity.class);
                    startActivity(profileSettings);
                    finish();
                } else if (drawerItem.getIdentifier() == MENUITEM_CLEAR) {
                    drawer.closeDrawer();
                    AlertDialog.Builder builder = new AlertDialog.Builder(CalendarActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.clear_app_confirm_title));
                    builder.setMessage(getString(R.string.clear_app_confirm_msg));
                    builder.setPositiveButton(getString(R.string.btnAlertOk),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editor.clear();
                                    editor.commit();
                                    Intent bye = new Intent(CalendarActivity.this, SetupActivity.class);
                                    startActivity(bye);
                                    finish();
                                }
                            });

                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // The position is used as the profile index, so the title read here comes from
                    // the same keys that fetchRemoteData uses for the URL.
                    if (sharedPreferences.getString("profile" + position + "Name", "").equals("default")) {
                        toolbar.setTitle("ADE: " + getString(R.string.default_profile));
                    } else {
                        toolbar.setTitle("ADE: " + sharedPreferences.getString("profile" + position + "Name", ""));
                    }
                    invalidateData();
                }
                // Returning false leaves the drawer library's own click handling in place after
                // this listener runs.
                return false;
            }
        });

    }

    /**
     * Used after a profile switch. Unlike refreshCalendar, it empties the existing list in place
     * and leaves currentDate alone, although onXMLParsed moves the view back to today once the
     * fetch succeeds.
     */
    private void invalidateData() {
        if (!isNetworkAvailable()) {
            netErrLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            netErrLayout.setVisibility(View.GONE);
            // The list is emptied before the fetch so that, while the task runs, a showDate call
            // finds no events from the previous profile.
            listEvents.clear();
            new fetchRemoteData().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the activity comes to the foreground, so each return refetches the
        // selected feed and resets the view to today.
        refreshCalendar();
        mTracker.setScreenName("Calendar");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Gestures fling
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Classifies a fling as a day change. A vertical drift of more than 250 px rejects it.
         * Otherwise it needs a horizontal travel of more than 120 px and a horizontal speed above
         * 200 px/s.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // For example, a fling from x=400 to x=200 travels 200 px leftward, passing the
                // 120 px minimum, so with enough speed the next day is shown. The same fling
                // rightward shows the previous day. Any exception, such as a null start event, is
                // swallowed and the fling is ignored.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //Swipe left
                    showNextDay();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //Swipe right
                    showPrevDay();
                }
            } catch (Exception e) {
            }
            // Returning false reports the fling as not consumed, whether or not a day change ran.
            return false;
        }

        /**
         * Returning true here is what lets the detector keep receiving the gesture that follows
         * the press.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Lets child views, such as a fragment's list, forward their touches into the same detector,
     * so swipes over them still change the day.
     */
    public void onChildMotion(View v, MotionEvent event) {
        gestureListener.onTouch(v, event);
    }

    /**
     * Adds one DAY_OF_YEAR through Calendar, so month and year ends roll over, for example from
     * the last day of a year to the first of the next.
     */
    public void showNextDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        // showDate needs the previous currentDate to pick the slide direction, so the field is
        // updated only after the call.
        showDate(simpleDateFormat.format(tomorrow), currentDate);
        currentDate = tomorrow;
    }

    /**
     * Mirrors showNextDay with a step of minus one day, with the same rule of calling showDate
     * before currentDate is replaced.
     */
    public void showPrevDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date prevday = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        showDate(simpleDateFormat.format(prevday), currentDate);
        currentDate = prevday;
    }

    /**
     * Routes the three toolbar-style text buttons by view id. "Today" formats the current time the
     * same way the day steps do, then records it as currentDate.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == txtBtnNext.getId()) {
            showNextDay();
        } else if (v.getId() == txtBtnToday.getId()) {
            Date tmpDay = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            showDate(simpleDateFormat.format(tmpDay), currentDate);
            currentDate = tmpDay;
        } else if (v.getId() == txtBtnPrev.getId()) {
            showPrevDay();
        }
    }

    /**
     * Runs from the background task, so every view change is posted to the UI thread. It always
     * jumps to today, whatever day was on screen before the refresh.
     */
    private void onXMLParsed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fetch can end after the user has left and this activity is gone.
                if (isDestroyed()) {
                    return;
                }
                // Hides the loading and error views together so that only the normal layout shows
                // once data has arrived.
                loadingLayout.setVisibility(View.GONE);
                netErrLayout.setVisibility(View.GONE);
                normalLayout.setVisibility(View.VISIBLE);
                Date tmpDay = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                showDate(simpleDateFormat.format(tmpDay), currentDate);
                currentDate = tmpDay;
            }
        });
    }

    /**
     * Downloads the selected profile's feed and parses it with a pull parser on a background
     * thread. Each "item" element becomes an Event whose fields come from its title and
     * description text.
     */
    public class fetchRemoteData extends AsyncTask<Void, Void, Void> {

        /**
         * Returns no result. The outcome reaches the UI only through onXMLParsed on success or the
         * posted error view on failure.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.v("DOWNLOAD", "----------------IN-----------------");
            try {
                // The feed URL is looked up by the drawer's selected position, so profile i must
                // sit at drawer position i. An empty or malformed URL throws, and the catch below
                // shows the retry view.
                URL url = new URL(sharedPreferences.getString("profile" + drawer.getCurrentSelectedPosition() + "Url", ""));
                // Connects with input enabled and reads the body through a buffered stream. A
                // non-success HTTP status makes getInputStream throw, which the catch below turns
                // into the error view.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // The events go to a new list, handed over once the parse is done, so a refetch
                // does not append to the previous fetch and the UI thread never reads a list
                // that is still being filled.
                List<Event> events = new ArrayList<>();
                // The stream is decoded as UTF-8 whatever charset the server declares.
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(inputStream, "UTF-8");

                // Walks the document one event at a time until END_DOCUMENT.
                int event = parser.getEventType();
                // A throwaway Event takes any text that appears before the first "item", so the
                // loop never needs a null check.
                Event currentEvent = new Event();
                // Holds the name of the most recent start or end tag. TEXT events have no name, so
                // they are matched against the tag that preceded them.
                String tagname = "";
                while (event != XmlPullParser.END_DOCUMENT) {
                    // Only non-text events update the tag name, so text after a closing tag is
                    // checked against that closing tag's name.
                    if (event != XmlPullParser.TEXT) {
                        tagname = parser.getName();
                    }
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Each "item" start begins a new Event, and its end adds that Event to
                            // the list. An item with no title or description is still added, with
                            // unset fields.
                            if (tagname.equals("item")) {
                                currentEvent = new Event();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (tagname.equals("item")) {
                                events.add(currentEvent);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Text exactly equal to this literal is ignored whether it sits in a
                            // title or a description, so it never becomes an event name.
                            if (!parser.getText().equals("Planning ADE")) {
                                if (tagname.equals("title")) {
                                    currentEvent.setEventName(parser.getText());
                                } else if (tagname.equals("description")) {
                                    // The description is sliced at fixed offsets: characters 3 to
                                    // 12 give the date, 14 to 18 the start time and 22 to 26 the
                                    // end time. The date slice must match showDate's dd/MM/yyyy
                                    // strings exactly, or the event never shows. A description
                                    // shorter than 27 characters throws, which aborts the whole
                                    // fetch and shows the error view.
                                    String desc = parser.getText();
                                    currentEvent.setFullDetails(desc);
                                    currentEvent.setEventDate(desc.substring(3, 13));
                                    currentEvent.setStartTime(desc.substring(14, 19));
                                    currentEvent.setEndTime(desc.substring(22, 27));
                                    // Builds the location from the description's "<br/>"-separated
                                    // parts. Each part is upper-cased with the default locale and
                                    // kept if it starts with any listed prefix.
                                    String locations = "";
                                    // For example, parts "Salle 12" and "TD1" both match, giving "
                                    // / Salle 12 / TD1". substring(3) then strips the leading
                                    // separator to leave "Salle 12 / TD1".
                                    String[] detailsInXML = desc.split("<br/>");
                                    for (String detail : detailsInXML) {
                                        if (detail.toUpperCase().startsWith("AMPHI") ||
                                            detail.toUpperCase().startsWith("MARIE CURIE") ||
                                            detail.toUpperCase().startsWith("DOMUS") ||
                                            detail.toUpperCase().startsWith("BRACONNIER") ||
                                            detail.toUpperCase().startsWith("SALLE") ||
                                            detail.toUpperCase().startsWith("ISTIL") ||
                                            detail.toUpperCase().startsWith("AUCUNE") ||
                                            detail.toUpperCase().startsWith("DEMANDE") ||
                                            detail.toUpperCase().startsWith("TP") ||
                                            detail.toUpperCase().startsWith("TD") ||
                                            detail.toUpperCase().startsWith("A-") ||
                                            detail.toUpperCase().startsWith("B-") ||
                                            detail.toUpperCase().startsWith("C-") ||
                                            detail.toUpperCase().startsWith("D-") ||
                                            detail.toUpperCase().startsWith("E-") ||
                                            detail.toUpperCase().startsWith("F-") ||
                                            detail.toUpperCase().startsWith("G-") ||
                                            detail.toUpperCase().startsWith("H-") ||
                                            detail.toUpperCase().startsWith("I-") ||
                                            detail.toUpperCase().startsWith("J-") ||
                                            detail.toUpperCase().startsWith("K-") ||
                                            detail.toUpperCase().startsWith("L-") ||
                                            detail.toUpperCase().startsWith("M-") ||
                                            detail.toUpperCase().startsWith("N-") ||
                                            detail.toUpperCase().startsWith("O-") ||
                                            detail.toUpperCase().startsWith("P-") ||
                                            detail.toUpperCase().startsWith("Q-") ||
                                            detail.toUpperCase().startsWith("R-") ||
                                            detail.toUpperCase().startsWith("S-") ||
                                            detail.toUpperCase().startsWith("T-") ||
                                            detail.toUpperCase().startsWith("U-") ||
                                            detail.toUpperCase().startsWith("V-") ||
                                            detail.toUpperCase().startsWith("W-") ||
                                            detail.toUpperCase().startsWith("X-") ||
                                            detail.toUpperCase().startsWith("Y-") ||
                                            detail.toUpperCase().startsWith("Z-") ||
                                            detail.toUpperCase().startsWith("PREFA") ||
                                            detail.toUpperCase().startsWith("JORDAN") ||
                                            detail.toUpperCase().startsWith("LIPPMAN") ||
                                            detail.toUpperCase().startsWith("AMPERE") ||
                                            detail.toUpperCase().startsWith("GOUY") ||
                                            detail.toUpperCase().startsWith("BRILLOUIN") ||
                                            detail.toUpperCase().startsWith("KASTLER") ||
                                            detail.toUpperCase().startsWith("CRYO") ||
                                            detail.toUpperCase().startsWith("ORION") ||
                                            detail.toUpperCase().startsWith("DIRAC") ||
                                            detail.toUpperCase().startsWith("HAEFELY") ||
                                            detail.toUpperCase().startsWith("VIRGO") ||
                                            detail.toUpperCase().startsWith("VAN DE GRAAF") ||
                                            detail.toUpperCase().startsWith("CARBONE 14") ||
                                            detail.toUpperCase().startsWith("GRIGNARD") ||
                                            detail.toUpperCase().startsWith("CHEVREUL") ||
                                            detail.toUpperCase().startsWith("RAULIN") ||
                                            detail.toUpperCase().startsWith("CURIEN") ||
                                            detail.toUpperCase().startsWith("DARWIN") ||
                                            detail.toUpperCase().startsWith("JUSSIEU") ||
                                            detail.toUpperCase().startsWith("CAULLERY") ||
                                            detail.toUpperCase().startsWith("DEPERET") ||
                                            detail.toUpperCase().startsWith("GEODE") ||
                                            detail.toUpperCase().startsWith("FOREL") ||
                                            detail.toUpperCase().startsWith("DUBOIS") ||
                                            detail.toUpperCase().startsWith("LWOFF") ||
                                            detail.toUpperCase().startsWith("NAUTIBUS") ||
                                            detail.toUpperCase().startsWith("DÉAMBULATOIRE") ||
                                            detail.toUpperCase().startsWith("OMEGA") ||
                                            detail.toUpperCase().startsWith("THÉMIS") ||
                                            detail.toUpperCase().startsWith("QUAI") ||
                                            detail.toUpperCase().startsWith("BERTHOLLET") ||
                                            detail.toUpperCase().startsWith("MENDEL") ||
                                            detail.toUpperCase().startsWith("ARIANE") ||
                                            detail.toUpperCase().startsWith("THEMIS") ||
                                            detail.toUpperCase().startsWith("ASTREE") ||
                                            detail.toUpperCase().startsWith("UFR STAPS") ||
                                            detail.toUpperCase().startsWith("CPE") ||
                                            detail.toUpperCase().startsWith("SUAPS") ||
                                            detail.toUpperCase().startsWith("STAPS") ||
                                            detail.toUpperCase().startsWith("PRÉFA") ||
                                            detail.toUpperCase().startsWith("ATRIUM")
                                        ) {
                                            locations += " / " + detail;
                                        }
                                    }
                                    // If no part matched, a localised no-location message is
                                    // stored, so the location is never empty.
                                    if(locations.length() == 0){
                                        currentEvent.setEventLocation(getString(R.string.errNoLocation));
                                    }else{
                                        currentEvent.setEventLocation(locations.substring(3));
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
                // The stream and connection are closed only on the success path. An exception
                // thrown earlier skips straight to the catch.
                inputStream.close();
                connection.disconnect();
                // The assignment happens on the background thread after the parse is complete, so
                // readers see either the old list or the finished new one.
                listEvents = events;
                // This is reached only if download and parsing both succeed. On any exception the
                // retry view is shown instead.
                onXMLParsed();
            } catch (Exception e) {
                // Any failure in the download, the parse or the slicing is handled alike: the
                // stack trace is logged and the network-error view is posted to the UI thread.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        netErrLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        normalLayout.setVisibility(View.GONE);
                    }
                });
            }
            return null;
        }
    }

    /**
     * Shows one day. The date string selects the events, and the currentDate argument, which is
     * the day shown before this call, picks the animation. Callers then store the new day
     * themselves.
     */
    public void showDate(String date, Date currentDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        // Matching is by exact string equality with the event's date slice, so both sides must use
        // the dd/MM/yyyy form.
        List<Event> dateEvents = new ArrayList<>();
        for (Event e : listEvents) {
            if (e.getEventDate().equals(date)) {
                dateEvents.add(e);
            }
        }

        // Sorts the day's events by start time after removing "h". With start times such as 10h15
        // and 08h30 the keys are 1015 and 830, so the order follows hour and then minute.
        Collections.sort(dateEvents, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                return (Integer.parseInt(e1.getStartTime().replace("h", "")) - Integer.parseInt(e2.getStartTime().replace("h", "")));
            }
        });

        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The parsed date is midnight of that day. If it is after currentDate the new page
            // slides in from the left. Otherwise it slides in from the right, unless it equals
            // currentDate exactly, in which case no animation is set.
            if (simpleDateFormat.parse(date).after(currentDate)) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            } else if (!simpleDateFormat.parse(date).equals(currentDate)) {
                ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
            }
            // A fresh DayFragment replaces the current one on every call.
            ft.replace(R.id.relativeLayoutFragment, new DayFragment());
            // commitAllowingStateLoss lets the transaction go through even after the activity's
            // state has been saved, for example when a fetch finishes while the screen is going
            // away.
            ft.commitAllowingStateLoss();
            // Running the pending transaction right away is what lets findFragmentById return the
            // new fragment, so showItems can fill it in the same call.
            getFragmentManager().executePendingTransactions();
            ((DayFragment) getFragmentManager().findFragmentById(R.id.relativeLayoutFragment)).showItems(dateEvents, date, expandDate(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        adapter = new EventAdapter(getApplicationContext(), R.layout.adapter_layout_events, dateEvents);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        return true;
    }

    /**
     * The calendar action opens a date picker and returns true. The refresh action reloads data
     * and then falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_calendar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View promptView = getLayoutInflater().inflate(R.layout.dialog_datepicker, null);
            builder.setView(promptView);

            // The picker is declared final so the positive-button callback can read its values
            // when the dialog is confirmed.
            final DatePicker picker = (DatePicker) promptView.findViewById(R.id.datePicker);

            builder.setPositiveButton(getString(R.string.btnAlertOk),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // DatePicker months are zero-based like Calendar's, so they can be
                            // passed to Calendar.set unchanged. The instance keeps the current
                            // time of day, and only the date fields change.
                            int day = picker.getDayOfMonth();
                            int month = picker.getMonth();
                            int year = picker.getYear();
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month, day);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            simpleDateFormat.setTimeZone(TimeZone.getDefault());
                            // Same order as the day steps: show the day using the old currentDate
                            // for the animation, then store the picked day.
                            showDate(simpleDateFormat.format(calendar.getTime()), currentDate);
                            currentDate = calendar.getTime();
                        }
                    });
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        } else if (id == R.id.action_refresh) {
            refreshCalendar();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike invalidateData, this swaps in a new empty list and resets currentDate to now before
     * fetching. The fetch uses whichever profile the drawer currently has selected.
     */
    public void refreshCalendar() {
        if (!isNetworkAvailable()) {
            netErrLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
        } else {
            listEvents = new ArrayList<>();
            currentDate = new Date();
            loadingLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            netErrLayout.setVisibility(View.GONE);
            new fetchRemoteData().execute();
        }
    }

    /**
     * Reports only whether an active network is connected. Reachability of the feed server is
     * found out later by the fetch itself.
     */
    private boolean isNetworkAvailable() { //Check for network
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Turns a dd/MM/yyyy string into the full form with day and month names in the default locale,
     * then capitalises the first letter. For example, in a locale with lowercase day names a
     * result starting "mardi" becomes "Mardi".
     */
    public String expandDate(String shortString) {
        String inputPattern = "dd/MM/yyyy";
        String outputPattern = "EEEE dd MMMM yyyy";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.getDefault());
        String str = "";

        try {
            Date date = inputFormat.parse(shortString);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parse failure leaves the string empty, and it is returned as empty without the
        // capitalisation step.
        if (str.equals("")) {
            return "";
        } else {
            String firstLetter = str.substring(0, 1).toUpperCase();
            String beginning = str.substring(1);
            return firstLetter + beginning;
        }
    }

}
