/*
 * OkHttp interceptor that rebuilds each request it sees with a Basic Authorization header, the
 * session id from Settings and JSON content-type and accept headers. The credentials are encoded
 * once, when the interceptor is constructed.
 */
package com.lormedor.pricechecker.Retrofit;

import com.lormedor.pricechecker.Settings;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {

    private String credentials;

    public BasicAuthInterceptor(String user, String password) {
        // Credentials.basic yields "Basic " followed by the base64 of user:password.
        this.credentials = Credentials.basic(user, password);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Replaces null with an empty string, because OkHttp's addHeader rejects null values;
        // Settings.session_id then stays non-null for later callers.
        if (Settings.session_id == null)
            Settings.session_id = "";
        Request request = chain.request();
        // The session id travels in the Pragma header
        Request authenticatedRequest = request.newBuilder()
                .header("Authorization", credentials).addHeader("Pragma",Settings.session_id)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json").build();
        return chain.proceed(authenticatedRequest);
    }
}
