/*
 * Lists saved profiles and lets the user add, rename or delete them, storing each in default
 * shared preferences as numbered slot keys plus a count key. The list's index i is kept in step
 * with slot i: adding appends at the current count, editing replaces one slot, deleting shifts the
 * later slots down. Leaving by back or the up button reopens the calendar with an extra set and
 * finishes this screen.
 */
package io.gartera.edtade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    Toolbar toolbar;
    ListView lstProfiles;
    /**
     * Display names in slot order; positions in the list are used directly as slot numbers in the
     * click handlers.
     */
    List<String> profilesValues;
    ArrayAdapter<String> adapter;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.drawer_section_settings_manage_profiles));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        lstProfiles = (ListView) findViewById(R.id.lstProfiles);

        profilesValues = new ArrayList<String>();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        // With no count stored the -1 default makes the loop run zero times, leaving the list
        // empty.
        for (int i=0; i < sharedPreferences.getInt("nbProfiles", -1); i++) {
            profilesValues.add(sharedPreferences.getString("profile"+i+"Name", ""));
        }
        adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                android.R.id.text1, profilesValues);
        lstProfiles.setAdapter(adapter);
        lstProfiles.setOnItemClickListener(this);
    }

    /**
     * Overridden so back does not just pop this activity; the calendar is started explicitly
     * instead.
     */
    public void onBackPressed() {
        backToCalendar();
    }

    void backToCalendar() {
        Intent back = new Intent(this, CalendarActivity.class);
        back.putExtra("noAdLoad", true);
        startActivity(back);
        // Finishing keeps this screen off the back stack once the calendar is open.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.action_add:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.new_profile));
                builder.setCancelable(true);

                View v = getLayoutInflater().inflate(R.layout.alert_profile_layout, null);
                builder.setView(v);

                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText edtProfileName = (EditText) ((AlertDialog) dialog).findViewById(R.id.edtProfileName);
                        EditText edtProfileResId = (EditText) ((AlertDialog) dialog).findViewById(R.id.edtProfileResId);

                        // Input must be only the identifier: values starting with "http" or
                        // "adelb" are rejected with a toast, and the fixed prefix is added on
                        // save.
                        if (edtProfileResId.getText().toString().startsWith("http") || edtProfileResId.getText().toString().startsWith("adelb")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_plz_nourl), Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (edtProfileName.getText().toString().equals("") || edtProfileResId.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_profile_empty), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Here the missing-count default is 0, so the first profile goes to slot 0
                        // and the count becomes 1; with 2 profiles the new one takes slot 2 and
                        // the count becomes 3.
                        int profileId = sharedPreferences.getInt("nbProfiles", 0);
                        editor.putString("profile"+profileId+"Name", edtProfileName.getText().toString());
                        // Only the identifier is typed; the stored value is the API prefix plus
                        // it, and the edit dialog strips that prefix again for display.
                        editor.putString("profile"+profileId+"Url", "https://edt.example/api.php?res="+edtProfileResId.getText().toString());
                        editor.putInt("nbProfiles", profileId+1);
                        editor.commit();

                        // Appending keeps the list index equal to the new slot number.
                        profilesValues.add(edtProfileName.getText().toString());
                        adapter.notifyDataSetChanged();
                    }
                });

                // Cancel has an empty listener; the dialog closes by itself when any of its
                // buttons is pressed.
                builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                break;
            case android.R.id.home:
                backToCalendar();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profiles, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The clicked position is taken as the slot number, so that slot's stored name and URL
        // prefill the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.drawer_section_settings_manage_profile));
        builder.setCancelable(true);

        View v = getLayoutInflater().inflate(R.layout.alert_profile_layout, null);
        builder.setView(v);

        final EditText edtProfileName = (EditText) v.findViewById(R.id.edtProfileName);
        final EditText edtProfileResId = (EditText) v.findViewById(R.id.edtProfileResId);

        edtProfileName.setText(sharedPreferences.getString("profile" + position + "Name", ""));
        // Removing the prefix shows just the identifier, which save adds back.
        edtProfileResId.setText(sharedPreferences.getString("profile" + position + "Url", "").replace("https://edt.example/api.php?res=", ""));

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText edtProfileName = (EditText) ((AlertDialog) dialog).findViewById(R.id.edtProfileName);
                EditText edtProfileResId = (EditText) ((AlertDialog) dialog).findViewById(R.id.edtProfileResId);

                if (edtProfileResId.getText().toString().startsWith("http") || edtProfileResId.getText().toString().startsWith("adelb")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_plz_nourl), Toast.LENGTH_LONG).show();
                    return;
                }

                // Overwrites the slot in place; the count stays the same.
                editor.putString("profile"+position+"Name", edtProfileName.getText().toString());
                editor.putString("profile"+position+"Url", "https://edt.example/api.php?res="+edtProfileResId.getText().toString());
                editor.commit();

                // Replaces at the same index so the list stays aligned with the slots.
                profilesValues.remove(position);
                profilesValues.add(position, edtProfileName.getText().toString());
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refuses to delete the only remaining profile, so at least one slot survives.
                if (sharedPreferences.getInt("nbProfiles", -1) == 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_last_profile), Toast.LENGTH_LONG).show();
                    return;
                }

                // Shift the following profiles down by one slot
                for (int i = position; i < sharedPreferences.getInt("nbProfiles", -1)-1; i++) {
                    // Reads come from the committed store, not the pending edits, so slot i+1
                    // still holds its old value. Example with 3 profiles, deleting position 0:
                    // slot 1 copies to 0, slot 2 to 1, slot 2's keys are removed and the count
                    // becomes 2. Deleting the last position skips the loop and only removes its
                    // keys.
                    editor.putString("profile"+i+"Name", sharedPreferences.getString("profile"+(i+1)+"Name",""));
                    editor.putString("profile"+i+"Url", sharedPreferences.getString("profile"+(i+1)+"Url",""));
                }

                // Drop the now duplicated last slot
                editor.remove("profile"+(sharedPreferences.getInt("nbProfiles", -1)-1)+"Name");
                editor.remove("profile"+(sharedPreferences.getInt("nbProfiles", -1)-1)+"Url");
                // The count read here is still the old value because nothing is committed until
                // the next line.
                editor.putInt("nbProfiles", sharedPreferences.getInt("nbProfiles", -1)-1);
                editor.commit();

                // Dropping the same index shifts later names down just as the slots were shifted.
                profilesValues.remove(position);
                adapter.notifyDataSetChanged();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
