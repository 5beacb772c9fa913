/*
 * Runs the app's main settings screen, where the user grants permissions, switches the lock screen
 * and its audio on or off, and picks one of ten background images. All choices are stored in the
 * default SharedPreferences under the EXTRA_* keys. A background thread checks the permissions
 * once a second and posts message 0 to a main-thread handler, which hides the pulsing permission
 * alert. Thumbnails use their array index as view id, and the highlighted index oldSelectedId is
 * shared by the thumbnail click listener and setWallpaper. Ads come from an interstitial shown on
 * saving, and from an AdvTypeChanger image that falls back to an AdView banner when it fails.
 */
package com.ralderex.fingerprint.lock.screen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralderex.fingerprint.lock.screen.adv.AdvListener;
import com.ralderex.fingerprint.lock.screen.adv.AdvTypeChanger;
import com.squareup.picasso.Picasso;

public class MainActivity extends Activity {

    /**
     * Passed to startActivityForResult when opening the overlay settings screen, and matched again
     * in onActivityResult.
     */
    public static final int OVERLAY_REQUEST_CODE = 1723;
    /**
     * Preference keys: the lock-screen flag is a boolean that defaults to true, the background id
     * is an index into backImagesId, and the audio state is 0 or 1, used directly as an index into
     * audioImage.
     */
    public static String EXTRA_LOCK_SCREEN_SHOW = "lock.screen.show.";
    public static String EXTRA_BACKGROUND_IMAGE_ID = "background.image.id.";
    public static String EXTRA_AUDIO_STATE = "audio.state.";
    /**
     * Indexes start at 0, so the default of 1 picks the second image, img_2.
     */
    public static int DEFAULT_SELECTED_IMAGE_ID = 1;

    /**
     * The index i is at once the thumbnail's view id, the stored preference value and the position
     * in backImagesSelectedId, so the two arrays must keep the same length and order.
     */
    public static int backImagesId[] =  {
            R.drawable.img_1 ,
            R.drawable.img_2 ,
            R.drawable.img_3 ,
            R.drawable.img_4 ,
            R.drawable.img_5 ,
            R.drawable.img_6 ,
            R.drawable.img_7 ,
            R.drawable.img_8 ,
            R.drawable.img_9 ,
            R.drawable.img_10
    };
    public static int backImagesSelectedId[] =  {
            R.drawable.img_1_selected ,
            R.drawable.img_2_selected ,
            R.drawable.img_3_selected ,
            R.drawable.img_4_selected ,
            R.drawable.img_5_selected ,
            R.drawable.img_6_selected ,
            R.drawable.img_7_selected ,
            R.drawable.img_8_selected ,
            R.drawable.img_9_selected ,
            R.drawable.img_10_selected
    };
    /**
     * Index 0 is the off icon and index 1 the on icon, so the stored audio state maps straight to
     * its drawable.
     */
    public static int audioImage[] = new int[]{
            R.drawable.audio_off ,R.drawable.audio_on
    };

    TextView permissionAlertTextView;

