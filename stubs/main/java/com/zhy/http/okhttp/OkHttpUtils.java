/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not serve:
 * a small working replacement on okhttp3. It holds the one shared OkHttpClient and hands out the
 * request builders the app calls.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OtherRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostMuitiFormBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OkHttpUtils() {
    }

    /** The client every request of the app goes through. */
    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    /** GET; params go into the query string. */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** POST; params go into a form-encoded body. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** POST multipart/form-data; params become form parts, files become file parts. */
    public static PostMuitiFormBuilder postMuitiFrom() {
        return new PostMuitiFormBuilder();
    }

    /** PUT with the body given to requestBody. */
    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }

    /** DELETE, with the body given to requestBody if any. */
    public static OtherRequestBuilder delete() {
        return new OtherRequestBuilder("DELETE");
    }
}
