// Stand-in for the Firebase Realtime Database (not served by any registry here): the listener a
// screen attaches to a node.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    /**
     * No stub here calls it; Firebase does when a read is refused.
     */
    void onCancelled(DatabaseError databaseError);
}
