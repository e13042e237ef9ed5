/*
 * Handles Firebase callbacks: a new token is stored first and then registered on the shared IO
 * executor, and each message's data map is passed to NativeNotifications.receive as JSON.
 */
package vn.com.velvaro.erp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class FcmService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        NativeStore.put(this, "token", token);
        CfcApplication.IO.execute(() -> PushCoordinator.registerSaved(this, token));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NativeNotifications.receive(this, new JSONObject(message.getData()));
    }
}
