/*
 * Stand-in for Firebase Analytics, whose served library needs Google Play services and Firebase's
 * servers. It keeps the user id, user properties and default event parameters, and writes one
 * Logcat line (tag FA) for each call, saying what it records.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Records analytics calls as Logcat lines and never sends events to Firebase, unlike the served
 * library, which uploads them. logEvent copies the default parameters, lets the call's own
 * parameters override keys with the same name, and logs the result with the current user id and
 * user properties. The setters and resetAnalyticsData only change that shared in-memory state.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private final Context applicationContext;
    private final Bundle defaultParameters = new Bundle();
    private final Map<String, String> userProperties = new TreeMap<>();
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** One instance per app; an app's context stands for its process. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.applicationContext != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.i(TAG, "Collection disabled, event not recorded: " + name);
            return;
        }
        Bundle event = new Bundle(defaultParameters);
        if (params != null) {
            event.putAll(params);
        }
        Log.i(TAG, "Logging event: name=" + name + ", params=" + describe(event) + ", userId=" + userId
                + ", userProperties=" + userProperties);
    }

    public void setDefaultEventParameters(Bundle parameters) {
        defaultParameters.clear();
        if (parameters != null) {
            defaultParameters.putAll(parameters);
        }
        Log.i(TAG, "Default event parameters set: " + describe(defaultParameters));
    }

    public void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i(TAG, "User property set: " + name + "=" + value);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "User id set: " + id);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "Analytics collection " + (enabled ? "enabled" : "disabled"));
    }

    public void resetAnalyticsData() {
        userId = null;
        userProperties.clear();
        defaultParameters.clear();
        Log.i(TAG, "Analytics data reset");
    }

    private static String describe(Bundle bundle) {
        Map<String, Object> sorted = new TreeMap<>();
        for (String key : bundle.keySet()) {
            sorted.put(key, bundle.get(key));
        }
        return sorted.toString();
    }
}
