/*
 * Loads an ad module for a placement. Unless the placement is "welcome", it first tries an ad held
 * by AppModuleCache; otherwise it requests ads from the server, parses the JSON into AppAd
 * objects, and then shows one through a controller or stores them in the cache. The static loading
 * flag is shared by every instance and acts as a one-request-at-a-time gate: loadModule returns
 * early while it is false, and the failure and completion paths set it back to true. Controllers
 * get this loader as their AppModuleLoaderListener and report back through onModuleDisplayed and
 * onModuleCompleted.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.re.AppWakeLock;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppEncryption;
import com.alrano.android.util.AppExceptionHandler;
import com.alrano.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener {
  /**
   * Last timestamp handed out by cacheAd, shared across instances, so that two ads stamped in the
   * same millisecond get different cache file names.
   */
  static long lastTimeStamp = 0;
  
  private static final String welcomePlacement = "welcome";
  private static final String errorStatus = "error";
  
  /**
   * Written by controllers through onModuleDisplayed and read statically by isModuleVisible.
   */
  private static boolean moduleVisible = false;
  
  private static boolean cacheMode = false;
  
  /**
   * True means idle. It is cleared when a load starts and reset on every failure or completion
   * message.
   */
  private static  boolean loading = true;
  
  /**
   * Handler() binds to the Looper of the thread that first loads this class, so that thread must
   * have one.
   */
  private static Handler handler = new Handler();
 
  private final boolean enabled;
  
  private AppModuleListener listener;
  
  private AppModuleControllerBase controller;
  
  private Activity activity;
  
  private List<AppAd> ads; 
  
  private String placement;
  
  /**
   * Filled from the server response. While it is 0, an all-video cache load schedules no timeout.
   */
  private int timeoutSeconds;
  
  public AppModuleLoader() {
    enabled = false;
    timeoutSeconds = 0;
  }
  
  public void setListener(AppModuleListener listener){
    this.listener = listener;
  }

  public void loadingModule(Activity activity, String placement) {
    loadModule(activity, placement, false);
  }

  public void destroyModule() {
    if (this.controller != null)
      this.controller.destroyModule();
  }

  public void pause() {
    if (this.controller != null)
      this.controller.pause();
  }

  public void resume() {
    if (this.controller != null)
      this.controller.resume();
  }

  @Override
  public void onModuleDisplayed(boolean isDisplayed) {
    moduleVisible = isDisplayed;
  }
  
  public static void onFailed(AppModuleListener l, String placement, String message, boolean useCache){
    if (l != null)
      l.onModuleFailed(placement, message, useCache);
  }
  
  public static boolean isModuleVisible() {
    return moduleVisible;
  }
  
  public void loadingModuleToCache(Activity activity, String placement) {
    loadModule(activity, placement, true);
  }
  
  private void loadModule(final Activity activity, final String placement, boolean cacheResult){
    this.activity = activity;
    this.placement = placement;
    if(!loading){
      AppLog.e("AlraNo", AppRequest.k(""));
      return;
    }
    loading = false;
    cacheMode = cacheResult;    
    // Cancels a timeout Runnable left by an earlier cache load so it cannot post "connection
    // timeout" against this request.
    handler.removeCallbacksAndMessages(null);
    AppModuleCache.init(activity);
    if(!placement.equalsIgnoreCase(welcomePlacement)) {
      AppAd cached = AppModuleCache.getAvailableAdFromCache(placement);
      if(cached != null) {
        // The gate stays closed here until the controller reports back through onModuleCompleted.
        loadAd(cached);
        return;
      }
    }
    
    AppRequest.requestModule(activity, AppRequest.TYPE.e, null, AppTracker
        .getApiKey(), placement, cacheMode, new AppListener() {
      
      @Override
      public void onServerSync(ArrayList<String> result) {
        // A null result is a network failure. The gate is reopened before the listener runs, so
        // the listener may start a new load.
        if (result == null) {
          AppLog.e("AlraNo", AppEncryption.a(""));
          loading = true;
          onFailed(listener, placement, "network error", cacheMode);
          return;
        }
        
        String content = getContentFromResponse(result);
        if(content.trim().equalsIgnoreCase(errorStatus)) {          
          AppLog.e("AlraNo", AppWakeLock.k(""));
          loading = true;
          onFailed(listener, placement, errorStatus, cacheMode);
          return;
        }
        if (content.length() > 0) {
          try {
            JSONObject json = new JSONObject(content);
            ads = parseAds(json);
            
            // A null list comes from a JSONException in parseAdsFromJson. An empty list means the
            // server returned no usable ads.
            if(ads == null){
              onModuleCompleted("data error");
              return;
            }
            
            if(ads.size() == 0){
              onModuleCompleted("no fill");
              return;
            } 
            downloadAds(); 
          } catch (Exception e) {
            AppLog.e("AlraNo", AppEncryption.a(""));
            loading = true;
            onFailed(listener, placement, "data error", cacheMode);
          }
        } else {
          AppLog.e("AlraNo", AppWakeLock.k(""));
          loading = true;
          onFailed(listener, placement, "no fill", cacheMode);
        }
      }
    });
  }

  @Override
  public void onModuleCompleted(String msg) {
    if (msg.equals("data error")|| msg.equals("connection timeout")) {
      if(!loading){
        loading = true;
        AppLog.e("AlraNo", msg);
        onFailed(listener, placement, msg, cacheMode);
      }
    } else
    if (msg.equals("ad download ok")) {
      if(cacheMode && !loading){
        loading = true;
        AppLog.e("AlraNo", AppExceptionHandler.k(""));
        if(listener != null) 
          listener.onModuleCached(placement);
      }
    } else 
    if(msg.equals("no fill")){
      loading = true;
      AppLog.e("AlraNo", AppRequest.k(""));
      onFailed(listener, placement, "no fill", cacheMode);
    }
    else loading = true;
  }
  
  public String getContentFromResponse(List<String> list){
    // Reads only the first element, so the list must be non-empty.
    return list.get(0);
  }

  private List<AppAd> parseAds(JSONObject json) {
    // If the response has the ad-list key, an optional session value is read from a nested object
    // and the list is parsed. Otherwise the whole body is treated as one HTML ad.
    if(json.has(AppExceptionHandler.k(""))) {
      if (json.has(AppRequest.k(""))) {
        try {
          JSONObject config = json.getJSONObject(AppExceptionHandler.k(""));
          String session = config.getString(AppRequest.k(""));
          if (session != null)
            AppTracker.setSessionStore(session);
        } catch (Exception e) {
          AppLog.e("AlraNo", AppExceptionHandler.k("") + e);
        }
      }
      return parseAdsFromJson(json);
    } 
    return createHtmlAds(json);
  }

  /**
   * A missing config or html field is logged and left null. The result holds zero or one ad, and
   * any zero width or height is replaced by the visible window size.
   */
  private List<AppAd> createHtmlAds(JSONObject body) {
    Rect visibleRect = getVisibleRect();
    int height = visibleRect.height();
    int width = visibleRect.width();
    
    JSONObject json = null;
    try {
      json = body.getJSONObject("config");
    } catch (Exception e1) {
      AppLog.e("AlraNo", AppRequest.k("") + e1);
    }
    
    String html = null;
    try {
      AppLog.d("AlraNo", AppExceptionHandler.k("") + body.toString());
      html = (String) body.get("html");
    } catch (Exception e) {
      AppLog.e("AlraNo", AppRequest.k(""));
    }
    
    List<AppAd> array = new ArrayList<>();
    AppAd ad  = AppAd.createWithJsonData(json);
    if(ad != null){
      if(ad.getHeight() == 0) ad.setHeight(height);
      if(ad.getWidth() == 0) ad.setWidth(width);
      ad.setHtml(html);   
    } 
    if (ad != null)
      array.add(ad);
    return array;
  }
  
  private List<AppAd> parseAdsFromJson(JSONObject result) {
    Rect visibleRect = getVisibleRect();
    int height = visibleRect.height();
    int width = visibleRect.width();
    
    String handlerKey = AppExceptionHandler.k("");
    String requestKey = AppRequest.k("");

    List<AppAd> list = new ArrayList<>();
    try {
      // Default expiry, kept when the response carries no value of its own.
      long cacheExpirationTime = 1814400;
      if(result.has(handlerKey)) {
        try {
          timeoutSeconds = result.getInt(requestKey);
        } catch (JSONException e1) {
          AppLog.e("AlraNo", AppExceptionHandler.k("") + e1);
        }
      }
      if(result.has(requestKey)) {
        try {
          cacheExpirationTime = result.getLong(handlerKey);
        } catch (JSONException e1) {
          AppLog.e("AlraNo", AppRequest.k("") + e1);
        }
      }
      JSONArray array = result.getJSONArray(AppExceptionHandler.k(""));
      // Entries that AppAd rejects are skipped. A JSONException anywhere in the array discards the
      // whole list as null.
      for(int i = 0, size = array.length(); i < size; i++){
        AppAd ad = AppAd.createWithJsonData(array.getJSONObject(i));
        if(ad != null) {
          ad.setCacheExpirye(cacheExpirationTime);
          if(ad.getHeight() == 0) ad.setHeight(height);
          if(ad.getWidth() == 0) ad.setWidth(width);
        }
        if(ad != null) list.add(ad);
      }
    } catch (JSONException e) {
      AppLog.e("AlraNo", AppRequest.k(""));
      list = null;
    }
    return list;
  }  
  
  /**
   * The flag picks one of two asset names. Lines are joined without separators, and null is
   * returned if the asset cannot be opened or read.
   */
  private String readAssetFile(boolean alternative) {
    StringBuilder builder = new StringBuilder();
    InputStream in = null;
    try {
      if (!alternative)
        in = activity.getAssets().open(AppExceptionHandler.k(""));
      else {
        in = activity.getAssets().open(AppRequest.k(""));
      }
    } catch (IOException e1) {
      return null;
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;
    try {
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      reader.close();
    } catch (IOException e) {
      return null;
    }
    return builder.toString(); 
  }
  
  private void downloadAds() {
    boolean isAdLoading = false;
    boolean isVideoAlreadyInCache = AppVideoModuleController.isPlacementDownloading(placement);
    // In cache mode every ad is marked cache 1 and stored. Any non-video ad reports success at
    // once. If all ads are videos, completion depends on the video download or on the timeout,
    // e.g. 30 seconds posts after 30000 ms.
    if(cacheMode) {
      for (AppAd ad : ads) {
        if(!ad.isVideo()) isAdLoading = true;
        ad.setCache(1);
        cacheAd(ad, isVideoAlreadyInCache);
      }
      if (isAdLoading)
        onModuleCompleted("ad download ok");
      else if(timeoutSeconds != 0)
        handler.postDelayed(new Runnable() {
          
          @Override
          public void run() {
            onModuleCompleted("connection timeout");            
          }
        }, timeoutSeconds * 1000);
      return;
    }
    
    // The first ad with cache 0 that is not a video is shown. Other cache-0 ads are neither shown
    // nor cached.
    for (AppAd ad : ads) {
      if (ad.getCache() == 0 && !ad.isVideo()) {
        loadAd(ad);
        isAdLoading = true;
        break;
      }
    }
    
    // Example: cache values [0 video, 2 banner, 1 banner]. The first pass shows nothing; here ad 0
    // is skipped, ad 1 is shown as the first non-video, and ad 2 is cached.
    for (AppAd ad : ads) {
      if(ad.getCache() == 0) continue;
      if(ad.getCache() == 1 || isAdLoading) {
        cacheAd(ad, isVideoAlreadyInCache);
        continue;
      }
      if (!isAdLoading && !ad.isVideo()) {
        loadAd(ad);
        isAdLoading = true;
      } else
        cacheAd(ad, isVideoAlreadyInCache);
    }
    
    // Nothing shown, including when every remaining ad is a video, ends as "no fill".
    if(!isAdLoading)
      onModuleCompleted("no fill");
  }

  private boolean loadAd(AppAd ad) {
    if (ad == null) {
      AppLog.e("AlraNo", AppExceptionHandler.k(""));
      return false;
    }
    // A new controller replaces the field on each call. The listener is passed on only when one is
    // set.
    this.controller = createController(ad);
    this.controller.setModuleToCacheRequest(cacheMode);
    if (this.listener != null)
      this.controller.setListener(this.listener);
    this.controller.loadingModule(activity, this.placement, ad);
    return true;
  }

  private AppModuleControllerBase createController(AppAd ad) {
    if (ad.isVideo())
      return new AppVideoModuleController(activity, this);
    return new AppModuleController(activity, this);
  }

  /**
   * Height is the screen height minus the status bar (the top of the visible frame) and any title
   * bar above the content view. For example, 1920 - 72 - 0 = 1848 when the content starts right
   * below a 72px status bar.
   */
  private Rect getVisibleRect() {
    DisplayMetrics display = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(display);
    Rect visibleFrame = new Rect();
    Window window = activity.getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
    int statusBarHeight = visibleFrame.top;
    int contentViewTop = window
            .findViewById(Window.ID_ANDROID_CONTENT).getTop();
    int titleBarHeight = contentViewTop > statusBarHeight ? contentViewTop
            - statusBarHeight : 0;
    int width = display.widthPixels;
    int height = display.heightPixels - statusBarHeight - titleBarHeight;
    return new Rect(0, 0, width, height);
  }
  
  private void cacheAd(AppAd ad, boolean isVideoAlreadyInCache) {
    long timeStamp = 0;
    // A timestamp already on the ad is kept, and 0 means "stamp now". For example, two new ads in
    // the same millisecond 1000 get 1000 and 1001.
    if(ad.getTimeStamp() == 0)
      timeStamp = System.currentTimeMillis();
    else 
      timeStamp = ad.getTimeStamp();
    // keep time stamps (and thus cache file names) unique
    if(AppModuleLoader.lastTimeStamp == timeStamp)
      timeStamp += 1;
    lastTimeStamp = timeStamp;
    ad.setTimeStamp(timeStamp);
    // Videos are handed to the video controller unless the placement is already downloading. Only
    // non-video ads are written to the file cache below.
    if(ad.isVideo()){
      if(!isVideoAlreadyInCache)
        AppVideoModuleController.loadVideoFile(ad, placement, this, cacheMode);
      return;
    }  
    AppModuleCache.a(
        AppModuleCache.getAdFileName(placement, ad.getTimeStamp()),ad);
  }
}
