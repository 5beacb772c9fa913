/*
 * Downloads a JSON ad description on a background thread and reports it to an AdvListener. If its
 * package matches the one stored as clicked, it reports failure instead. packageName is shared:
 * the fetch thread sets it, and setAdvClicked later stores it. Called before a fetch has
 * succeeded, setAdvClicked passes null, and putString with null removes the key.
 */
package com.ralderex.fingerprint.lock.screen.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralderex.fingerprint.lock.screen.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the own cross-promotion ad from adv_url. Once its ad was clicked, that ad gives way to
 * the banner.
 */
public class AdvTypeChanger {

    public static String EXTRA_CLICKED_PACKAGE = "adv.clicked.package.";

    Context context;
    String packageName;

    public AdvTypeChanger(Context context) {
        this.context = context;
    }

    public void setOnADVListener(final AdvListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String title, url;
                try (InputStream in = new URL(context.getString(R.string.adv_url)).openStream()) {
                    // The \A delimiter makes next() return the whole body as one token. An empty
                    // body, bad JSON or a missing key each throws and ends in onAdvFailed.
                    JSONObject ad = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    title = ad.getString("title");
                    url = ad.getString("url");
                    packageName = ad.getString("package");
                } catch (Exception e) {
                    listener.onAdvFailed();
                    return;
                }
                // Only the last clicked package is remembered, so a different package in the JSON
                // shows again. Both callbacks run on this thread, not the main one.
                if (packageName.equals(prefs().getString(EXTRA_CLICKED_PACKAGE, null))) {
                    listener.onAdvFailed();
                } else {
                    listener.onAdvLoaded(title, url, packageName);
                }
            }
        }).start();
    }

    public void setAdvClicked() {
        prefs().edit().putString(EXTRA_CLICKED_PACKAGE, packageName).commit();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
