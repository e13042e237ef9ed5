package vn.com.velvaro.erp;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Android grants calling apps full-screen intents; Robolectric's notification service never does. */
@Implements(NotificationManager.class)
public class FullScreenIntentShadow extends ShadowNotificationManager {
    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return true;
    }
}
