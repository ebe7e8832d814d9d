/*
 * Stand-in for the push SDK's CloudPushService (com.alibaba.sdk.android.push), which Maven Central
 * does not serve and whose push server can't be reached here: a plain stand-in. register always
 * succeeds (reported on the main looper); the device id is a random id made once per install and
 * kept in the SharedPreferences of the context given to register.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {
    private static final String PREFS = "cloud_push";
    private static final String KEY_DEVICE_ID = "deviceId";

    private volatile String deviceId;

    /** Obtained from AlibabaSDK.getService(CloudPushService.class). */
    public CloudPushService() {
    }

    public void register(Context context, final CommonCallback callback) {
        deviceId = null;
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String id = prefs.getString(KEY_DEVICE_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(KEY_DEVICE_ID, id).apply();
                }
                deviceId = id;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** The device id, or null until register has succeeded. */
    public String getDeviceId() {
        return deviceId;
    }
}