    MyScrollView backImagesScroll;
    LinearLayout activityMainLayout;
    LinearLayout backImagesLayout;
    /**
     * Index of the thumbnail that is highlighted now; setWallpaper persists this value.
     */
    int oldSelectedId = DEFAULT_SELECTED_IMAGE_ID;
    boolean onbackpressed = false;
    /**
     * Opens the policy page in whatever app handles ACTION_VIEW for that URL.
     */
    public void openPrivacy(View v){
        startActivity(new Intent(Intent.ACTION_VIEW, 
        		Uri.parse("https://privacy-policy.example/fingerprint-lock")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permissionAlertTextView = findViewById(R.id.permissionAlertTextView);
        // The scale animation keeps the alert pulsing until the handler clears it.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale);
        permissionAlertTextView.startAnimation(animation);
        // Runtime permissions and the overlay check exist only from API 23; below that, the
        // polling thread hides the alert on its first pass.
        if (Build.VERSION.SDK_INT >= 23) {

            // No permission result callback is shown, so the polling thread is what notices when
            // this grant happens.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        0);

            }
            // The tap handler is attached only when the overlay permission is missing; if only
            // phone state is missing, tapping the alert does nothing.
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                permissionAlertTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOverlayPermissionDialog();
                    }
                });
            }
        }
        // Started once per activity instance and stopped by the interrupt in onDestroy.
        checkPermissionThread.start();
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        final AdRequest in_adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(in_adRequest);
        // Reloading after each close means the next setWallpaper call normally finds an ad already
        // loaded.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitial.loadAd(in_adRequest);
            }
        });

        // When the own ad loads, its image is shown and a tap opens the store; when it fails, the
        // AdMob banner is requested instead.
        final AdvTypeChanger adv = new AdvTypeChanger(getApplicationContext());
        adv.setOnADVListener(new AdvListener(){
            @Override
            public void onAdvLoaded(String title, String url, final String packageName) {

                // runOnUiThread posts to the main thread when called from another thread and runs
                // at once otherwise, so the view calls run on the main thread whichever thread the
                // callback uses.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.d("dim","loaded");
                            ImageView v = findViewById(R.id.myOwnAd);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click is recorded before the user leaves for the store.
                                    adv.setAdvClicked();
                                    // The market: scheme targets the store app; if no activity
                                    // handles it, ActivityNotFoundException falls through to the
                                    // web URL for the same package.
                                    Uri uri = Uri.parse("market://details?id=" + packageName);
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            });
                            // Picasso fills the image view asynchronously; any exception raised
                            // while setting up the view is caught and ignored, which leaves the ad
                            // slot unchanged.
                            Picasso.with(MainActivity.this).load(url).into(v);
                        }catch (Exception er){
                        }

                    }
                });
            }

            @Override
            public void onAdvFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("dim","failed");
                        // The banner is only requested on this failure path.
                        AdView adView = findViewById(R.id.adView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                });
            }
        });
        // starting the service
        Intent startServiceIntent = new Intent(getBaseContext(),LockBroadcast.class);
        // The service is started on every onCreate.
        startService(startServiceIntent);
        // getting the screen resolution
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // getting layout objects
        activityMainLayout = findViewById(R.id.activityMainLayout);
        backImagesLayout = findViewById(R.id.backImagesLayout);

        // Set the audio image button
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ImageButton audioButton = findViewById(R.id.audioButton);
        // The stored state 0 or 1 picks the icon, defaulting to 1 (on) when the key was never
        // written.
        audioButton.setBackgroundResource(audioImage[prefs.getInt(EXTRA_AUDIO_STATE,1)]);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is read again on each tap, so the toggle always flips the last
                // committed value.
                if (prefs.getInt(EXTRA_AUDIO_STATE,1) == 1){
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt(EXTRA_AUDIO_STATE, 0);
                    // commit writes synchronously, so the new state is saved before the icon
                    // changes.
                    ed.commit();
                    view.setBackgroundResource(R.drawable.audio_off);
                }else{
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt(EXTRA_AUDIO_STATE, 1);
                    ed.commit();
                    view.setBackgroundResource(R.drawable.audio_on);
                }
            }
        });
        // Setting up the switch checkBox
        Switch mySwitch = findViewById(R.id.enableCheckBox);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor ed = preferences.edit();
                // Stores the switch state; readers fall back to true while the key has never been
                // written.
                ed.putBoolean(EXTRA_LOCK_SCREEN_SHOW , b);
                ed.commit();

            }
        });
        // The lock screen is enabled until the switch is turned off.
        // The change listener is already set, so if the stored value differs from the switch's
        // initial state, this call writes the same value back to preferences.
        mySwitch.setChecked(prefs.getBoolean(EXTRA_LOCK_SCREEN_SHOW, true));

        // Valid stored values are 0 to 9, because the only writer, setWallpaper, saves
        // oldSelectedId, which always comes from a thumbnail id.
        activityMainLayout.setBackgroundResource(backImagesId[prefs.getInt(EXTRA_BACKGROUND_IMAGE_ID, DEFAULT_SELECTED_IMAGE_ID)]);
        int selectedBackImageId = prefs.getInt(EXTRA_BACKGROUND_IMAGE_ID, DEFAULT_SELECTED_IMAGE_ID);
        oldSelectedId = selectedBackImageId;
        for (int i=0;i<backImagesId.length;i++){
            ImageView backImage = new ImageView(this);
            // findViewById(i) in setWallpaper and view.getId() in the click listener both depend
            // on this id matching the array index.
            backImage.setId(i);
            backImage.setOnClickListener(backImageClickListener);
            backImage.setImageResource(backImagesId[i]);
            backImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Only the saved thumbnail starts with the border and its "selected" image variant.
            if (i==selectedBackImageId){
                backImage.setBackgroundResource(R.drawable.img_border);
                backImage.setImageResource(backImagesSelectedId[i]);
            }
            // Width and height come from dimension resources, which getDimension returns in
            // pixels.
            backImagesLayout.addView(backImage,(int) getResources().getDimension(R.dimen.back_img_width),
                    (int) getResources().getDimension(R.dimen.back_img_height));
        }
        backImagesScroll = findViewById(R.id.backImagesScroll);
        float imgWidth = getResources().getDimension(R.dimen.back_img_width);
        // Example: with 10 thumbnails 120 px wide, the row is 1200 px, wider than a 1080 px
        // screen, so the row is left-aligned and scrolling starts at the first image; otherwise
        // the XML layout params stay.
        if (width<backImagesId.length*imgWidth){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            backImagesLayout.setLayoutParams(params);
        }
    }
    /**
     * Created and first loaded in onCreate; setWallpaper shows it.
     */
    private InterstitialAd interstitial;
    /**
     * Polls once a second until onDestroy interrupts it, and meanwhile keeps sending
     * message 0 every second once both overlay and phone state permissions are granted. Below API
     * 23 it sends on every pass.
     */
    Thread checkPermissionThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // polling until the overlay and phone state permissions are granted
            while (true){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Returning ends the thread; an interrupt that arrives outside the sleep leaves
                // the flag set, so the next sleep throws at once.
                return;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                boolean overlayAllowed = Settings.canDrawOverlays(MainActivity.this);
                // The non-short-circuit & evaluates both checks; the message is sent only when
                // both permissions are granted, and it repeats every second after that.
                overlayAllowed = overlayAllowed & ((ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED));
                if (overlayAllowed){
                    handler.sendEmptyMessage(HANDLER_MAKE_ALERT_INVISIBLE);
                }
            }else{
                handler.sendEmptyMessage(HANDLER_MAKE_ALERT_INVISIBLE);
            }
            }
        }
    });
    public static final int HANDLER_MAKE_ALERT_INVISIBLE = 0;
    /**
     * The activity is built on the main thread, so this handler binds to the main Looper and its
     * callback can touch views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case HANDLER_MAKE_ALERT_INVISIBLE:
                    // Repeated messages just clear an already cleared animation and set GONE
                    // again.
                    permissionAlertTextView.clearAnimation();
                    permissionAlertTextView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled, including unknown ones.
            return true;
        }
    });
    /**
     * Explains the overlay permission; OK opens the system screen where it is granted.
     */
    public void showOverlayPermissionDialog(){


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.overlay_permission));
        builder.setMessage(getResources().getString(R.string.overlay_permission_message));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(MainActivity.this)) {
                        // The package: URI opens the overlay settings page for this app only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                    }
                }

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the alert as soon as the user returns, instead of waiting for the next poll.
        if (requestCode == OVERLAY_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    permissionAlertTextView.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Moves the highlight: the old thumbnail loses its border and is reset to the standard size,
     * the tapped one gains the border, and the screen background previews the choice. Nothing is
     * saved until setWallpaper.
     */
    View.OnClickListener backImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            backImagesLayout.findViewById(oldSelectedId).setBackgroundResource(0);
            backImagesLayout.findViewById(oldSelectedId).setBackgroundResource(backImagesId[oldSelectedId]);
            backImagesLayout.findViewById(oldSelectedId).setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.back_img_width),
                    (int) getResources().getDimension(R.dimen.back_img_height)));
            activityMainLayout.setBackgroundResource(backImagesId[view.getId()]);
            oldSelectedId = view.getId();
            view.setBackgroundResource(R.drawable.img_border);
            backImagesScroll.setScrollXY(backImagesScroll.getScrollX());
        }
    };
    @Override
    protected void onDestroy() {
        // Stops the polling thread so it no longer posts messages for this destroyed activity.
        checkPermissionThread.interrupt();
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // When show returns true the activity stays open; when it returns false, back proceeds
        // normally.
        RateBar rateBar = new RateBar(this);
        if (!rateBar.show()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The choice is saved whether or not an interstitial was ready. The loop then makes the saved
     * index the only thumbnail with its selected image; for example, a saved index of 3 gives view
     * 3 img_4_selected and every other view its plain image.
     */
    public void setWallpaper(View v){
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(EXTRA_BACKGROUND_IMAGE_ID, oldSelectedId);
        ed.commit();
        for (int i=0;i<backImagesId.length;i++){
            if (i!=oldSelectedId) {
                ((ImageView) findViewById(i)).setImageResource(backImagesId[i]);
            }else{
                ((ImageView) findViewById(i)).setImageResource(backImagesSelectedId[i]);
            }
        }
    }



}
