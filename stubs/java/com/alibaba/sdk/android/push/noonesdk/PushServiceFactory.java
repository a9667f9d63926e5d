package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the push SDK's entry point: a plain push service that keeps the aliases bound to
 * this device in the SharedPreferences "cloud_push" (key "aliases", a string set).
 */
public class PushServiceFactory {
    private static final String PREFS_NAME = "cloud_push";
    private static final String KEY_ALIASES = "aliases";

    /** Null until init is called. */
    private static Context appContext;

    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void addAlias(String alias, CommonCallback callback) {
            updateAlias(alias, true, callback);
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            updateAlias(alias, false, callback);
        }
    };

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    private static void updateAlias(String alias, boolean add, CommonCallback callback) {
        if (appContext == null) {
            callback.onFailed("NOT_INITIALIZED", "push service not initialised");
            return;
        }
        if (TextUtils.isEmpty(alias)) {
            callback.onFailed("EMPTY_ALIAS", "alias is empty");
            return;
        }
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified: work on a copy.
        Set<String> aliases = new HashSet<>(sp.getStringSet(KEY_ALIASES, new HashSet<String>()));
        if (add) {
            aliases.add(alias);
        } else {
            aliases.remove(alias);
        }
        sp.edit().putStringSet(KEY_ALIASES, aliases).commit();
        callback.onSuccess(alias);
    }
}
