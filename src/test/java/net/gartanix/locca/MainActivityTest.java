/*
 * Robolectric tests for MainActivity's settings screen. They check which cards show for a given
 * state of the admin, the write-settings and draw permissions, the accessibility connection, the
 * assistant setting and the SDK level. They also check that each control writes and restores its
 * preference, that the notification switch starts and stops LockService and enables the dependent
 * controls, and that buttons and menu items open the expected screens. The rate card's launch
 * counting is covered too. launch and denyWriteSettings are static helpers, and OffActivityTest
 * also calls denyWriteSettings.
 */
package net.gartanix.locca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ComponentName admin = new ComponentName(app, LockActivity.DAReceiver.class);
    private final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

    @After
    public void disconnect() {
        // connected is static, so it is reset after every test so that a value one test sets does
        // not carry into the next.
        OffAccessibilityService.connected = false;
    }

    /**
     * Starts MainActivity with a launcher intent and runs it through resume.
     */
    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Marks the write-settings app-op as errored for this uid and package, so the app reads as
     * lacking permission to write system settings.
     */
    static void denyWriteSettings(Context context) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    /**
     * Only VISIBLE counts. GONE and INVISIBLE both give false.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the view, or the first button of a card. */
    private static void click(MainActivity activity, int id) {
        // Follows getChildAt(0) down through nested groups to the first leaf. On the rate card
        // that leaf is the rate button, while the dismiss button is child 1 of the inner group.
        View view = activity.findViewById(id);
        while (view instanceof ViewGroup)
            view = ((ViewGroup) view).getChildAt(0);
        view.performClick();
    }

    private Intent nextStarted() {
        // Returns null when nothing has been started since the last pop, which the assertNull
        // check in the rate test relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers a fake handler for the market details intent of this package, so the activity
     * finds a store to open. Without it, that intent resolves to nothing.
     */
    private void addStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
    }

    @Test
    public void launcherOpensSettingsScreenWithToolbarMenuAndCards() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Idling the main looper runs posted work, so the toolbar has its title and menu before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        // The three items are lock, screen off and rate, as the menu test clicks them.
        assertEquals(3, toolbar.getMenu().size());
        // Defaults are no admin, no draw permission, no accessibility connection and SDK 35, on a
        // first start.
        assertTrue(shown(activity, R.id.card_enable));
        assertFalse(shown(activity, R.id.card_clock));
        assertTrue(shown(activity, R.id.card_permission_draw));
        assertTrue(shown(activity, R.id.card_accessibility));
        assertFalse(shown(activity, R.id.card_permission));
        assertFalse(shown(activity, R.id.card_uninstall));
        assertFalse(shown(activity, R.id.card_rate));
    }

    @Test
    public void cardsFollowAdminPermissionsAndAssistant() {
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        ShadowSettings.setCanDrawOverlays(true);
        OffAccessibilityService.connected = true;
        // The "assistant" secure setting holds a flattened component of this package's
        // LockActivity, so the activity sees itself as the assistant.
        Settings.Secure.putString(app.getContentResolver(), "assistant", app.getPackageName() + "/.LockActivity");
        MainActivity activity = launch();
        assertFalse(shown(activity, R.id.card_enable));
        assertTrue(shown(activity, R.id.card_clock));
        assertFalse(shown(activity, R.id.card_permission_draw));
        assertFalse(shown(activity, R.id.card_accessibility));
        // As the assistant, the enabled label and the lock_assist box show, and the enable-gesture
        // button hides.
        assertTrue(shown(activity, R.id.label_enabled));
        assertTrue(shown(activity, R.id.check_lock_assist));
        assertFalse(shown(activity, R.id.label_not_enabled));
        assertFalse(shown(activity, R.id.btn_enable_home_gesture));

        // Before Android 9 the write-settings and assistant cards show; a revoked draw permission
        // turns the overlay off.
        prefs.edit().putBoolean("notification", true).putBoolean("overlay", true).apply();
        ShadowSettings.setCanDrawOverlays(false);
        denyWriteSettings(app);
        // SDK_INT is forced only for this launch. The finally block restores it to 35 even if
        // launch throws, so other tests keep running at 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            activity = launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(shown(activity, R.id.card_permission));
        assertTrue(shown(activity, R.id.card_uninstall));
        assertTrue(shown(activity, R.id.card_permission_draw));
        // The default given to getBoolean is true, so false proves the activity wrote the value
        // rather than leaving it absent.
        assertFalse(prefs.getBoolean("overlay", true));
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_overlay)).isChecked());
    }

    @Test
    public void eachControlWritesItsPreferenceWhichTheNextStartRestores() {
        ShadowSettings.setCanDrawOverlays(true);
        // The three arrays are parallel: ids[i] is the control for keys[i], which starts at
        // defaults[i]. The order puts notification before the controls it enables, and overlay
        // before lock_overlay.
        int[] ids = {R.id.switch_notification, R.id.switch_overlay, R.id.check_lock_assist, R.id.check_lock_notification,
                R.id.check_lock_overlay, R.id.check_show_lock_launcher, R.id.check_show_off_launcher, R.id.check_show_clock};
        String[] keys = {"notification", "overlay", "lock_assist", "lock_notification", "lock_overlay", "show_lock", "show_off", "show_clock"};
        boolean[] defaults = {false, false, true, true, true, true, true, false};
        MainActivity activity = launch();
        for (int i = 0; i < ids.length; i++) {
            CompoundButton button = activity.findViewById(ids[i]);
            // keys[i] is the assertion message, so a failure names the preference.
            assertEquals(keys[i], defaults[i], button.isChecked());
            button.performClick();
            // The fallback to getBoolean equals the default, so this fails unless the click
            // actually stored the flipped value.
            assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
        // A second launch must read every flipped value back into its control.
        activity = launch();
        for (int i = 0; i < ids.length; i++)
            assertEquals(keys[i], !defaults[i], ((CompoundButton) activity.findViewById(ids[i])).isChecked());
    }

    @Test
    public void notificationSwitchRunsServiceAndEnablesOverlayAndLockBoxes() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        CompoundButton notification = activity.findViewById(R.id.switch_notification);
        CompoundButton overlay = activity.findViewById(R.id.switch_overlay);
        CompoundButton lockNotification = activity.findViewById(R.id.check_lock_notification);
        CompoundButton lockOverlay = activity.findViewById(R.id.check_lock_overlay);
        // With notification off, all three dependent controls are disabled.
        assertFalse(overlay.isEnabled() || lockNotification.isEnabled() || lockOverlay.isEnabled());

        notification.performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(overlay.isEnabled() && lockNotification.isEnabled());
        // lock_overlay stays disabled until the overlay switch is on.
        assertFalse(lockOverlay.isEnabled());
        overlay.performClick();
        assertTrue(lockOverlay.isEnabled());

        notification.performClick();
        // Turning the switch off stops the service and disables the three controls again.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(overlay.isEnabled() || lockNotification.isEnabled() || lockOverlay.isEnabled());
    }

    @Test
    public void lockBoxAsksForAdminWhenCheckedAndForWriteSettingsWhenUnchecked() {
        // Starting unchecked means the first click checks the box. With no admin active, checking
        // asks for one.
        prefs.edit().putBoolean("lock_assist", false).apply();
        denyWriteSettings(app);
        MainActivity activity = launch();
        click(activity, R.id.check_lock_assist);
        assertEquals(app.getString(R.string.msg_set_admin), ShadowToast.getTextOfLatestToast());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStarted().getAction());
        click(activity, R.id.check_lock_assist);
        // The second click unchecks it, and with write settings denied it asks for that
        // permission.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void launcherBoxesDisableAndEnableTheShortcuts() {
        MainActivity activity = launch();
        PackageManager packageManager = app.getPackageManager();
        ComponentName lockHelper = new ComponentName(app, LockHelperActivity.class);
        ComponentName offHelper = new ComponentName(app, OffHelperActivity.class);
        // show_lock and show_off start true, so the first pass disables both helpers and the
        // second enables them again.
        for (int state : new int[]{PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.COMPONENT_ENABLED_STATE_ENABLED}) {
            click(activity, R.id.check_show_lock_launcher);
            click(activity, R.id.check_show_off_launcher);
            assertEquals(state, packageManager.getComponentEnabledSetting(lockHelper));
            assertEquals(state, packageManager.getComponentEnabledSetting(offHelper));
        }
    }

    @Test
    public void buttonsOpenTheirSystemScreens() {
        denyWriteSettings(app);
        MainActivity activity = launch();
        click(activity, R.id.card_enable);
        Intent intent = nextStarted();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        click(activity, R.id.card_permission);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().getAction());
        click(activity, R.id.card_permission_draw);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());
        click(activity, R.id.card_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        click(activity, R.id.btn_notification_settings);
        assertEquals(app.getPackageName(), nextStarted().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Both home-gesture buttons open the same system assistant-settings activity.
        for (int id : new int[]{R.id.btn_enable_home_gesture, R.id.btn_disable_home_gesture}) {
            click(activity, id);
            assertEquals("com.android.settings.Settings$ManageAssistActivity", nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void removingTheAdminSaysSoAndCloses() {
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        MainActivity activity = launch();
        click(activity, R.id.btn_deactivate_device_admin);
        assertFalse(devicePolicyManager.isAdminActive(admin));
        assertEquals(app.getString(R.string.msg_device_admin_deactivated), ShadowToast.getTextOfLatestToast());
        // After the admin is removed, the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateCardShowsFromTheThirdStartAndRateRecordsOnlyWithAStore() {
        // The first two launches do not show the card. The third does.
        launch();
        assertFalse(shown(launch(), R.id.card_rate));
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.card_rate));
        click(activity, R.id.card_rate);
        assertFalse(shown(activity, R.id.card_rate));
        assertFalse(prefs.getBoolean("rated", false));
        // With no store registered, the rate click hides the card but neither records "rated" nor
        // starts anything.
        assertNull(nextStarted());

        addStore();
        activity = launch();
        click(activity, R.id.card_rate);
        // With a store present, the click records "rated" and opens a market URI.
        assertTrue(prefs.getBoolean("rated", false));
        assertEquals("market", nextStarted().getData().getScheme());
        // Once "rated" is stored, later launches no longer show the card.
        assertFalse(shown(launch(), R.id.card_rate));
    }

    @Test
    public void dismissRecordsRated() {
        // A stored count of 2 makes the next launch the third, which shows the card.
        prefs.edit().putInt("times_launched", 2).apply();
        MainActivity activity = launch();
        // The card's first child is its row of buttons. Child 0 is rate and child 1 is dismiss.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.card_rate)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        assertFalse(shown(activity, R.id.card_rate));
        assertTrue(prefs.getBoolean("rated", false));
    }

    @Test
    public void menuStartsLockScreenOffAndRate() {
        // The store is needed, otherwise the rate item would start nothing.
        addStore();
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_lock);
        assertEquals(LockActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_off);
        assertEquals(OffActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market", nextStarted().getData().getScheme());
    }
}
