/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not serve:
 * its GET builder, written on okhttp3. Params go into the query string.
 */
package com.zhy.http.okhttp.builder;

import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    protected Request buildRequest() {
        return requestWithQuery().get().build();
    }
}
