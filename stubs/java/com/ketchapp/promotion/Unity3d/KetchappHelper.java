// Stand-in for the cross-promotion helper SDK, written from the calls this project makes; it does no network.
package com.ketchapp.promotion.Unity3d;

import android.app.Activity;

public class KetchappHelper {
    private final Activity activity;

    public KetchappHelper(Activity activity) {
        this.activity = activity;
    }

    // No promotion is ever shown: result 0, then the closing callback.
    public void ShowPromotion(IntResultCallback resultCallback, SimpleCallback closeCallback) {
        if (resultCallback != null) {
            resultCallback.OnResult(0);
        }
        if (closeCallback != null) {
            closeCallback.OnCallback();
        }
    }
}
