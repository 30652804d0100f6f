/*
 * Builds a new Retrofit instance on each getRetrofitInstance call from the current static BASE_URL
 * and TIME_OUT. changeApiBaseUrl and changeTimeOut therefore affect only instances built after
 * them.
 */
package com.lormedor.pricechecker.Retrofit;

import com.lormedor.pricechecker.Settings;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {


        /**
         * Computed once when the class loads, from whatever Settings holds at that moment; a later
         * change of server needs changeApiBaseUrl.
         */
        public static String BASE_URL = "http://"+  Settings.server_name +":" + Settings.port + "/";
        public static int TIME_OUT=60;

    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    public static Retrofit getRetrofitInstance() {
        final Retrofit.Builder builder = new Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create());
        // A fresh dispatcher per instance raises OkHttp's default limits of 64 requests in total
        // and 5 per host to 100 each.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(100);
        dispatcher.setMaxRequestsPerHost(100);

        // TIME_OUT is read here in seconds and applied to both the connect and the read timeout.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new BasicAuthInterceptor("API_USER",
                "API_PASSWORD")).connectTimeout(TIME_OUT,TimeUnit.SECONDS).readTimeout(TIME_OUT,TimeUnit.SECONDS).dispatcher(dispatcher).build();

        builder.client(client);
        return builder.build();
    }

    public static void changeApiBaseUrl(String newApiBaseUrl) {
        BASE_URL = "http://"+newApiBaseUrl+":" + Settings.port + "/";
    }


    // true selects the short timeout (60 s), false the long one (600 s)
    public  static void changeTimeOut(Boolean ShortTime){
        // A null Boolean throws NullPointerException on unboxing here.
        if(ShortTime)
            TIME_OUT=60;
       else
            TIME_OUT=600;
    }


}
