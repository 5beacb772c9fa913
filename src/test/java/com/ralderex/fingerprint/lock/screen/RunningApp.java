/*
 * Helpers shared by the Robolectric tests that extend this class. Each one that acts then idles
 * the main looper, so work posted by the action has run before the assertions.
 */
package com.ralderex.fingerprint.lock.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app started from MainActivity, and taps run through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    static MainActivity start() {
        // setup() runs create, start and resume and makes the window visible, so views are
        // attached and laid out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View byText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches; with no match, get(0) throws
        // IndexOutOfBoundsException.
        return found.get(0);
    }

    static int resId(Drawable drawable) {
        // The shadow records the resource id a drawable was made from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, as other threads post to it, until done or ten seconds have passed. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep, letting other threads work, plus 100 ms of looper
        // time. That is about 5 s real and 10 s simulated; the last check gives the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }
}
