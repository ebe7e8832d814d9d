/*
 * Stand-in for the push SDK's init callback (com.alibaba.sdk.android.callback.InitResultCallback),
 * which Maven Central does not serve: the interface AlibabaSDK.asyncInit reports to.
 */
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
