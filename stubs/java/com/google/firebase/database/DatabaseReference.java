// Stand-in for the Firebase Realtime Database (not served by any registry here): a node by path.
// setValue replaces the node and tells its listeners; a new listener first hears the current
// value. Listeners are called on the main thread, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            database.nodes.put(path, value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value);
        }
        // Only listeners on this exact path hear the write; Firebase also tells listeners on
        // parent and child paths.
        for (ValueEventListener listener : database.listenersOf(path)) {
            deliver(listener);
        }
        // Returns a completed task; Firebase's completes once the server confirms the write.
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
        }
        deliver(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            if (database.listeners.containsKey(path)) database.listeners.get(path).remove(listener);
        }
    }

    private void deliver(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (database.listenersOf(path).contains(listener)) {
                    listener.onDataChange(new DataSnapshot(database.get(path)));
                }
            }
        });
    }
}
