/*
 * Base class for the ad module controllers. It holds the ad being shown and a flag that says
 * whether the module is loaded only to fill the cache. It also offers margin-based layout params
 * and a static click-tracking request. Subclasses must supply the listener, load and destroy
 * hooks, while pause and resume do nothing unless overridden.
 */
package com.alrano.android.module;

import android.content.Context;
import android.view.ViewGroup;

import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;

import java.util.ArrayList;

public abstract class AppModuleControllerBase {
  
  protected AppAd ad;
  
  protected boolean moduleToCacheRequest = false;
  
  public void setModuleToCacheRequest(boolean moduleToCacheRequest){
    this.moduleToCacheRequest = moduleToCacheRequest;
  }

  /**
   * Only the left and top margins are set and right and bottom stay 0, so (10, 20, 300, 250) gives
   * a 300x250 view offset 10px from the left and 20px from the top inside a parent that honours
   * margins.
   */
  public ViewGroup.LayoutParams createLayoutParams(int left, int top, int width, int height) {
    ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(width, height);
    layoutParams.setMargins(left, top, 0, 0);
    return layoutParams;
  }
  
  public static void trackClick(Context context, String url, boolean use_cache){
    // The URL is sent as a batch action under the tracker's API key. Actions the server returns
    // are handed to AppTracker.storeActions with 0, and a null or empty result is ignored.
    AppRequest.requestBatchAction(context, url, null, AppTracker.getApiKey(), use_cache, new AppListener(){
      
      @Override
      public void onServerSync(ArrayList<String> result) {
        if(result != null && result.size() > 0){
          AppTracker.storeActions(result, 0);
        }
      }
      
    });
  }

  public void pause() {}

  public void resume() {}

  public abstract void setListener(AppModuleListener listener);

  public abstract void loadingModule(Context context, String placement, AppAd appAd);

  public abstract void destroyModule();
  
  // Walks the string from the end, XOR-ing characters alternately with 0x1e and 1
  public static String unscramble(String s) {
    int length = s.length();
    char[] c = new char[length];
    // Characters are taken in pairs from the last index down, so the last one always gets XOR 30
    // and the one before it XOR 1. With an odd length index 0 therefore gets 30, and with an even
    // length it gets 1. The i<=0 check stops the extra decrement from reaching -1.
    for (int i = length - 1; i >= 0; i--) {
      char pass = s.charAt(i);
      c[i] = (char) (pass ^ 30);
      if (i<=0)
        break;
      i--;
      char pass2 = s.charAt(i);
      c[i] = (char) (pass2 ^ 1);
    }
    return new String(c);
  }

}
