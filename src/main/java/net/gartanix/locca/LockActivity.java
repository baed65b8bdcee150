package net.gartanix.locca;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Locks the device at once through the device admin, or asks for the admin when it is not active.
 * It is also the app's assist entry: with "lock_assist" off the assist gesture turns the screen
 * off instead.
 */
public class LockActivity extends Activity {

    /**
     * The device admin with the force-lock policy that lockNow needs.
     */
    public static class DAReceiver extends DeviceAdminReceiver {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An assist launch with "lock_assist" off goes to OffActivity. Every other launch tries to
        // lock, including an assist launch while the key is unset, since the key defaults to true.
        if (Intent.ACTION_ASSIST.equals(getIntent().getAction())
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock_assist", true)) {
            startActivity(new Intent(this, OffActivity.class));
        } else {
            ComponentName adminComponent = new ComponentName(this, DAReceiver.class);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // lockNow needs DAReceiver to be an active admin. Without one, the toast explains why
            // and the system screen for adding the admin opens.
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                devicePolicyManager.lockNow();
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_set_admin, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                startActivity(intent);
            }
        }
        // Reached on every path, so this activity never stays on screen.
        finish();
    }
}
