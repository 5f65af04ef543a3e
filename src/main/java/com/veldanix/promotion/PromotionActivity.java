/*
 * Shows a full-screen promotion built from intent extras: header, logo and play images loaded from
 * file paths, and a video played on a SurfaceView through VideoDisplayer. Tapping the video sends
 * a click event as JSON to the registered result callback and then closes the screen. The close
 * button, back press, onPause and onStop also close it, all through CloseActivity, which reports
 * the close once and releases the player. PromotionActivityCallbacks holds the two listeners,
 * which start out as no-ops.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.EventType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("ALL")
public class PromotionActivity extends Activity
{

    /**
     * Both fields are filled in the constructor with empty implementations, so a new instance
     * never holds null listeners until a caller replaces them.
     */
    public static class PromotionActivityCallbacks
    {
        public PromotionClosedCallback onPromotionClosedCallback = null;
        public EventResultCallback onEventResultCallbackCallback = null;

        PromotionActivityCallbacks()
        {
            onPromotionClosedCallback = new PromotionClosedCallback()
            {
                @Override
                public void OnCallback() {

                }
            };

            onEventResultCallbackCallback = new EventResultCallback()
            {
                @Override
                public void OnResult(String jsonData) {

                }
            };
        }
    }

    /**
     * Listener with no arguments, fired by CloseActivity through the CallbackHandler when the
     * promotion ends.
     */
    public interface PromotionClosedCallback
    {
        void OnCallback();
    }

    /**
     * Stays null until onCreate builds it; CloseActivity checks for that before releasing.
     */
    VideoDisplayer vd;

    /**
     * These empty defaults hold only when the intent has no extras; with extras, any missing key
     * turns the field into null.
     */
    String videoFilePath = "";
    String ivHeaderFilePath = "";
    String ivLogoFilePath = "";
    String ivPlayFilePath = "";
    String bundleID = "";
    String videoURL = "";
    String adName = "";
    String waterfallName = "";


    /**
     * Runs on back press, close button, surface tap, onPause and onStop; only the first run, before
     * the activity is finishing, fires onPromoClosed. The player is released only if vd was created.
     */
    private void CloseActivity()
    {
        if (isFinishing()) return;
        CallbackHandler.getInstance().onPromoClosed.OnCallback();
        if (vd != null) vd.ReleaseMediaPlayer();

        // After finish, isFinishing returns true, which is what makes later calls from onPause or
        // onStop return at the first check.
        finish();
    }

    /**
     * Decodes the file into a bitmap and puts it on the view; if nothing exists at the path, the
     * view keeps whatever the layout gives it.
     */
    private void displayImage(int viewId, String filePath)
    {
        File imgFile = new File(filePath);
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            ImageView imageView = findViewById(viewId);
            imageView.setImageBitmap(myBitmap);
        }
    }

    @Override
    public void onBackPressed()
    {
        CloseActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Keys differ from field names, for example "headerFilePath" fills ivHeaderFilePath
            // and "AdName" fills adName.
            videoFilePath = bundle.getString("videoFilePath");
            ivHeaderFilePath = bundle.getString("headerFilePath");
            ivLogoFilePath = bundle.getString("logoFilePath");
            ivPlayFilePath = bundle.getString("playFilePath");
            bundleID = bundle.getString("bundleId");
            videoURL = bundle.getString("videoURL");
            adName = bundle.getString("AdName");
            waterfallName = bundle.getString("waterfallName");
        }

        // The layout must be set before displayImage and the findViewById calls below, which look
        // up views inside it.
        setContentView(R.layout.interstitial_view);

        displayImage(R.id.ivHeader, this.ivHeaderFilePath);
        displayImage(R.id.ivLogo, this.ivLogoFilePath);
        displayImage(R.id.ivPlay, this.ivPlayFilePath);

        View closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseActivity();
            }
        });

        // Setup runs before the surface exists; an IOException is only printed, so the screen
        // still opens.
        vd = new VideoDisplayer(videoFilePath, this);
        try {
            vd.SetupMediaPlayer(false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final SurfaceView svInterstitial = findViewById(R.id.surfaceView);
        SurfaceHolder holder = svInterstitial.getHolder();

        svInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported only when a result callback is registered, but the
                // activity closes either way.
                if(CallbackHandler.getInstance().callbacks != null && CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback != null){

                    // Gives a seconds-precision timestamp in UTC with no zone suffix.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String timestamp = simpleDateFormat.format(new Date());
                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    Gson gson = new GsonBuilder().create();
                    // Field order: event type ClickInter, the Android ID, this app's package name,
                    // bundleID, videoURL, the timestamp, bundleID again, the fixed "Inter" label,
                    // and adName.
                    EventResultCallback.NativeData dataToSend = new EventResultCallback.NativeData(EventType.ClickInter.toString(), deviceId, getPackageName(), bundleID, videoURL, timestamp, bundleID, "Inter", adName);
                    String json = gson.toJson(dataToSend);
                    CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback.OnResult(json);
                    Log.d("CP", "CLICK");
                }
                CloseActivity();
            }
        });

        // When the surface appears, a player that is already prepared starts at once on this
        // holder; otherwise it is prepared first, and InterstitialSetup gets the holder in
        // onPrepared.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                // Prepare MediaPlayer
                if(vd.isPrepared()){
                    vd.StartMediaPlayer(holder);
                }
                else
                    vd.PrepareAndStartMediaPlayer(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            vd.InterstitialSetup(holder);
                        }
                    });

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("changed", "changed");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    /**
     * Leaving the foreground ends the promotion; onStop then finds it finishing and closes nothing
     * again.
     */
    @Override
    protected void onPause() {
        CloseActivity();
        super.onPause();
    }

    @Override
    protected void onStop(){
        CloseActivity();
        super.onStop();
    }
}
