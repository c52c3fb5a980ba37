// Stand-in for Firebase's messaging service base class (Google's servers, not to be had here).
// A run or test acts for Firebase: it starts the app's service and calls onMessageReceived or
// onNewToken on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The new token becomes the one that FirebaseInstanceId reports. */
    public void onNewToken(String token) {
        FirebaseInstanceId.getInstance().setToken(token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
