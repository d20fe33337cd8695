package com.torrelia.miaoji.http;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory values kept for the running process (the login token among them).
 */
public final class CacheStore {

    private static final CacheStore INSTANCE = new CacheStore();

    private final Map<String, String> mValues = new HashMap<>();

    public static CacheStore getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, String value) {
        mValues.put(key, value);
    }
}
