/*
 * Android Firebase messaging service that relays its events to one handler held in a static field,
 * shared by every instance. The handler comes from setHandle or, if still null when the service is
 * created, from UTSPush. Each event callback runs the base behaviour first, then forwards to the
 * handler only when one is set.
 */
package uts.sdk.modules.wrsUtsFirebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ModuleMyFirebaseMessagingService extends FirebaseMessagingService {

    String tag = "MyFirebaseMessagingService";
    /**
     * Static, so a handler set before the system creates the service is seen by that instance.
     */
    static FirebaseMessagingServiceHandle handle;

    public static FirebaseMessagingServiceHandle getHandle() {
        return handle;
    }

    public static void setHandle(FirebaseMessagingServiceHandle handle) {
        ModuleMyFirebaseMessagingService.handle = handle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The system may create this service for a message before the app calls onCallback, so
        // the handler is set here too and UTSPush caches such messages until then.
        if (null == handle) {
            handle = UTSPush.Companion.getFirebaseMessagingServiceHandle();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // With no handler, the event is dropped here, because this class keeps no queue of its
        // own.
        if (null != handle) {
            handle.onMessageReceived(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (null != handle) {
            handle.onNewToken(token);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        if (null != handle) {
            handle.onDeletedMessages();
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        if (null != handle) {
            handle.onMessageSent(msgId);
        }
    }
}
