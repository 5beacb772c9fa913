/*
 * Tests of MainActivity as a user sees it. Each test starts the activity through RunningApp and
 * acts on views with clicks that idle the main looper. It then checks preferences, view state, or
 * the intents and dialogs the shadows recorded. Tests that start a second activity see what the
 * first one stored, which is how persistence is checked.
 */
package com.ralderex.fingerprint.lock.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

public class MainActivityTest extends RunningApp {

    @Test
    public void opensStartsTheLockServiceAndHidesTheAlertOnceBothPermissionsAreGranted() throws Exception {
        // Both permissions are granted up front. The alert still starts visible and hides only
        // once the polling notices, hence await.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        assertEquals(LockBroadcast.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.permissionAlertTextView.getVisibility());
        assertTrue(await(() -> activity.permissionAlertTextView.getVisibility() == View.GONE));
    }

    @Test
    public void closingStopsThePermissionPolling() throws Exception {
        // setup and then destroy; destroy must end the polling thread, which the join, limited to
        // five seconds, then confirms.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        activity.checkPermissionThread.join(5000);
        assertFalse(activity.checkPermissionThread.isAlive());
    }

    @Test
    public void alertAsksForOverlaysAndHidesOnceTheyAreAllowed() {
        MainActivity activity = start();
        // READ_PHONE_STATE is not granted here, so the activity asks for it at start.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        click(activity.permissionAlertTextView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.overlay_permission), shadowOf(dialog).getTitle());
        // The positive button leads to the system screen for overlay permission, started for a
        // result.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());

        // While overlays stay denied the result leaves the alert up; once they are allowed, the
        // next result hides it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.permissionAlertTextView.getVisibility());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.permissionAlertTextView.getVisibility());
    }

    @Test
    public void switchStoresItsState() {
        Switch lockScreen = start().findViewById(R.id.enableCheckBox);
        // Checked by default, matching the default of true that LockBroadcast reads.
        assertTrue(lockScreen.isChecked());
        click(lockScreen);
        assertFalse(prefs().getBoolean(MainActivity.EXTRA_LOCK_SCREEN_SHOW, true));
        // A fresh activity reads the stored false back.
        assertFalse(((Switch) start().findViewById(R.id.enableCheckBox)).isChecked());
    }

    @Test
    public void audioButtonTogglesTheStoredStateAndItsImage() {
        View audio = start().findViewById(R.id.audioButton);
        assertEquals(R.drawable.audio_on, resId(audio.getBackground()));
        click(audio);
        // Sound is stored as 1 for on and 0 for off, and the button image follows each toggle.
        assertEquals(0, prefs().getInt(MainActivity.EXTRA_AUDIO_STATE, 1));
        assertEquals(R.drawable.audio_off, resId(audio.getBackground()));
        click(audio);
        assertEquals(1, prefs().getInt(MainActivity.EXTRA_AUDIO_STATE, 0));
        assertEquals(R.drawable.audio_on, resId(audio.getBackground()));
    }

    @Test
    public void thumbnailPreviewsAndSetStoresAndMarksIt() {
        MainActivity activity = start();
        // Thumbnails use their index as view id: id 4 shows img_5, id 1 shows img_2.
        ImageView thumbnail = activity.findViewById(4);
        click(thumbnail);
        assertEquals(R.drawable.img_5, resId(activity.activityMainLayout.getBackground()));
        // A tap only previews; only the set-wallpaper button stores the choice.
        assertFalse(prefs().contains(MainActivity.EXTRA_BACKGROUND_IMAGE_ID));
        click(byText(activity, R.string.set_wallpaper));
        assertEquals(4, prefs().getInt(MainActivity.EXTRA_BACKGROUND_IMAGE_ID, -1));
        // The chosen thumbnail switches to its selected image while the others keep their plain
        // one.
        assertEquals(R.drawable.img_5_selected, resId(thumbnail.getDrawable()));
        assertEquals(R.drawable.img_2, resId(((ImageView) activity.findViewById(1)).getDrawable()));
    }

    @Test
    public void privacyLinkOpensTheBrowser() {
        MainActivity activity = start();
        click(byText(activity, R.string.privacy_policy));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the action and scheme are checked, so the policy address may change without
        // breaking this.
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void menuInflates() {
        MainActivity activity = start();
        Menu menu = new RoboMenu(activity);
        // Both return true: the menu inflates and the settings item counts as handled.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void backAsksForARatingAndRateOpensTheStoreThenBackLeaves() {
        MainActivity activity = start();
        // The first back press shows the rating dialog instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Once rated, the prompt no longer shows and back finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitOfTheRatingFinishes() {
        MainActivity activity = start();
        activity.onBackPressed();
        // Exit finishes at once without marking the app as rated.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }
}
