/*
 * Lowercases String keys in put, get and containsKey, so lookups ignore case. Other map methods
 * use the key as stored, and a null key throws in these three.
 */
package com.obnetra.android.utilities.collections;

import java.util.HashMap;

public class CaseInsensitiveMap<T> extends HashMap<String, T> {
    private static final long serialVersionUID = 5430547871905213960L;

    @Override
    public T put(String key, T value) {
        return super.put(key.toLowerCase(), value);
    }

    @Override
    public T get(Object key) {
        return super.get(key.toString().toLowerCase());
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key.toString().toLowerCase());
    }
}
