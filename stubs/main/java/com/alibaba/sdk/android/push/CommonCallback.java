/*
 * Stand-in for the push SDK's callback (com.alibaba.sdk.android.push.CommonCallback), which Maven
 * Central does not serve: the interface CloudPushService.register reports to.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess();

    void onFailed(String errorCode, String errorMessage);
}
