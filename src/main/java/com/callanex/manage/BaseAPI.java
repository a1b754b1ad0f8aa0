package com.callanex.manage;

import android.os.Handler;
import android.os.Looper;
import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client on the API base; Dashboard sets the base from the "baseapi" extra Splash gives.
 * Callbacks run on the main thread, as Retrofit does on Android.
 */
public class BaseAPI {
    static String baseUrl = Utils.getBaseAPI(Utils.getCountry());
    private static Retrofit retrofit;
    // a User's avatar is not in the JSON: it comes from the image servers
    private static final ExclusionStrategy noBitmaps = new ExclusionStrategy() {
        @Override public boolean shouldSkipField(FieldAttributes f) { return false; }
        @Override public boolean shouldSkipClass(Class<?> c) { return c == Bitmap.class; }
    };

    public static Retrofit getClient() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setExclusionStrategies(noBitmaps).create()))
                    .build();
        }
        return retrofit;
    }
}
