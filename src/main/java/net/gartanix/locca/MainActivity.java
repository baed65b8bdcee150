/*
 * Shows the settings screen that controls the app's lock and screen-off features and sends the
 * user to system screens for the permissions those features need. onCreate loads saved preferences
 * into the switches and check boxes before attaching listeners. Each listener writes its
 * preference back and may restart LockService, request device admin, or open a permission screen.
 * onResume runs again whenever the user comes back from a system screen. It re-checks device
 * admin, the assistant setting, the overlay and write-settings permissions, and the accessibility
 * service, then shows or hides the matching cards.
 */
package net.gartanix.locca;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.gartanix.locca.binding.ActivityMainBinding;
import net.gartanix.locca.binding.ContentBinding;

public class MainActivity extends AppCompatActivity {

    private SwitchCompat overlaySwitch;
    private CheckBox assistLockCheckBox, notificationLockCheckBox, overlayLockCheckBox;
    private Button enableAssistantButton, disableAssistantButton;
    private TextView assistantHint, assistantDoneHint;
    private CardView adminCard, deviceAdminCard, writeSettingsCard, overlayCard, rateCard, accessibilityCard, assistantCard;
    /**
     * Shared by every listener in onCreate, together with devicePolicyManager and adminComponent,
     * so all three must be set before any listener can fire.
     */
    private SharedPreferences prefs;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * Builds a "package:" URI for this app, which the settings actions below use to open this
     * app's own entry instead of a general list.
     */
    private Uri packageUri() {
        return Uri.parse("package:" + getPackageName());
    }

