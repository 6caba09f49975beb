/*
 * Copies the map's entries into a list, sorts them by value in descending order and rebuilds them
 * into a LinkedHashMap, whose iteration order keeps that ranking.
 */
package com.velnemex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders a map by its values, highest first.
 */
public class MapSort {

    public <K, V extends Comparable<? super V>> Map<K, V> sortByComparator(Map<K, V> unsorted) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(unsorted.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                // Comparing b to a reverses natural order: values 3, 7, 5 come out 7, 5, 3. Ties
                // keep their input order because Collections.sort is stable, and a null value
                // throws here.
                return b.getValue().compareTo(a.getValue());
            }
        });
        Map<K, V> sorted = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
