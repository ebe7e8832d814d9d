/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not serve:
 * its form POST builder, written on okhttp3. Params go into an application/x-www-form-urlencoded
 * body (whose content type okhttp sends in place of a Content-Type header the caller set).
 */
package com.zhy.http.okhttp.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    @Override
    protected Request buildRequest() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                form.add(e.getKey(), e.getValue());
            }
        }
        return request().post(form.build()).build();
    }
}
