package com.torrotix.commons.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Properties whose keys are enumerated, and stored, in sorted order.
 */
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    //**********************************************************************************************
    //
    // Public Methods
    //
    //**********************************************************************************************

    /**
     * Returns the keys in sorted order. store() walks these on Java 8.
     */
    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new TreeSet<Object>(super.keySet()));
    }

    /**
     * Returns a sorted copy of the entries. store() walks these on Java 9 and later.
     */
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        Map<Object, Object> sorted = new TreeMap<Object, Object>();
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted.entrySet();
    }
}
