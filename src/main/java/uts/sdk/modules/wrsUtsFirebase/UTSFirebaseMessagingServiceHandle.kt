/*
 * Implements FirebaseMessagingServiceHandle by passing each messaging callback, with its argument,
 * straight to the UTSPush method of the same name.
 */
package uts.sdk.modules.wrsUtsFirebase

import com.google.firebase.messaging.RemoteMessage

open class UTSFirebaseMessagingServiceHandle : FirebaseMessagingServiceHandle {
	override fun onMessageReceived(message: RemoteMessage) {
		UTSPush.onMessageReceived(message);
	}
	override fun onNewToken(token: String) {
		UTSPush.onNewToken(token);
	}
	override fun onDeletedMessages() {
		UTSPush.onDeletedMessages();
	}
	override fun onMessageSent(msgId: String) {
		UTSPush.onMessageSent(msgId);
	}
}
