package io.gartera.edtade;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: the app run from its launcher under Robolectric, as a French phone runs it on first
 * launch, against the feed's stand-in. With -Dres=<resource id> it types the id on the setup screen,
 * submits it and shows the calendar once its feed has loaded. Screens are left in target/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR")
public class StartApp {

    static void show(AppCompatActivity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shows " + activity.getClass().getSimpleName() + " \"" + activity.getSupportActionBar().getTitle() + "\": " + file);
    }

    @Test
    public void start() throws Exception {
        SetupActivity setup = App.setup();
        show(setup, "target/setup.png");
        String res = System.getProperty("res", "");
        if (res.isEmpty()) {
            return;
        }
        setup.edtResId.setText(res);
        setup.btnSubmit.performClick();
        CalendarActivity calendar = App.next(setup, CalendarActivity.class);
        show(calendar, "target/calendar.png");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog on top: " + shadowOf((AlertDialog) dialog).getTitle());
        }
        if (calendar.netErrLayout.getVisibility() == View.VISIBLE) {
            System.out.println(calendar.btnRetry.getText());
            return;
        }
        System.out.println(CalendarActivityTest.day(calendar).txtCurrentDate.getText());
        String rows = CalendarActivityTest.rows(calendar);
        System.out.print(rows.isEmpty() ? CalendarActivityTest.day(calendar).txtNoItems.getText() + "\n" : rows);
    }
}
