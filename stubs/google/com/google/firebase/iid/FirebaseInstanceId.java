// Stand-in for Firebase's instance id (Google's servers, not to be had here): it holds the token
// that Firebase last handed to the app's messaging service, null before any.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /** Called by the messaging stand-in when Firebase issues a new token. */
    public void setToken(String newToken) {
        token = newToken;
    }
}
