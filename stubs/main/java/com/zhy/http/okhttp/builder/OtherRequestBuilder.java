/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not serve:
 * its builder for PUT and DELETE, written on okhttp3. The body is the one given to requestBody,
 * sent as is; with a body without content type (RequestBody.create(null, ..)) the Content-Type
 * header the caller set is the one sent. Params, if any, go into the query string.
 */
package com.zhy.http.okhttp.builder;

import okhttp3.Request;
import okhttp3.RequestBody;

public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {
    private final String method;
    private RequestBody requestBody;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder requestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    @Override
    protected Request buildRequest() {
        RequestBody body = requestBody;
        if (body == null && "PUT".equals(method)) {
            body = RequestBody.create(null, new byte[0]);
        }
        return requestWithQuery().method(method, body).build();
    }
}
