package com.solvovex.sixxcx.Util;

import java.util.LinkedHashMap;

/**
 * A named set of values, kept in insertion order: single values (String, Integer, null) and
 * tables (DataStore). XMLUtil writes and reads it.
 */
public class DataObject extends LinkedHashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public DataStore getDataStore(String key) {
        return (DataStore) get(key);
    }
}
