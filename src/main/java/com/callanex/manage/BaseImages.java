package com.callanex.manage;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client on one image server. The server setting (Utils) replaces the host's base.
 */
public class BaseImages {
    private final String base;

    public BaseImages(String base) {
        String server = Utils.getServerSetting();
        this.base = server != null ? server : base;
    }

    /**
     * With checkCert false the client accepts the server's certificate unchecked.
     */
    public Retrofit getClient(boolean checkCert) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (!checkCert) {
            @SuppressLint("TrustAllX509TrustManager") X509TrustManager trustAll = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                client.sslSocketFactory(ssl.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return new Retrofit.Builder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .baseUrl(base)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
