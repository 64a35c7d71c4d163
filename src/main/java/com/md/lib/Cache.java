package com.md.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value storage, kept in its SharedPreferences file "Cache".
 */
public class Cache {
    private final SharedPreferences sp;

    public Cache(Context context) {
        sp = context.getSharedPreferences("Cache", Context.MODE_PRIVATE);
    }

    public boolean haskey(String key) {
        return sp.contains(key);
    }

    public String get(String key, String defValue) {
        return sp.getString(key, defValue);
    }
}
