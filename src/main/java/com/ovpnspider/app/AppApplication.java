/*
 * Keeps the running Application in a static field set in onCreate, so the static getters work only
 * after the application has been created. The two list URLs and the use_primary_url switch read
 * the private "settings" preferences first and fall back to the app's resources. A value written
 * into those preferences therefore overrides the built-in one.
 */
package com.ovpnspider.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.ovpnspider.R;

/**
 * The application: where the server list is fetched from (settings) and the truststore's password
 */
public class AppApplication extends Application {

    public static final String SETTINGS = "settings";

    private static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    private static SharedPreferences settings() {
        return instance.getSharedPreferences(SETTINGS, MODE_PRIVATE);
    }

    public static String getKeystorePassword() {
        return instance.getString(R.string.keystore_password);
    }

    public static String getPrimaryUrl() {
        return settings().getString("primary_url", instance.getString(R.string.primary_url));
    }

    public static String getFallbackUrl() {
        return settings().getString("fallback_url", instance.getString(R.string.fallback_url));
    }

    public static boolean usePrimaryUrl() {
        return settings().getBoolean("use_primary_url", instance.getResources().getBoolean(R.bool.use_primary_url));
    }
}
