package io.gartera.edtade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs the app as a user does: setup from the launcher, then the calendar it opens, against the feed's stand-in. */
final class App {

    /** Brings up the feed's stand-in and grants the manifest's permissions, as a device does at install. */
    static void install() throws Exception {
        edt.FeedServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    static SetupActivity setup() throws Exception {
        install();
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** Enters the resource id on the setup screen and opens the calendar it starts. */
    static CalendarActivity calendar(String resId) throws Exception {
        SetupActivity setup = setup();
        setup.edtResId.setText(resId);
        setup.btnSubmit.performClick();
        return next(setup, CalendarActivity.class);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits for the feed downloads already started, then runs what they posted to the UI thread. */
    static void idle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
