/*
 * Builds an AlertDialog on the given activity, gated by a stored boolean. show() returns at once
 * if the flag is set. Otherwise it offers Rate, which sets the flag and opens the store page, or
 * Exit, which finishes the activity. Its return value tells the caller whether a dialog went up.
 */
package com.ralderex.fingerprint.lock.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Asks for a rating when the user leaves, until the user has rated.
 */
public class RateBar {

    public static String EXTRA_RATED = "rate.bar.rated.";

    Activity activity;

    public RateBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false, showing nothing, once the user has rated.
     */
    public boolean show() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (prefs.getBoolean(EXTRA_RATED, false)) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stored with commit before the store opens, so the prompt stays away even if no
                // app handles either link.
                prefs.edit().putBoolean(EXTRA_RATED, true).commit();
                String packageName = activity.getPackageName();
                try {
                    // Tries the store app's market scheme first; when nothing handles it, opens
                    // the web page for the same package id.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        // Exit finishes without setting the flag, so the next visit asks again.
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.create().show();
        return true;
    }
}
