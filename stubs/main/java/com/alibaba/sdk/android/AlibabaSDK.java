/*
 * Stand-in for the push SDK's entry point (com.alibaba.sdk.android.AlibabaSDK), which Maven
 * Central does not serve and whose push server can't be reached here: a plain stand-in. Init
 * always succeeds (reported on the main looper) and getService hands out the CloudPushService.
 */
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;

public class AlibabaSDK {
    private static final String TAG = "AlibabaSDK";
    private static final CloudPushService PUSH_SERVICE = new CloudPushService();
    private static boolean debug;

    private AlibabaSDK() {
    }

    public static void turnOnDebug() {
        debug = true;
    }

    public static void asyncInit(Context context, final InitResultCallback callback) {
        if (debug) {
            Log.d(TAG, "asyncInit");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** The CloudPushService for CloudPushService.class, null for any other service. */
    public static <T> T getService(Class<T> clazz) {
        if (clazz == CloudPushService.class) {
            return clazz.cast(PUSH_SERVICE);
        }
        return null;
    }
}
