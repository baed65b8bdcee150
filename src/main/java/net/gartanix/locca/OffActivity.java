/*
 * Turns the screen off on request, choosing the method by API level. On P and later it hands off
 * to the accessibility service, or sends the user to accessibility settings. On M through O it
 * first needs write-settings permission. Otherwise it dims the window, blocks touches, and sets
 * the system screen timeout to 1000 ms so the screen turns off. A screen-off receiver or onStop
 * then writes the saved timeout back.
 */
package net.gartanix.locca;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class OffActivity extends Activity {

    /**
     * Holds the timeout in milliseconds to restore. If reading the setting fails, it keeps 30000,
     * and onStop writes that value back.
     */
    private int originalScreenTimeout = 30000;

    /**
     * Left empty so Back cannot close the dark screen before the display turns off.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On P and later the timeout is never changed: the activity either triggers the lock or
        // opens accessibility settings, and finishes right away either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (OffAccessibilityService.connected)
                startService(new Intent(this, OffAccessibilityService.class).setAction(OffAccessibilityService.lockAction));
            else {
                Toast.makeText(OffActivity.this, R.string.msg_accessibility_content, Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
            finish();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            Toast.makeText(this.getApplicationContext(), R.string.msg_allow_write_settings, Toast.LENGTH_SHORT).show();
            startActivity(intent);
            overridePendingTransition(0, 0);
            finishAffinity();
        } else {
            // Without "show_clock" no layout is set, so the window stays empty.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_clock", false))
                setContentView(R.layout.activity_off);
            // Brightness 0 for the screen and buttons darkens the display while the timeout runs.
            // FLAG_NOT_TOUCHABLE keeps touches from reaching this window.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.screenBrightness = 0f;
            params.buttonBrightness = 0f;
            getWindow().setAttributes(params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            // If getInt throws, the receiver is never registered and the timeout is left
            // unchanged, because the remaining statements are skipped.
            try {
                originalScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(new ScreenOffReceiver(), filter);
                // Written last, after the old value is saved and the receiver registered, so the
                // one-second timeout is set only once the restore path exists.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
            } catch (Settings.SettingNotFoundException e) {
                Log.wtf("Locca", e);
            }
        }
    }

    @Override
    protected void onStop() {
        // On P and later the timeout is never changed, so there is nothing to restore
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getApplicationContext())))
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalScreenTimeout);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain because the system can show the bars again.
        // IMMERSIVE_STICKY, on KitKat and later, re-hides them after a swipe.
        if (hasFocus) {
            int visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    /**
     * An inner class, so it restores the activity's originalScreenTimeout field and finishes the
     * activity that registered it.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

                // If permission was lost in the meantime, the old timeout cannot be written, so
                // the user is sent to grant it instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                    Toast.makeText(context, R.string.msg_allow_write_settings, Toast.LENGTH_SHORT).show();
                    context.startActivity(settingsIntent);
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalScreenTimeout);
                }

                // unregisterReceiver throws IllegalArgumentException when this receiver is no
                // longer registered. Swallowing it lets finishing go ahead.
                try {
                    unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // Ignore
                }
                overridePendingTransition(0, 0);
                finishAffinity();
            }
        }
    }
}
