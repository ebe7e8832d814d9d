/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not serve:
 * its RequestCall, written on okhttp3. execute() calls onBefore on the calling thread, runs the
 * request on okhttp's threads, calls parseNetworkResponse there, then posts onResponse or onError,
 * followed by onAfter, to the main looper. A non-2xx reply or an exception from
 * parseNetworkResponse goes to onError.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private static final int ID = 0;

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onBefore(request, ID);
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(main, callback, call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        postError(main, callback, call,
                                new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    final T result;
                    try {
                        result = callback.parseNetworkResponse(response, ID);
                    } catch (Exception e) {
                        postError(main, callback, call, e);
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onResponse(result, ID);
                            } finally {
                                callback.onAfter(ID);
                            }
                        }
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    private static <T> void postError(Handler main, final Callback<T> callback, final Call call,
                                      final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onError(call, e, ID);
                } finally {
                    callback.onAfter(ID);
                }
            }
        });
    }
}
