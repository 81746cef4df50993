/*
 * Receives the Firebase messaging events the service forwards: incoming messages, new tokens,
 * deletions and sent-message ids.
 */
package uts.sdk.modules.wrsUtsFirebase;

import com.google.firebase.messaging.RemoteMessage;

public interface FirebaseMessagingServiceHandle {

    public void onMessageReceived(RemoteMessage message);
    public void onNewToken(String token);
    public void onDeletedMessages();
    public void onMessageSent(String msgId);
}
