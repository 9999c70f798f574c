// Stand-in for Firebase Authentication (not served by any registry here): the result of a sign-in.
// Written from this app's callers, which only check whether the sign-in task succeeded.
package com.google.firebase.auth;

/**
 * Declares no members, unlike Firebase's, which has getUser and getCredential.
 */
public interface AuthResult {
}
