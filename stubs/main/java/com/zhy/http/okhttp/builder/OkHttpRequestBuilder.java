/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not serve:
 * the common base of its request builders (url, headers, params, build), written on okhttp3.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

public abstract class OkHttpRequestBuilder<B extends OkHttpRequestBuilder<B>> {
    protected String url;
    protected final Headers.Builder headers = new Headers.Builder();
    /** Params in the order added; a null key or value is not sent. */
    protected final Map<String, String> params = new LinkedHashMap<>();

    public B url(String url) {
        this.url = url;
        return self();
    }

    public B addHeader(String key, String value) {
        headers.add(key, value);
        return self();
    }

    public B addParams(String key, String value) {
        params.put(key, value);
        return self();
    }

    public RequestCall build() {
        return new RequestCall(buildRequest());
    }

    protected abstract Request buildRequest();

    /** A request builder on the url with the params appended to its query, and the headers set. */
    protected Request.Builder requestWithQuery() {
        HttpUrl parsed = HttpUrl.parse(url == null ? "" : url);
        if (parsed == null) {
            throw new IllegalArgumentException("bad url: " + url);
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return new Request.Builder().url(urlBuilder.build()).headers(headers.build());
    }

    /** A request builder on the url as given, with the headers set. */
    protected Request.Builder request() {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        return new Request.Builder().url(url).headers(headers.build());
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }
}
