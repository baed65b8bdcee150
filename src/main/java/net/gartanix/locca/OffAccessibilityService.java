/*
 * An accessibility service used only for its ability to lock the screen; it ignores all events. A
 * static flag is true from onServiceConnected until onDestroy. MainActivity and OffActivity read
 * that flag, and OffActivity starts this service with the "lock" action.
 */
package net.gartanix.locca;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class OffAccessibilityService extends AccessibilityService {

    public static boolean connected = false;
    public static String lockAction = "lock";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        connected = false;
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The lock runs only for a non-null intent whose action matches lockAction, and only on P
        // and later, since that global action needs P.
        if (intent != null && lockAction.equals(intent.getAction()))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                this.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        return super.onStartCommand(intent, flags, startId);
    }
}
