/*
 * Robolectric tests of LockBroadcast driven through MainActivity. Each starts the activity and
 * builds the service from the intent the activity started. It then sends a real screen-off
 * broadcast and inspects the window manager's shadow. The checks cover the stored background, no
 * second overlay, nothing shown without permission or with the switch off, and the tone only while
 * sound is on.
 */
package com.ralderex.fingerprint.lock.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.content.Context.WINDOW_SERVICE;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class LockBroadcastTest extends RunningApp {

    static LockBroadcast startService(MainActivity activity) {
        // Only create() runs, which is enough to register the screen-off receiver.
        return Robolectric.buildService(LockBroadcast.class, shadowOf(activity).getNextStartedService()).create().get();
    }

    /** Sends screen off, then tells whether the lock view is in the window manager. */
    static boolean screenOff(LockBroadcast service) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The receiver runs on the main looper, so it must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(WINDOW_SERVICE));
        // Checks both, since lockView is set before addView.
        return service.lockView != null && windowManager.getViews().contains(service.lockView);
    }

    static void touchFingerprint(LockBroadcast service) {
        service.lockView.findViewById(R.id.fingerprint)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void screenOffShowsTheStoredBackgroundOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        // View id 3 is a thumbnail; set-wallpaper stores index 3, which shows as img_4.
        click(activity.findViewById(3));
        click(byText(activity, R.string.set_wallpaper));
        LockBroadcast service = startService(activity);
        assertTrue(screenOff(service));
        assertEquals(R.drawable.img_4, resId(service.lockView.getBackground()));
        Object first = service.lockView;
        // The second broadcast returns early because lockView is still set, so the same view
        // stays.
        screenOff(service);
        assertEquals(first, service.lockView);
    }

    @Test
    public void nothingShowsWithoutOverlaysOrWithTheSwitchOff() {
        MainActivity activity = start();
        LockBroadcast service = startService(activity);
        // Overlays are not allowed by default here, so nothing is added.
        assertFalse(screenOff(service));
        ShadowSettings.setCanDrawOverlays(true);
        // Turns the switch off; its stored false now blocks the overlay though overlays are
        // allowed.
        click(activity.findViewById(R.id.enableCheckBox));
        assertFalse(screenOff(service));
    }

    @Test
    public void fingerprintUnlocksWithAToneOnlyWhenSoundIsOn() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        LockBroadcast service = startService(activity);
        screenOff(service);
        touchFingerprint(service);
        assertNull(service.lockView);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Sound off: the next unlock still removes the view, but the tone count stays at the one
        // from the first unlock.
        click(activity.findViewById(R.id.audioButton));
        assertTrue(screenOff(service));
        touchFingerprint(service);
        assertNull(service.lockView);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
