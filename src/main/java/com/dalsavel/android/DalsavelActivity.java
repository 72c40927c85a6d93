/*
 * Runs a native game engine inside an Android activity and connects it to sound, purchases, ads,
 * game services and sharing. onCreate starts the native side first, then sets up the render view,
 * sizes its surface, asks for microphone access, and starts purchases, ads and sign-in. The
 * lifecycle callbacks pass pause, resume and focus on to the view, the audio manager and the sound
 * meter. Most public methods are thin wrappers over those helpers. Results headed for native code
 * are queued on the view through addTodo rather than called from the UI or background threads.
 */
package com.dalsavel.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.banner.SupportedCreativeSizes;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.ketchapp.donttouchthespikes.R;
import com.ketchapp.promotion.Unity3d.IntResultCallback;
import com.ketchapp.promotion.Unity3d.KetchappHelper;
import com.ketchapp.promotion.Unity3d.SimpleCallback;
import com.dalsavel.android.appsflyer.AppsFlyerFairbid;
import com.dalsavel.android.utils.HttpUtils;
import com.dalsavel.android.utils.NotificationService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DalsavelActivity extends BaseGameActivity {
    private static final String TAG = "DalsavelActivity";

    // Back key code passed to native_key_changed
    private static final int KEY_BACK = 0;
    /**
     * Request code that onRequestPermissionsResult matches to tell its own microphone requests
     * from any other.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Authority given to FileProvider in shareText; FileProvider only resolves files under a
     * provider registered with this same string.
     */
    private static final String FILE_AUTHORITY = "com.ketchapp.donttouchthespikes.fileprovider";

    /* AUDIO METHODS ----------------------------------------------------------------------- */

    private DalsavelAudioManager audioManager;

    /**
     * The audio methods below pass straight to audioManager, which is built in onCreate, so any
     * call made before onCreate has run would hit a null field.
     */
    public void loadSound(int sound, String filename) {
        audioManager.loadSound(sound, filename);
    }

    public void playSound(int sound) {
        audioManager.playSound(sound);
    }

    public void setVolume(float volume) {
        audioManager.setVolume(volume);
    }

    public void audioPrepare(int audioIx, String filename) {
        audioManager.audioPrepare(audioIx, filename);
    }

    public void audioPause(int audioIx) {
        audioManager.audioPause(audioIx);
    }

    public void audioStart(int audioIx) {
        audioManager.audioStart(audioIx);
    }

    public void audioStop(int audioIx) {
        audioManager.audioStop(audioIx);
    }

    public void audioUnpause(int audioIx) {
        audioManager.audioUnpause(audioIx);
    }

    /* RESOURCE METHODS ----------------------------------------------------------------------- */
    private int resourceFromName(String name) {
        // Drops everything from the first dot on, so "music.ogg" becomes "music" and "a.b.c"
        // becomes "a". The result is looked up as a raw resource, and 0 means no resource has that
        // name.
        String resName = name.contains(".") ? name.split("\\.")[0] : name;
        return this.getResources().getIdentifier(resName, "raw", getPackageName());
    }

    /**
     * Reads the whole stream in 1024-byte chunks and closes it. On a read error it logs and
     * returns the bytes read up to that point instead of throwing.
     */
    public static byte[] bytesFrom(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int length;
        try {
            // read returns -1 at end of stream; each chunk copies only the length actually filled,
            // so a short last read adds no stale bytes.
            while ((length = inputStream.read(data)) != -1)
                out.write(data, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is closed here whether or not reading failed, so callers must not reuse it.
        try {
            inputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * The resource is looked up twice, once for the log and once for the result; both go through
     * the same name trimming, so "x.png" and "x" give the same answer.
     */
    public boolean resourceExists(String name) {
        Log.i(TAG, "Exists " + name + " ? ");
        Log.i(TAG, " => Check for " + resourceFromName(name));
        return resourceFromName(name) != 0;
    }

    /**
     * Returns the raw resource's bytes, or null when no raw resource matches the trimmed name, so
     * callers must check for null.
     */
    public byte[] resourceDumpString(String name) {
        Log.i(TAG, "Dump resource " + name);
        int resFromName = resourceFromName(name);
        if (resFromName == 0) {return null;}

        InputStream in = getResources().openRawResource(resFromName);
        return bytesFrom(in);
    }

    /**
     * A null charset makes the other overload use the platform default encoding.
     */
    public static String stringOfInputStream(InputStream is) {
        return stringOfInputStream(is, null);
    }

    public static String stringOfInputStream(InputStream is, String charset) {
        InputStreamReader isr;
        // An unknown charset name makes the method return "" at once; the stream is left open in
        // that case.
        if (charset != null) {
            try {
                isr = new InputStreamReader(is, charset);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                return "";
            }
        } else {
            isr = new InputStreamReader(is);
        }

        BufferedReader reader = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            // readLine strips line endings and each line gets '\n' back, so "a\r\nb" comes out as
            // "a\nb\n". Any non-empty result ends with a newline even if the input did not.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Copies the raw resource that matches the name into the app's files directory and returns the
     * copy's absolute path. It returns "" when no resource matches. The copy is rewritten on every
     * call.
     */
    public String dataPath(String resourceName) {
        File file = new File(getFilesDir(), resourceName);
        Log.i(TAG, "dataPath for " + resourceName);

        // Removes every ".bin" in the name, so "level.bin" matches the raw field "level". Other
        // extensions are kept and will not match a field name.
        String name = resourceName.replace(".bin", "");
        // The raw resources are found by reflecting over the generated R.raw fields. An exception
        // on one field is logged and the search moves on to the next field.
        for (Field field : R.raw.class.getDeclaredFields()) {
            try {
                if (field.getName().equals(name)) {
                    // R.raw fields are static int constants, so no instance is passed.
                    int resId = field.getInt(null);
                    // The target file is named after the full resourceName, ".bin" included, while
                    // the lookup used the trimmed name.
                    copyRawToFile(resId, file);

                    Log.i(TAG, " => " + file.getAbsolutePath());
                    return file.getAbsolutePath();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Overwrites path with the raw resource's bytes and closes both streams in the finally block,
     * even when a write fails.
     */
    private void copyRawToFile(int resId, File path) throws IOException {
        InputStream is = this.getResources().openRawResource(resId);
        FileOutputStream fos = new FileOutputStream(path);
        byte[] data = new byte[1024];
        int n;

        try {
            while ((n = is.read(data)) > 0) {
                fos.write(data, 0, n);
            }
        } finally {
            is.close();
            fos.close();
        }
    }

    /* MIC VOLUME --------------------------------------------------------------------------- */

    private boolean showDetailedExplanation;
    /**
     * Created once, on the UI thread, after microphone permission is granted; stays null until
     * then, so onResume and onPause check for null.
     */
    private SoundMeter soundMeter;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void checkPermissions() {
        // Only the microphone permission is checked. Every entry not yet granted is requested in
        // one call, and the answer arrives in onRequestPermissionsResult.
        String[] dangerousPermissions = {Manifest.permission.RECORD_AUDIO};

        List<String> permissionsToRequest = new ArrayList<String>();
        for (String permission: dangerousPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // When nothing is missing the meter starts at once; otherwise it starts only after a later
        // grant.
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    PERMISSIONS_REQUEST);
        }
        else {
            initSoundMeter();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // Only the first result is read, which matches the single permission that is ever
            // requested here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // All permissions granted!
                initSoundMeter();
                return;
            }

            // showDetailedExplanation is set to true in onCreate before the first request, so a
            // denial takes this delayed branch with the longer message pointing the user to
            // settings.
            if (showDetailedExplanation) {
                // The dialog is posted on mainHandler to appear 2000 ms later instead of being
                // built straight away.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DalsavelActivity.this);
                        builder.setTitle("Microphone Permission Required");
                        builder.setMessage("This game uses the microphone volume as game controls. Please go the settings and allow microphone usage for this game.");
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Asking again sends the answer back to this same method, so each
                                // denial shows the dialog again and each grant starts the meter.
                                ActivityCompat.requestPermissions(
                                        DalsavelActivity.this,
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        PERMISSIONS_REQUEST);
                            }
                        });
                        builder.create().show();
                    }
                }, 2000);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(DalsavelActivity.this);
                builder.setTitle("Microphone Permission Required");
                builder.setMessage("This game uses the microphone volume as game controls.");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                DalsavelActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                PERMISSIONS_REQUEST);
                    }
                });
                builder.create().show();
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initSoundMeter() {
        // The outer check avoids posting a task when the meter exists. The inner one runs on the
        // UI thread and stops a second start when two tasks were queued before either ran.
        if (soundMeter == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (soundMeter == null) {
                        soundMeter = new SoundMeter(DalsavelActivity.this);
                        soundMeter.start();
                    }
                }
            });
        }
    }

    public native void native_update_mic_amplitude(float newAmplitude);

    /* GAME VARS ------------------------------------------------------------------------- */

    private DalsavelView dalsavelView;
    /**
     * Null until initCloudSave runs; uploadCloudSave does nothing while it is null.
     */
    private DalsavelSave save;
    /**
     * Scale factor for touch coordinates. It is 1.0 unless initFixedSize finds a screen taller
     * than 1136 px and sets it to the design-size factor.
     */
    public float touchScale;

    /**
     * Handler on the main looper. It is created in onCreate before checkPermissions, because the
     * delayed permission dialog posts through it.
     */
    private Handler mainHandler;
    private DalsavelIAP dalsavelIAP;
    /**
     * Time of the last real rewarded-video check. It starts at 0, so the first isVideoReady call
     * always queries the ad SDK.
     */
    private long lastVideoReadyCheckTime;
    private boolean lastVideoReadyCheckValue;
    private boolean isLoadingInterstitial;
    /**
     * Gate for interstitials and the banner. It is true from onCreate and changed only through
     * setAdAuthorised.
     */
    private boolean areAdsAuthorised;
    private Map<String, Long> ticTac;

    public native void native_key_changed(int key, boolean pressed);
    public native void native_update_touch(int event, int x, int y, int id);

    public native void native_gl_render();
    public native void native_gl_resize(int width, int height);
    public native void native_pause();

    public native void native_notify_purchase(String purchaseToken);
    public native void native_notify_price(String purchaseToken, String price);
    public native void native_notify_httpget(String content, long ptr);

    public native void native_onVideoAdFinished(boolean completed);
    public native void native_merge_save_conflict(String data);

    public native <T> void native_start (String homePath, String lang, Class<T> playGameServicesClass);

    /* Loads the library on startup. */
    static {
        // Runs when the class is initialised, so the native library is loaded before onCreate
        // calls native_start or any other native method.
        System.loadLibrary("dalsavel");
    }

    private static void logDebug(String message) {
        Log.d(TAG, message);
    }

    private static void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Reads a float best score from a separate shared-preferences file and truncates it, so 12.7
     * gives 12 and a missing key gives 0.
     */
    public int loadBuildBoxScore() {
        SharedPreferences prefs = this.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        float pref = prefs.getFloat("PTP_BestCoinsSession", 0.0f);
        return (int) pref;
    }

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The requested clients are set before super.onCreate runs.
        super.setRequestedClients(BaseGameActivity.CLIENT_GAMES);
        super.onCreate(savedInstanceState);
        // requestWindowFeature in initFullScreen is only allowed before setContentView, so
        // full-screen setup has to come first.
        initFullScreen();
        hideSystemUI();

        final String homePath = getFilesDir().getAbsolutePath();
        // audioManager and ticTac are built here, after native_start's inputs are ready; the audio
        // wrappers rely on audioManager from this point on.
        mainHandler = new Handler(getMainLooper());

        audioManager = new DalsavelAudioManager(this);

        areAdsAuthorised = true;

        ticTac = new HashMap<String, Long>();

        // Launch native app

        Exception warning = null;
        try {
            // Runs before setContentView, so the native side starts before dalsavelView exists. A
            // failure is kept and shown only after the ads and sign-in setup below.
            native_start(homePath, getResources().getConfiguration().locale.getLanguage(), this.getClass());
        }
        catch(Exception e) {
            warning = e;
        }

        setContentView(R.layout.main);
        // touchScale is reset to 1.0 just before initFixedSize, which may replace it, and
        // initFixedSize needs dalsavelView from the line below.
        touchScale = 1.0f;
        dalsavelView = findViewById(R.id.dalsavel_view);
        dalsavelView.setDalsavelActivity(this);

        initFixedSize();

        trackScreen("LoadGame", null, 0);

        // Must be true before checkPermissions, because a denial right away reads it to pick the
        // delayed dialog.
        showDetailedExplanation = true;
        checkPermissions();

        dalsavelIAP = new DalsavelIAP(this);

        FairBid.start("YOUR_FAIRBID_APP_ID", this);

        // Users with the remove-ads purchase get no banner, no interstitial request and no
        // promotion. The rewarded request below runs in both cases.
        if (!DalsavelSave.hasRemoveAds(this)) {

            BannerOptions adOptions = new BannerOptions()
                    .withNetworkSize(SupportedCreativeSizes.ADMOB_LEADERBOARD)
                    .withNetworkSize(SupportedCreativeSizes.FACEBOOK_BANNER_HEIGHT_90);

            Banner.setBannerListener(new AppsFlyerFairbid.BannerListener(this.getApplicationContext()));

            Banner.show("210583", adOptions, this);
            Interstitial.request("210581");
            Interstitial.setInterstitialListener(new AppsFlyerFairbid.InterListener(this.getApplicationContext()));

            showKetchappPromo();
        }
        else {
            Log.i(TAG, "No ads, thanks !");
        }

        // A rewarded video is requested for every user, so isVideoReady can turn true even when
        // ads were removed.
        Rewarded.request("210582");

        // Shown only after the ad and view setup, so a failed native start still leaves a working
        // UI in which the error dialog can appear.
        displayExceptionIfNeeded(warning);

        // Only sign in automatically if the user did not sign out
        if (getPreferences(Context.MODE_PRIVATE).getBoolean("autoLogin", true)) {
            getGameHelper().setMaxAutoSignInAttempts(1);
        }
        else {
            // After a sign-out the game neither connects on start nor retries on its own; the user
            // has to sign in through signIn or toggleGoogleApiConnection. In this class the flag
            // is only ever written as false, in toggleGoogleApiConnection.
            getGameHelper().setMaxAutoSignInAttempts(0);
            getGameHelper().setConnectOnStart(false);
        }

        initGameAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The purchase helper gets the result first; only results it does not claim go on to the
        // base activity, which includes the request code 123 used for the achievements and
        // leaderboards screens.
        if (!dalsavelIAP.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    private void initFullScreen() {
        // Before Honeycomb the title bar is removed explicitly; from then on only the fullscreen
        // flag is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void listMethods() {
        //To list all methods of the class

        Method[] methodList=this.getClass().getMethods();
        for (int i=0; i<methodList.length; i++) {
            System.out.println("public method: " + methodList[i]);
        }
    }

    private void initFixedSize() {
        int widthPixels;
        int heightPixels;

        // Reads the physical screen size, using the newest call each API level offers.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();

            widthPixels = 0;
            heightPixels = 0;

            Point p = new Point();

            // getRealSize includes the system bar areas, which matches the immersive mode set by
            // hideSystemUI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                display.getRealSize(p);
                heightPixels = p.y;
                widthPixels = p.x;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                display.getSize(p);
                heightPixels = p.y;
                widthPixels = p.x;
            }
        }
        else
        {
            Display display = getWindowManager().getDefaultDisplay();
            widthPixels = display.getWidth();
            heightPixels = display.getHeight();
        }

        // Swaps the sides so width is always the shorter one; the design size and the 1136
        // threshold are both for portrait.
        if (widthPixels > heightPixels) {
            int temp = heightPixels;
            heightPixels = widthPixels;
            widthPixels = temp;
        }

        // Screens 1136 px tall or less keep their native surface and a touchScale of 1.0.
        if(heightPixels > 1136) { //iPhone 5

            float scaleFactor;
            int widthAfter;
            int heightAfter;
            float designWidth = 640;
            float designHeight = 1024;

            // Scale by whichever design side fits first. At 1080x1920 the aspect is 0.5625, below
            // 0.625, so the factor is 640/1080 ≈ 0.593 and the surface becomes about 640x1137. At
            // 1600x2560 the aspect equals 0.625, so it is 640/1600 = 0.4, giving 640x1024.
            if ((float) widthPixels / heightPixels > designWidth / designHeight) scaleFactor = designHeight / heightPixels ;
            else scaleFactor = designWidth / widthPixels;
            // For example 720x1280: the aspect 0.5625 is below 0.625, so the factor is 640/720 ≈
            // 0.889. That is below 0.9, so the surface is resized to about 640x1137.
            touchScale = scaleFactor;
            Log.i(TAG, "" + widthPixels + "x" + heightPixels + " => 640x1024, scale: " + scaleFactor);

            // Within 10% of the design size the surface is left alone, but touchScale still holds
            // scaleFactor, so touch coordinates are scaled either way.
            if(scaleFactor < 0.9 || scaleFactor > 1.1) {

                // Both sides use the same factor, so the screen's aspect ratio is kept rather than
                // stretched to 640x1024.
                widthAfter = (int) (widthPixels * scaleFactor);
                heightAfter = (int) (heightPixels * scaleFactor);

                Log.i(TAG, " => resize: " + widthAfter + "x" + heightAfter);

                dalsavelView.setFixedSize(widthAfter, heightAfter);
            }
        }
    }

	private void displayExceptionIfNeeded(final Exception e) {
    	if(e != null) {
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setTitle("ERROR");
        	alertDialogBuilder.setMessage(e.getMessage() + "\n" + Log.getStackTraceString(e));
        	// Without cancel, tapping OK is the only way to close the dialog.
        	alertDialogBuilder.setCancelable(false);

        	alertDialogBuilder.setPositiveButton(android.R.string.ok,
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					throw new RuntimeException(e);// Crash the app on purpose
    				}
    			}
			);

        	alertDialogBuilder.show();
    	}
    }

    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The layout flags let content draw under the hidden bars. Sticky immersive brings the
            // bars back only for a moment after a swipe.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onStart() {
        // The audio manager is told before the base activity's own onStart work.
        audioManager.onStart();
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        // The view resumes before super.onResume. The sound meter restarts only if permission was
        // granted earlier and it was created.
        dalsavelView.onResume();
        audioManager.onResume();

        if (soundMeter != null)
            soundMeter.start();

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The audio manager gets every focus change; the system bars are hidden again on each
        // regain of focus, since they can come back while focus is away.
        audioManager.onFocusChanged(hasFocus);

        if(hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    protected void onPause() {
        audioManager.onPause();

        // native_pause is queued on the game thread before dalsavelView.onPause, so it is in the
        // queue before the view pauses.
        dalsavelView.addTodo(new Runnable() {
            @Override
            public void run() {
                DalsavelActivity.this.native_pause();
            }
        });

        dalsavelView.onPause();

        if (soundMeter != null)
            soundMeter.stop();

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Audio indices 0 and 1 are stopped before the activity is torn down.
        audioStop(0);
        audioStop(1);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and reported to native code as a press or a release, so the system's
        // default back action never runs and the game decides what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            native_key_changed(KEY_BACK, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            native_key_changed(KEY_BACK, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /* TRACKING METHODS ------------------------------------------------------------------ */

    public void trackScreen(String screenName, String level, int score) {
    }

    public void trackAction(String type, String target, String screen, int value) {
    }

    public void trackProgress (int progressType, String level, String world)
    {
    }

    public void trackValue (String category, String itemId, int itemData)
    {
    }

    public void trackScore (String category, int score)
    {
    }

    void initGameAnalytics() {
    }

    public void initCloudSave() {
        // Binds a new save object to the current API client; calling it again replaces the earlier
        // one.
        save = new DalsavelSave(this, "save", getApiClient());
    }

    public void uploadCloudSave() {
        // Does nothing until initCloudSave has run.
        if (save != null)
            save.uploadCloudSave();
    }

    public void tic(String key) {
    }

    public void tac(String key) {
    }

    /* GAME CONTROLLER API?? ------------------------------------------------------------------- */

    public void unlockAchievement(final String achievementId) {
        if (isSignedIn()) {
            try {
                // achievementId is the name of a string resource whose value is the game-services
                // id. An unknown name gives 0, getString then throws, and the catch below logs it.
                int resId = getResources().getIdentifier(achievementId, "string", getPackageName());
                Games.Achievements.unlock(getApiClient(), getString(resId));

            } catch (Exception e) {
                logError("ERROR in unlockAchievement(" + achievementId +
                        ") : " + e.toString());
            }
        } else {
            // Queued while signed out and replayed by onSignInSucceeded; the set stores each id
            // once however many times it is unlocked.
            achievementsToUnlock.add(achievementId);
            logError("Not signed in...");
        }

    }

    public void rate() {
        openPlayStore(this.getPackageName());
    }

    public void shareText(final String body) {
        // The screenshot arrives through a callback, and the share intent is built only then.
        dalsavelView.programScreenshot(new DalsavelView.OnScreenshotCallback() {
            @Override public void onScreenshot(Bitmap bitmap) {
                // Writes the same cache file each time, so a new share replaces the previous
                // image.
                File image = saveBitmapToCache(bitmap);

                Intent share = new Intent(Intent.ACTION_SEND);

                if (image != null) {
                    // The content URI with a read grant lets the receiving app open a file in this
                    // app's private cache.
                    Uri contentUri = FileProvider.getUriForFile(DalsavelActivity.this, FILE_AUTHORITY, image);
                    if (contentUri != null) {
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    } else {
                        Log.w(TAG, "ContentUri failed");
                    }

                } else {
                    Log.w(TAG, "No image to share");
                }

                // The text is attached in every case, so sharing goes ahead as text only when the
                // image could not be saved.
                share.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
            }
        });

    }

    public String imageUrl(Bitmap bitmap) {
        try {
            // Adds the bitmap to the media store and returns its URI string, or null.
            return MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "screenshot", null);
        }
        catch (Exception e) {
            // Make sure the camera folder exists, then retry
            File sdcard = Environment.getExternalStorageDirectory();
            // After a failure the camera folder is created and the insert is tried once more; an
            // exception from that second try reaches the caller.
            if (sdcard != null) {
                File dir = new File(sdcard,"DCIM/Camera");
                if (!dir.exists()){
                    dir.mkdirs();
                }

                return MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "screenshot", null);
            }
            return null;
        }
    }

    private File saveBitmapToCache(Bitmap bitmap) {
        try {
            // mkdirs is harmless when the directory exists; it is needed the first time, since
            // FileOutputStream does not create parent directories.
            File cachePath = new File(this.getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            File imageFile = new File(cachePath, "image.png");
            FileOutputStream stream = new FileOutputStream(imageFile); // overwrites this image every time
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            return imageFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void openPlayStore(final String appPackageName) {
        try {
            Log.i(TAG, "Open " + appPackageName);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            // Activity's own start, so a missing store app throws instead of being logged below.
            super.startActivityForResult(myAppLinkToMarket, -1, null);
        } catch (android.content.ActivityNotFoundException anfe) {
            // Used only when no app handles the market: scheme; the web page for the same package
            // opens in whatever handles http links.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(marketIntent);
        }
    }

    public void openURL(final String url) {
        Log.i(TAG, "Open " + url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void httpGetAsync(final String url, final long ptr) {
        // The task is created on the UI thread, where AsyncTask expects to be set up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    protected String doInBackground(Void... params) {
                        try {
                            // Any failure becomes "", so native code still gets a callback, with
                            // empty content.
                            return HttpUtils.get(url);
                        } catch (Exception e) {
                            Log.e(TAG, "HttpUtils.get error", e);
                            return "";
                        }
                    }

                    protected void onPostExecute(final String result) {
                        // onPostExecute runs on the UI thread; the result is moved to the game
                        // thread through addTodo, and ptr comes back unchanged so the native side
                        // can match the reply to its request.
                        dalsavelView.addTodo(new Runnable() {
                            @Override
                            public void run() {
                                native_notify_httpget(result, ptr);
                            }
                        });
                    }
                }.execute();
            }
        });
    }

    public void setAdAuthorised(boolean authorised) {
        // Set before the UI task runs, so preloadInterstitial and showInterstitial see the new
        // value straight away.
        areAdsAuthorised = authorised;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdVisibility();
                if (!areAdsAuthorised) {
                    // Force Fairbid shutdown
                    DalsavelActivity.logDebug("Force Fairbid shutdown");
                    try {
                        // Turning ads off stops interstitial and rewarded loading. Turning them
                        // back on shows the banner again but does not restart those requests;
                        // preloadInterstitial asks for an interstitial again.
                        Interstitial.stopRequesting("210581");
                        Rewarded.stopRequesting("210582");
                    } catch (Exception e) {
                        Log.e(TAG, "Fairbid shutdown error", e);
                    }
                }
            }
        });
    }

    private void refreshAdVisibility() {

        if (areAdsAuthorised) {
            // When ads are allowed again the banner is shown with default options, unlike the
            // sized options used in onCreate; when they are not, it is hidden and destroyed.
            Banner.show("210583", this);
        } else {
            Banner.hide("210583");
            Banner.destroy("210583");
        }
    }

    /* GOOGLE PLAY GAME SERVICE */

    public void signIn() {
        // Starts sign-in at the user's request. An earlier sign-out does not block it, since that
        // only affects automatic sign-in.
        beginUserInitiatedSignIn();
    }

    public void onSignInFailed() {
        logError("Sign in failed");
    }

    public void onSignInSucceeded() {
        logDebug("Sign in ok!");

        // Unlock the achievements earned while signed out
        Set<String> achievements = achievementsToUnlock;
        // The set is swapped out before the loop; unlockAchievement may add to
        // achievementsToUnlock, and adding to the set being iterated would break the loop.
        achievementsToUnlock = new HashSet<String>();
        for (String a : achievements)
            unlockAchievement(a);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        try {
            // Every start failure is logged and swallowed, so callers that use this override get
            // no exception; openPlayStore calls the base version so it can catch one.
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            Log.e(TAG, "startActivityForResult", e);
        }
    }

    /**
     * Achievement ids earned while signed out. It is emptied only on a successful sign-in.
     */
    Set<String> achievementsToUnlock = new HashSet<String>();

    public void toggleGoogleApiConnection() {
        Log.i(TAG, "toggleGoogleApiConnection");
        try {

            // Sign-out also saves autoLogin=false so the next launch does not connect on its own;
            // signing in again does not reset that flag here.
            if (getGameHelper().isSignedIn()) {
                getGameHelper().signOut();
                getPreferences(Context.MODE_PRIVATE).edit().putBoolean("autoLogin", false).commit();
            } else {
                getGameHelper().beginUserInitiatedSignIn();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error in toggleGoogleApiConnection", e);
        }
    }

    public boolean isGoogleApiConnected() {
        // Reports the game helper's sign-in state, the same state that gates achievements and
        // scores.
        return getGameHelper().isSignedIn();
    }

    public void onShowAchievementsRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isSignedIn()) {
                        // The screen opens only when signed in; otherwise a sign-in is started
                        // instead, and the screen is not opened after it succeeds.
                        startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 123);
                    } else {
                        logError("Achievements not available");
                        signIn();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to show achievements", e);
                }
            }
        });
    }

    public void onShowLeaderboardsRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isSignedIn()) {
                        startActivityForResult( Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 123);
                    } else {
                        logError("Leaderboards not available");
                        signIn();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to show achievements", e);
                }
            }
        });
    }

    public void submitScore(final String leaderboardId, final int score) {
        // Scores sent while signed out are dropped, not queued like achievements. As with
        // achievements, leaderboardId is a string resource name.
        if (isSignedIn()) {
            try {
                int resId = getResources().getIdentifier(leaderboardId, "string", getPackageName());
                Games.Leaderboards.submitScore(getApiClient(), getString(resId), score);
            }
            catch(Exception e) {
                logError("ERROR in submitScore(" + leaderboardId + ", " + score +
                        ") : " + e.toString());

            }
        }
    }

    /* IAP utils */

    public void queryItemPrice(String pid) {
        dalsavelIAP.queryItemPrice(pid);
    }

    public String getItemPrice(String pid) {
        return dalsavelIAP.getItemPrice(pid);
    }

    public void purchaseItem(String pid, boolean consumable) {
        dalsavelIAP.purchaseItem(pid, consumable);
    }

    /* Other utils */

    public boolean isAppInstalled(String appName) {
        try {
            // Returns true only if the package manager knows the given package name.
            getPackageManager().getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    public void finishActivity() {
        finish();
        // The process is killed straight after finish, so later lifecycle callbacks such as
        // onDestroy may not get to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /* Ads utils */

    void preloadInterstitial() {
        // Both interstitial methods do nothing once ads are disabled; showInterstitial returns
        // true only when an ad was ready and shown.
        if (!areAdsAuthorised)
            return;

        Interstitial.request("210581");
    }

    public boolean showInterstitial() {
        if (!areAdsAuthorised)
            return false;

        if (Interstitial.isAvailable("210581")) {
            Interstitial.show("210581", this);
            return true;
        }

        return false;
    }

    public boolean isVideoReady() {
        // Availability is checked at most once per second
        if (System.currentTimeMillis() < lastVideoReadyCheckTime + 1000) {
            // A call within 1000 ms of the last real check returns the cached value. For example,
            // a check at t=0 and a call at t=600 ms reuse it, and a call at t=1000 ms queries
            // again.
            return lastVideoReadyCheckValue;
        }

        lastVideoReadyCheckTime = System.currentTimeMillis();

        try {
            // A failure from the ad SDK is logged and counted as not ready until the next real
            // check.
            lastVideoReadyCheckValue = Rewarded.isAvailable("210582");
        }
        catch (Exception e)
        {
            Log.e(TAG, "isVideoReady failed", e);
            lastVideoReadyCheckValue = false;
        }

        return lastVideoReadyCheckValue;
    }

    public void showVideoAd() {

        Log.i(TAG, "showVideoAd " + Rewarded.isAvailable("210582"));
        if (Rewarded.isAvailable("210582")) {
            // Clears the cache so isVideoReady reports false for the rest of the current
            // one-second window instead of a stale true.
            lastVideoReadyCheckValue = false;

            // A new listener is set before each show. Completion and show failure both go to
            // onFinished, so native code hears about either outcome. When no video is available
            // nothing is shown and native code gets no callback.
            Rewarded.setRewardedListener(new AppsFlyerFairbid.RewardListener(this.getApplicationContext()){

                private void onFinished(final boolean completed) {
                    // The next video is requested at once, then the result is passed to native
                    // code on the game thread.
                    Rewarded.request("210582");
                    dalsavelView.addTodo(new Runnable() {
                        @Override
                        public void run() {
                            native_onVideoAdFinished(completed);
                        }
                    });
                }

                @Override
                public void onCompletion(String placement, boolean finished)
                {
                    super.onCompletion(placement, finished);
                    Log.i(TAG, "IncentivizedAd.onComplete");
                    // Only a video watched to its end counts as a completed view.
                    onFinished(finished);
                }

                @Override
                public void onShowFailure(String placement, ImpressionData impressionData)
                {
                    Log.i(TAG, "IncentivizedAd.onIncomplete");
					onFinished(false);
				}
            });

            Rewarded.show("210582", this);
        }
    }

    private void showKetchappPromo() {
        // Shows the promotion through the helper; both result callbacks are empty, so the outcome
        // is not used.
        KetchappHelper helper = new KetchappHelper(this);

        helper.ShowPromotion(new IntResultCallback() {
            @Override
            public void OnResult(int result) {

            }
        }, new SimpleCallback() {
            @Override
            public void OnCallback() {

            }
        });
    }

    public boolean restorePurchases() {
        // Returns whatever the purchase helper reports.
        return dalsavelIAP.restorePurchases();
    }

    /** Schedules a notification to be shown after the given delay */
    public void delayNotification(String title, String message, double delaySeconds) {
        // The delay is in seconds and may be fractional.
        NotificationService.delayNotification(this, title, message, delaySeconds);
    }

    public void runOnGameThread(final Runnable r) {
        // Runs r on the view's game thread, the same queue used for native callbacks elsewhere in
        // this class.
        dalsavelView.addTodo(r);
    }
}
