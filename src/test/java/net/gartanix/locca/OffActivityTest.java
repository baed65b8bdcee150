/*
 * Robolectric tests for the screen-off paths. They cover OffActivity through a connected
 * OffAccessibilityService, its fallbacks when that service is missing or when running before
 * Android 9 without write-settings permission, and the shortened screen timeout used before
 * Android 9. They also check that the launcher shortcut, the quick-settings tile and the
 * home-screen widget each start OffActivity. Several tests force SDK_INT, so the teardown puts it
 * back to 35 and clears the static connected flag.
 */
package net.gartanix.locca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OffActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void restore() {
        OffAccessibilityService.connected = false;
        // Tests set SDK_INT to 27 without restoring it, so it is reset here after each one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Pops the next activity the application started and returns its class name.
     */
    private String startedClass() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Settings.System.getInt without a default throws when the value is unset, hence the throws
     * clause.
     */
    private int timeout() throws Exception {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT);
    }

    @Test
    public void locksThroughTheConnectedAccessibilityService() {
        ServiceController<OffAccessibilityService> service = Robolectric.buildService(OffAccessibilityService.class).create();
        // Connecting the service sets the static flag, so OffActivity hands off to it instead of
        // falling back.
        service.get().onServiceConnected();
        Activity activity = Robolectric.buildActivity(OffActivity.class).setup().get();
        // OffActivity starts the service with an intent instead of locking directly.
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(OffAccessibilityService.class.getName(), lock.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Delivering that same intent performs GLOBAL_ACTION_LOCK_SCREEN.
        service.withIntent(lock).startCommand(0, 1);
        assertEquals(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, (int) shadowOf(service.get()).getGlobalActionsPerformed().get(0));
        // Any other action is ignored, so the count of performed actions stays at 1.
        service.withIntent(new Intent("other")).startCommand(0, 2);
        assertEquals(1, shadowOf(service.get()).getGlobalActionsPerformed().size());
        service.destroy();
        // Destroying the service clears the static flag.
        assertFalse(OffAccessibilityService.connected);
    }

    @Test
    public void withoutTheServiceExplainsAndOpensAccessibilitySettings() {
        // With no connected service, the activity explains with a toast and opens accessibility
        // settings.
        Robolectric.buildActivity(OffActivity.class).setup();
        assertEquals(app.getString(R.string.msg_accessibility_content), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void beforeAndroid9AsksForWriteSettingsWithoutIt() {
        // SDK 27 together with denied write settings sends the user to grant that permission. The
        // activity then finishes.
        MainActivityTest.denyWriteSettings(app);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        Activity activity = Robolectric.buildActivity(OffActivity.class).setup().get();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beforeAndroid9ShortensTheTimeoutUntilTheScreenGoesOff() throws Exception {
        // 60000 ms is the value that must come back once the screen is off.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ActivityController<OffActivity> controller = Robolectric.buildActivity(OffActivity.class).setup();
        // While OffActivity runs, the timeout is cut to 1000 ms so the screen goes off quickly.
        assertEquals(1000, timeout());
        // With show_clock off, nothing is added to the content view.
        assertEquals(0, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to the activity's receiver, which restores
        // 60000 and finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, timeout());
        assertTrue(controller.get().isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_clock", true).apply();
        controller = Robolectric.buildActivity(OffActivity.class).setup();
        // With show_clock on, one view, the clock, is added.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
        assertEquals(1000, timeout());
        // Pausing and stopping restores the timeout even without a screen-off broadcast.
        controller.pause().stop();
        assertEquals(60000, timeout());
    }

    @Test
    public void screenOffShortcutStartsOffActivityAndCloses() {
        LockActivityTest.assertShortcut(app, OffHelperActivity.class, OffActivity.class);
    }

    @Test
    public void tileIsActiveAndItsTapStartsOffActivity() {
        OffTileService tile = Robolectric.buildService(OffTileService.class).create().get();
        tile.onTileAdded();
        // Once added, the tile reports itself as active, and a click starts OffActivity.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(OffActivity.class.getName(), startedClass());
    }

    @Test
    public void widgetIconStartsOffActivity() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Two widgets are created, and the click goes to the second, so the icon works on more
        // than the first instance.
        int[] ids = shadowOf(widgets).createWidgets(OffWidget.class, R.layout.off_widget, 2);
        shadowOf(widgets).getViewFor(ids[1]).findViewById(R.id.widget_icon).performClick();
        assertEquals(OffActivity.class.getName(), startedClass());
    }
}