    /**
     * Tries the system Settings screen for managing the assist app by its explicit class name. If
     * that activity does not exist, it falls back to default-apps settings on N and later, or to
     * the general application settings before N.
     */
    private void openAssistantSettings() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$ManageAssistActivity"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS : Settings.ACTION_APPLICATION_SETTINGS;
            startActivity(new Intent(action));
        }
    }

    /**
     * On M and later, reads the secure "assistant" setting as a flattened component name and
     * compares its package with this app's. An unset value or an unparsable one gives false.
     * Before M, it asks which activity resolves ACTION_ASSIST and compares that package instead.
     */
    private boolean isAssistantSelf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String settingValue = Settings.Secure.getString(getContentResolver(), "assistant");
            if (settingValue != null) {
                ComponentName assistComponent = ComponentName.unflattenFromString(settingValue);
                return assistComponent != null && assistComponent.getPackageName().equals(getPackageName());
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_ASSIST);
            ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
            return info != null && info.activityInfo.packageName.equals(getPackageName());
        }
        return false;
    }

    /**
     * Turns a component on or off through the package manager; DONT_KILL_APP keeps this process
     * running while the change is applied.
     */
    private void setComponentEnabled(Class cls, boolean enabled) {
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, cls),
                (enabled) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMainBinding activityMainBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(activityMainBinding.getRootView());
        setSupportActionBar(activityMainBinding.toolbar);

        // init system services
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Identifies the device admin receiver; the same instance is used for the isAdminActive
        // checks, the add-admin request and removeActiveAdmin.
        adminComponent = new ComponentName(this, LockActivity.DAReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // init views
        ContentBinding contentBinding = activityMainBinding.content;
        // Card fields are bound to views whose binding names differ from the field names; onResume
        // toggles visibility through the fields.
        adminCard = contentBinding.enableCard;
        writeSettingsCard = contentBinding.permissionCard;
        overlayCard = contentBinding.drawPermissionCard;
        rateCard = contentBinding.rateCard;
        accessibilityCard = contentBinding.accessibilityCard;
        assistantCard = contentBinding.uninstallCard;
        deviceAdminCard = contentBinding.clockCard;

        assistantHint = contentBinding.notEnabledLabel;
        assistantDoneHint = contentBinding.enabledLabel;
        enableAssistantButton = contentBinding.enableHomeGestureButton;
        disableAssistantButton = contentBinding.disableHomeGestureButton;

        SwitchCompat notificationSwitch = contentBinding.notificationSwitch;
        overlaySwitch = contentBinding.overlaySwitch;
        assistLockCheckBox = contentBinding.lockAssistCheck;
        notificationLockCheckBox = contentBinding.lockNotificationCheck;
        overlayLockCheckBox = contentBinding.lockOverlayCheck;
        CheckBox showLockLauncherCheckBox = contentBinding.showLockLauncherCheck;
        CheckBox showOffLauncherCheckBox = contentBinding.showOffLauncherCheck;
        CheckBox showClockCheckBox = contentBinding.showClockCheck;
        // One intent shared by every listener below, so each start and stop call targets the same
        // LockService.
        final Intent stickyIntent = new Intent(getApplicationContext(), LockService.class);

        // The defaults apply until a listener first writes a key: lock options and both launcher
        // entries start on, while notification, overlay and clock start off.
        boolean isLockOverlay = prefs.getBoolean("lock_overlay", true);
        boolean isLockAssist = prefs.getBoolean("lock_assist", true);
        boolean isLockNotification = prefs.getBoolean("lock_notification", true);
        boolean isNotification = prefs.getBoolean("notification", false);
        boolean isOverlay = prefs.getBoolean("overlay", false);
        boolean isShowLockLauncher = prefs.getBoolean("show_lock", true);
        boolean isShowOffLauncher = prefs.getBoolean("show_off", true);
        boolean isShowClock = prefs.getBoolean("show_clock", false);
        boolean rated = prefs.getBoolean("rated", false);
        // Counts launches by onCreate runs. For example, a stored 2 becomes 3, so on the third
        // creation the review flow starts unless "rated" is already true.
        int timesLaunched = prefs.getInt("times_launched", 0) + 1;
        prefs.edit().putInt("times_launched", timesLaunched).apply();
        if (timesLaunched >= 3 && !rated) {
            final ReviewManager reviewManager = ReviewManagerFactory.create(this);
            // Asks for review info asynchronously. On success it hides the rate card and launches
            // the in-app review; on failure it shows the rate card so the user can rate through
            // onRateClick.
            reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        rateCard.setVisibility(View.GONE);
                        reviewManager.launchReviewFlow(MainActivity.this, task.getResult());
                    } else {
                        rateCard.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // The initial state is applied before any listener is attached, so these setChecked calls
        // write no preferences and start nothing beyond the explicit startService.
        if (isOverlay) {
            overlaySwitch.setChecked(true);
        } else {
            overlayLockCheckBox.setEnabled(false);
        }

        // With notifications off, the overlay switch and both dependent lock boxes are greyed out.
        // This keeps the overlay lock box enabled only when both "notification" and "overlay" are
        // on.
        if (isNotification) {
            notificationSwitch.setChecked(true);
            startService(stickyIntent);
        } else {
            overlaySwitch.setEnabled(false);
            notificationLockCheckBox.setEnabled(false);
            overlayLockCheckBox.setEnabled(false);
        }

        assistLockCheckBox.setChecked(isLockAssist);
        notificationLockCheckBox.setChecked(isLockNotification);
        overlayLockCheckBox.setChecked(isLockOverlay);
        showLockLauncherCheckBox.setChecked(isShowLockLauncher);
        showOffLauncherCheckBox.setChecked(isShowOffLauncher);
        showClockCheckBox.setChecked(isShowClock);

        // Unchecking routes to the write-settings permission screen. Checking without an active
        // admin shows a hint and opens the add-admin request. The preference is written first in
        // either case.
        assistLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("lock_assist", b).apply();
                if (!b) {
                    onGrantSettingsPermissionClick(compoundButton);
                } else if (!devicePolicyManager.isAdminActive(adminComponent)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_set_admin, Toast.LENGTH_LONG).show();
                    onEnableAdminClick(compoundButton);
                }
            }
        });

        notificationLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("lock_notification", b).apply();
                if (!b) {
                    onGrantSettingsPermissionClick(compoundButton);
                } else if (!devicePolicyManager.isAdminActive(adminComponent)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_set_admin, Toast.LENGTH_LONG).show();
                    onEnableAdminClick(compoundButton);
                }
                // Stop then start restarts LockService after the new preference has been saved;
                // the same pair follows in the overlay lock listener.
                stopService(stickyIntent);
                startService(stickyIntent);
            }
        });

        overlayLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("lock_overlay", b).apply();
                if (!b) {
                    onGrantSettingsPermissionClick(compoundButton);
                } else if (!devicePolicyManager.isAdminActive(adminComponent)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_set_admin, Toast.LENGTH_LONG).show();
                    onEnableAdminClick(compoundButton);
                }
                stopService(stickyIntent);
                startService(stickyIntent);
            }
        });

        // Keeps the enable rules from onCreate in sync. The overlay lock box needs both this
        // switch and the overlay switch, so turning notifications back on re-enables it only if
        // the overlay switch is still checked.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("notification", b).apply();
                notificationLockCheckBox.setEnabled(b);
                overlaySwitch.setEnabled(b);
                overlayLockCheckBox.setEnabled(b && overlaySwitch.isChecked());
                if (b) {
                    startService(stickyIntent);
                } else {
                    stopService(stickyIntent);
                }
            }
        });

        // Starts the service whether the switch turns on or off. Turning it on also opens the
        // overlay permission screen, if that permission is missing on M and later.
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("overlay", b).apply();
                overlayLockCheckBox.setEnabled(b);
                startService(stickyIntent);
                if (b) onGrantDrawPermissionClick(compoundButton);
            }
        });

        // These two check boxes show or hide launcher entries by enabling or disabling
        // LockHelperActivity and OffHelperActivity as components.
        showLockLauncherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("show_lock", b).apply();
                setComponentEnabled(LockHelperActivity.class, b);
            }
        });

        showOffLauncherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("show_off", b).apply();
                setComponentEnabled(OffHelperActivity.class, b);
            }
        });
        // Only stored here; OffActivity reads "show_clock" to decide whether to inflate its
        // layout.
        showClockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("show_clock", b).apply();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Removes this app as device admin and closes the screen, so the cards are rebuilt by onCreate
     * and onResume on the next visit.
     */
    public void onDisableAdminClick(View view) {
        devicePolicyManager.removeActiveAdmin(adminComponent);
        Toast.makeText(getApplicationContext(), R.string.msg_device_admin_deactivated, Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * Before M there is no assistant settings screen to target, so this opens this app's details
     * page.
     */
    public void onDisableAssistant(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            openAssistantSettings();
        else
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()));
    }

    /**
     * Marks the app as rated, which stops future review prompts in onCreate, and hides the card
     * without opening the store.
     */
    public void onDismissClick(View view) {
        prefs.edit().putBoolean("rated", true).apply();
        rateCard.setVisibility(View.GONE);
    }

    public void onEnableAccessibilityServiceClick(View view) {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public void onEnableAdminClick(View view) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);

        // Ask the user to add a new device administrator to the system
        startActivity(intent);
    }

    /**
     * Unlike the disable path, the pre-M case here opens the general application settings list.
     */
    public void onEnableAssistant(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            openAssistantSettings();
        else
            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
    }

    /**
     * Does nothing before M, or when overlay drawing is already allowed.
     */
    public void onGrantDrawPermissionClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.msg_allow_draw_overlay, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri()));
        }
    }

    /**
     * Same pattern as the overlay request. It is called both from the card and from the lock check
     * boxes when they are unchecked.
     */
    public void onGrantSettingsPermissionClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.msg_allow_write_settings, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri()));
        }
    }

    /**
     * Picks the notification settings intent by API level. Below Lollipop it uses app details.
     * After N_MR1 it uses the public package extra. In between it tries the
     * "app_package"/"app_uid" extras and, on any exception from that start, falls back to app
     * details.
     */
    public void onNotificationSettingsClick(View view) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri());
        } else {
            intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            } else {
                try {
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                    startActivity(intent);
                    return;
                } catch (Exception exception) {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri());
                }
            }
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // action_rate is the last case, so it needs no break; every case still reaches the super
        // call.
        switch (item.getItemId()) {
            case R.id.action_lock:
                intent = new Intent(getApplicationContext(), LockActivity.class);
                startActivity(intent);
                break;
            case R.id.action_off:
                intent = new Intent(getApplicationContext(), OffActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            case R.id.action_rate:
                onRateClick(null);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The card is hidden whether or not a store app exists. "rated" is saved only when some
     * activity can handle the market URI, so a device without one keeps getting review prompts.
     */
    public void onRateClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        rateCard.setVisibility(View.GONE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            prefs.edit().putBoolean("rated", true).apply();
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume because the admin state may change in the system screen opened
        // by onEnableAdminClick.
        boolean deviceAdmin = devicePolicyManager.isAdminActive(adminComponent);
        adminCard.setVisibility((deviceAdmin) ? View.GONE : View.VISIBLE);
        deviceAdminCard.setVisibility((deviceAdmin) ? View.VISIBLE : View.GONE);

        boolean assist = isAssistantSelf();
        assistantHint.setVisibility((assist) ? View.GONE : View.VISIBLE);
        enableAssistantButton.setVisibility((assist) ? View.GONE : View.VISIBLE);
        assistantDoneHint.setVisibility((assist) ? View.VISIBLE : View.GONE);
        disableAssistantButton.setVisibility((assist) ? View.VISIBLE : View.GONE);
        assistLockCheckBox.setVisibility((assist) ? View.VISIBLE : View.GONE);

        // If overlay permission has been revoked, the stored flag is cleared. Unchecking the
        // switch also fires its listener, which disables the overlay lock box and starts the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                prefs.edit().putBoolean("overlay", false).apply();
                overlaySwitch.setChecked(false);
                overlayCard.setVisibility(View.VISIBLE);
            } else {
                overlayCard.setVisibility(View.GONE);
            }
            boolean canWrite = Settings.System.canWrite(getApplicationContext());
            writeSettingsCard.setVisibility((canWrite) ? View.GONE : View.VISIBLE);
        }
        // This block runs after the M block, so on P and later it overrides the write-settings
        // card result and always hides it. The accessibility card follows the static flag kept by
        // OffAccessibilityService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            writeSettingsCard.setVisibility(View.GONE);
            assistantCard.setVisibility(View.GONE);
            accessibilityCard.setVisibility((OffAccessibilityService.connected) ? View.GONE : View.VISIBLE);
        }
    }
}
