// Stand-in for the Firebase Realtime Database (not served by any registry here). One in-process
// store of nodes by path, shared by every screen and service of the app, so that what the tracker
// writes the employee list and the map read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Flat by path string and kept only in memory, unlike Firebase's server-held tree.
     */
    final Map<String, Object> nodes = new HashMap<>();
    final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized Object get(String path) {
        return nodes.get(path);
    }

    synchronized List<ValueEventListener> listenersOf(String path) {
        return new ArrayList<>(listeners.getOrDefault(path, new ArrayList<>()));
    }
}
