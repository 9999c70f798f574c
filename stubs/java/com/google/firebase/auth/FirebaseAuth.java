// Stand-in for Firebase Authentication (not served by any registry here). A sign-in service is not
// rebuilt: any non-empty e-mail and password sign in, as the app's placeholder credentials do, and
// an empty one fails. The answer is a play-services Task, whose listeners run on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("E-mail and password are required"));
        }
        // The task is already complete when returned, unlike Firebase's, which completes later
        // after a network round trip.
        return Tasks.forResult(new AuthResult() {
        });
    }
}
