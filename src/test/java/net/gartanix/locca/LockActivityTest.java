/*
 * Robolectric tests that start LockActivity with different intents and check whether it locks,
 * asks for the admin or hands off to OffActivity. The shadow DevicePolicyManager marks the admin
 * active. After lockNow, the device reads as locked through KeyguardManager. assertShortcut is
 * shared with OffActivityTest and checks any launcher trampoline activity.
 */
package net.gartanix.locca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same ComponentName that LockActivity builds, so the equality check on the request's
     * extra can hold.
     */
    private final ComponentName admin = new ComponentName(app, LockActivity.DAReceiver.class);
    private final KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

    /**
     * setup runs create, start and resume. LockActivity does all of its work in onCreate.
     */
    private Activity start(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    @Test
    public void locksWithTheAdminActive() {
        // With the admin active, onCreate takes the lockNow branch.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        Activity activity = start(new Intent(app, LockActivity.class));
        assertTrue(keyguardManager.isDeviceLocked());
        // The activity finishes whichever branch runs.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForTheAdminWithoutIt() {
        // No admin is set here, so the toast and the add-admin request are expected instead of a
        // lock.
        start(new Intent(app, LockActivity.class));
        assertFalse(keyguardManager.isDeviceLocked());
        assertEquals(app.getString(R.string.msg_set_admin), ShadowToast.getTextOfLatestToast());
        // Pops the first intent started since the queue was last read.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void assistGestureTurnsTheScreenOffWhileLockAssistIsOff() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lock_assist", false).apply();
        // setPackage limits resolution to this app, so the next line checks that the app's own
        // ACTION_ASSIST resolves to LockActivity.
        Intent assist = new Intent(Intent.ACTION_ASSIST).setPackage(app.getPackageName());
        assertEquals(LockActivity.class.getName(), app.getPackageManager().resolveActivity(assist, 0).activityInfo.name);
        start(assist);
        // The admin is active, but lock_assist is false, so no lock happens.
        assertFalse(keyguardManager.isDeviceLocked());
        assertEquals(OffActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A launcher entry of the app that starts the target and closes. */
    static void assertShortcut(Application app, Class<? extends Activity> shortcut, Class<? extends Activity> target) {
        // Resolving the app's launcher entries proves the shortcut is really offered to the
        // launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(shortcut.getName())));
        // The helper is started with the launcher intent, as a launcher would start it.
        Activity helper = Robolectric.buildActivity(shortcut, launcher).setup().get();
        assertEquals(target.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // It finishes itself during resume, which setup has already run.
        assertTrue(helper.isFinishing());
    }

    @Test
    public void lockShortcutStartsLockActivityAndCloses() {
        assertShortcut(app, LockHelperActivity.class, LockActivity.class);
    }
}
