// Stand-in for the Firebase Realtime Database (not served by any registry here): why a read failed.
package com.google.firebase.database;

/**
 * Carries only a code, unlike Firebase's, which also gives getMessage and getDetails.
 */
public class DatabaseError {

    private final int code;

    public DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
