// Stand-in for the Firebase Realtime Database (not served by any registry here): a node's value as
// read, a HashMap for a map node and null for an empty one.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only getValue, unlike Firebase's, which also has getKey, child and exists.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }

    public Object getValue() {
        return value;
    }
}
