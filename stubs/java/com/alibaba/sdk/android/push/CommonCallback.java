package com.alibaba.sdk.android.push;

/**
 * Stand-in for the push SDK's callback: the answer of a push service call.
 */
public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
