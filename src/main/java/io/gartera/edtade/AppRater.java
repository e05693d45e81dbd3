/*
 * Counts launches in default shared preferences and, once the counter reaches five, shows a rating
 * dialog whose buttons set persistent flags or reset the counter. All work happens in the
 * constructor, so each construction counts as one launch. A "rate-never" or "rate-rated" flag
 * stops both the prompt and the counting.
 */
package io.gartera.edtade;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AppRater {
    
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by the constructor and every dialog listener; each write is followed by
     * commit so it is persisted synchronously.
     */
    private SharedPreferences.Editor editor;
    
    public AppRater(final Context c) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        editor = sharedPreferences.edit();
        if (!sharedPreferences.getBoolean("rate-never", false) && !sharedPreferences.getBoolean("rate-rated", false)) {
            int currentLaunch = sharedPreferences.getInt("currentLaunch", 0);
            int LAUNCH_BEFORE_PROMPT = 5;
            // The counter starts at 0, so constructions reading 0 to 4 only increment it; the
            // sixth reads 5 and prompts, and the prompt repeats on each later construction until a
            // choice or a cancel resets or stops it.
            if (currentLaunch >= LAUNCH_BEFORE_PROMPT) {
                AlertDialog.Builder alb = new AlertDialog.Builder(c);
                alb.setTitle(c.getString(R.string.rateTitle));
                alb.setMessage(c.getString(R.string.rateMsg));
                alb.setPositiveButton(c.getString(R.string.rateOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("rate-rated", true);
                        editor.commit();

                        // Tries the store app's scheme first; if no activity handles it, the catch
                        // falls back to the web page with a plain view intent.
                        Uri uri = Uri.parse("market://details?id=io.tiph.edtade");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            c.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            c.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=io.tiph.edtade")));
                        }

                        dialog.dismiss();
                    }
                });
                alb.setNegativeButton(c.getString(R.string.rateNever), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("rate-never", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                alb.setNeutralButton(c.getString(R.string.rateLater), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Postponing restarts the count at 0, so the prompt returns on the sixth
                        // construction after this.
                        editor.putInt("currentLaunch", 0);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                alb.setCancelable(true);
                // Cancelling the dialog, for example with back, counts like "later" and resets the
                // counter.
                alb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        editor.putInt("currentLaunch", 0);
                        editor.commit();
                    }
                });
                alb.create().show();
            }
            // Runs right after show returns, before any button can be pressed, so the incremented
            // value is saved first and a later reset from the dialog overwrites it.
            editor.putInt("currentLaunch", ++currentLaunch);
            editor.commit();
        }
    }

}
