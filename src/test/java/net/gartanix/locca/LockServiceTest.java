/*
 * Robolectric tests for LockService. Each test writes the default preferences, starts the service
 * and inspects the foreground notification, the views added to the shadow WindowManager and the
 * activities a tap starts. Preferences persist within a test, so a new start sees whatever earlier
 * lines wrote.
 */
package net.gartanix.locca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Each call builds a new service instance, runs onCreate and then one start command with
     * startId 1.
     */
    private ServiceController<LockService> start() {
        return Robolectric.buildService(LockService.class).create().startCommand(0, 1);
    }

    /**
     * The views the service has added through its WindowManager, that is, the overlay buttons.
     */
    private List<View> overlayViews(LockService service) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * Pops the next activity the application started.
     */
    private String startedClass() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void notificationRunsInTheForegroundAndItsTapFollowsLockNotification() {
        // Without "notification" true the service would stop before posting anything.
        prefs.edit().putBoolean("notification", true).apply();
        Notification notification = shadowOf(start().get()).getLastForegroundNotification();
        // FLAG_ONGOING_EVENT is the flag set by setOngoing(true).
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getSavedIntent exposes the intent inside the PendingIntent, which is what a tap would
        // start.
        assertEquals(LockActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        prefs.edit().putBoolean("lock_notification", false).apply();
        // A fresh service reads lock_notification as false, so the notification now points to
        // OffActivity.
        notification = shadowOf(start().get()).getLastForegroundNotification();
        assertEquals(OffActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void overlayShowsOneButtonWhoseTapFollowsLockOverlayUntilDestroyed() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("notification", true).putBoolean("overlay", true).apply();
        ServiceController<LockService> controller = start();
        // A second start command on the same instance. Because the old button is removed before a
        // new one is added, exactly one view remains.
        controller.startCommand(0, 2);
        List<View> views = overlayViews(controller.get());
        assertEquals(1, views.size());
        // A tap with lock_overlay at its default of true starts LockActivity.
        views.get(0).performClick();
        assertEquals(LockActivity.class.getName(), startedClass());

        prefs.edit().putBoolean("lock_overlay", false).apply();
        // The restart replaces the button with one built from the new preference, so get(0) is the
        // new button.
        controller.startCommand(0, 3);
        overlayViews(controller.get()).get(0).performClick();
        assertEquals(OffActivity.class.getName(), startedClass());

        controller.destroy();
        // onDestroy removed the window and stopped the foreground state.
        assertEquals(0, overlayViews(controller.get()).size());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void noButtonWithoutTheDrawPermission() {
        // ShadowSettings is not told to grant the draw permission here, so canDrawOverlays is
        // false and addOverlay is skipped.
        prefs.edit().putBoolean("notification", true).putBoolean("overlay", true).apply();
        assertEquals(0, overlayViews(start().get()).size());
    }

    @Test
    public void stopsWithTheNotificationOff() {
        // No preference is written, so "notification" reads as false and the service calls
        // stopSelf.
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
    }
}
