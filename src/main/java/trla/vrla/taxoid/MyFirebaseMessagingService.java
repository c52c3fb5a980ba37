/*
 * Bridges Firebase push traffic into the app. Each incoming message's "message" data entry is
 * rebroadcast locally under ACTION_PUSH_MESSAGE, for a receiver registered with
 * LocalBroadcastManager. Each new token is wrapped in an ActivityMsg, tied to the MSISDN the
 * application holds at that moment, and put on the application's msgEventsQueue for whichever code
 * drains it.
 */
package trla.vrla.taxoid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each pushed message's "message" data (poll-style JSON) to MainActivity's receiver, and
 * sends each new Firebase token to the server.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    static final String ACTION_PUSH_MESSAGE = "trla.vrla.taxoid.PUSH_MESSAGE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(ACTION_PUSH_MESSAGE);
        // If the push has no "message" entry, the map lookup gives null and the broadcast still
        // goes out with a null extra.
        intent.putExtra("message", remoteMessage.getData().get("message"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        MyApplication mapp = (MyApplication) getApplication();
        ActivityMsg msg = new ActivityMsg();
        msg.msgtype = MyConstants.Q_MOBAPP_MSG_UPDATEFBTOKEN;
        msg.param1 = "UPDATEFBTOKEN";
        msg.param2 = mapp.mobapp_MSISDN;
        msg.param3 = token;
        try {
            // put waits until the queue has room, if it is bounded.
            mapp.msgEventsQueue.put(msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
