/*
 * Listens for screen-off while the service is alive, then adds a full-screen overlay built from
 * the lock layout. A touch on the overlay's fingerprint view takes it down again, with a tone if
 * sound is on. onCreate registers the receiver and makes the tone generator. onDestroy undoes both
 * and removes any overlay still up. lockView is the state these methods share: it stays set while
 * an overlay is up, so repeated screen-off broadcasts add no second copy.
 */
package com.ralderex.fingerprint.lock.screen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the lock screen over other apps each time the screen goes off. Only a running component
 * can receive ACTION_SCREEN_OFF, hence a service that MainActivity starts.
 */
public class LockBroadcast extends Service {

    /**
     * The overlay now in the window manager, or null; showLockScreen sets it and removeLockScreen
     * clears it.
     */
    View lockView;
    ToneGenerator toneGenerator;

    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLockScreen();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        // Takes down an overlay left up at shutdown, so the view does not outlive the service.
        removeLockScreen();
        toneGenerator.release();
        super.onDestroy();
    }

    void showLockScreen() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Returns early in three cases: an overlay is already up, the stored switch is off (it
        // defaults to on), or drawing over other apps is not allowed, since the overlay window
        // would then be refused.
        if (lockView != null || !prefs.getBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, true)
                || !Settings.canDrawOverlays(this)) {
            return;
        }
        lockView = LayoutInflater.from(this).inflate(R.layout.lock_screen, null);
        // The stored number indexes MainActivity.backImagesId, with DEFAULT_SELECTED_IMAGE_ID when
        // nothing is stored yet.
        lockView.setBackgroundResource(MainActivity.backImagesId[prefs.getInt(MainActivity.EXTRA_BACKGROUND_IMAGE_ID,
                MainActivity.DEFAULT_SELECTED_IMAGE_ID)]);
        lockView.findViewById(R.id.fingerprint).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Unlocks on the first touch, not on release; returning true consumes the whole
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Sound defaults to on (1); any other stored value keeps it silent.
                    if (prefs.getInt(MainActivity.EXTRA_AUDIO_STATE, 1) == 1) {
                        // startTone returns at once and plays for 150 ms, so removing the view
                        // next does not cut the tone short.
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150);
                    }
                    removeLockScreen();
                }
                return true;
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(lockView, params);
    }

    void removeLockScreen() {
        // Does nothing without an overlay, so both onDestroy and the touch handler may call it.
        if (lockView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(lockView);
            lockView = null;
        }
    }
}
