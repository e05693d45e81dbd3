/*
 * First-run screen that takes an identifier, saves the full API address built from it and a
 * configured flag, then opens the calendar; once the flag is set, later launches go straight on.
 * It also reports a screen view to the analytics tracker on each resume.
 */
package io.gartera.edtade;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SetupActivity extends AppCompatActivity implements View.OnClickListener {

    Toolbar toolbar;

    //View elements
    Button btnSubmit;

    EditText edtResId;

    //Shared Preferences
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    //Google Analytics
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        edtResId = (EditText) findViewById(R.id.edtResId);

        btnSubmit.setOnClickListener(this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        // The check runs after the views are set up; if configured, the calendar starts and this
        // activity finishes without waiting for input.
        if (sharedPreferences.getBoolean("config", false)) {
            Intent startCalendar = new Intent(this, CalendarActivity.class);
            startActivity(startCalendar);
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // Only an extra toast for one exact input; there is no return, so the checks below still
        // run and the value can be saved.
        if (edtResId.getText().toString().equals("Jean Dupont")) {
            Toast.makeText(this, "Désolé, l'emploi du temps des puceaux n'est pas très chargé...", Toast.LENGTH_LONG).show();
        }

        if (edtResId.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.errorResId), Toast.LENGTH_LONG).show();
            return;
        }

        // Same rule as the profile dialogs: only the bare identifier is accepted.
        if (edtResId.getText().toString().startsWith("http") || edtResId.getText().toString().startsWith("adelb")) {
            Toast.makeText(this, getString(R.string.err_plz_nourl), Toast.LENGTH_LONG).show();
            return;
        }

        // Stored under its own key, separate from the numbered profile slots.
        editor.putString("targetURL", "https://edt.example/api.php?res=" + edtResId.getText().toString());
        editor.putBoolean("config", true);
        editor.commit();

        Intent startCalendar = new Intent(this, CalendarActivity.class);
        startActivity(startCalendar);
        // Finishing keeps setup off the back stack.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the screen name before sending so the hit is recorded as "Setup".
        mTracker.setScreenName("Setup");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
