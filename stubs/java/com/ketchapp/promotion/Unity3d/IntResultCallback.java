// Stand-in for the cross-promotion helper SDK, written from the calls this project makes; it does no network.
package com.ketchapp.promotion.Unity3d;

public interface IntResultCallback {
    void OnResult(int result);
}
