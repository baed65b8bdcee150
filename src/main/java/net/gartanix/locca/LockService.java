/*
 * Keeps a foreground notification, and optionally one overlay button, whose tap opens LockActivity
 * or OffActivity. Every start command reads the preferences again: with "notification" off the
 * service stops itself before posting anything. Otherwise it creates the channel on Android 8 and
 * later, and calls startForeground with an ongoing notification. It then takes down any old button
 * and adds a new one when the draw permission allows. The only state is overlayButton, which
 * addOverlay, removeOverlay and onDestroy share.
 */
package net.gartanix.locca;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

/**
 * The sticky notification, and with "overlay" on a small button over other apps. A tap on either
 * locks or turns the screen off as "lock_notification" and "lock_overlay" say. MainActivity starts
 * it, and restarts it whenever one of these preferences changes.
 */
public class LockService extends Service {

    /**
     * The same id names the channel and goes to the builder. Creating a channel again with an
     * existing id leaves a single channel, so doing it on every start command does no harm.
     */
    private static final String CHANNEL_ID = "lock";
    /**
     * A fixed id, so each startForeground call replaces the earlier notification instead of adding
     * a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The view now added to the WindowManager, or null when none is shown. removeOverlay relies on
     * null meaning there is nothing to remove.
     */
    private View overlayButton;

    /**
     * true picks LockActivity and false picks OffActivity. FLAG_ACTIVITY_NEW_TASK is needed
     * because a Service context has no task of its own to start an activity in.
     */
    private Intent lockIntent(boolean lock) {
        return new Intent(this, lock ? LockActivity.class : OffActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read anew on each start command, so a restart picks up whatever MainActivity has just
        // written.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false: with no stored value the service stops at once and posts no
        // notification.
        if (!prefs.getBoolean("notification", false)) {
            stopSelf();
            return START_STICKY;
        }

        // Defaults to true, so the tap locks unless the box has been unchecked.
        boolean lockNotification = prefs.getBoolean("lock_notification", true);
        // Notification channels exist only from API 26. On earlier versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Flags of 0, as in OffWidget.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, lockIntent(lockNotification), 0);
        // setOngoing keeps the notification from being swiped away while the service runs in the
        // foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(lockNotification ? R.drawable.ic_lock : R.drawable.ic_off)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(lockNotification ? R.string.notification_lock : R.string.notification_off))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());

        // A restart replaces the button, so there is never more than one.
        removeOverlay();
        // canDrawOverlays exists only from API 23, so the SDK test short-circuits before the call
        // on older versions. Without the permission there is no button, but the notification still
        // shows.
        if (prefs.getBoolean("overlay", false)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)))
            addOverlay(prefs.getBoolean("lock_overlay", true));
        // The intent is never read, so a null intent from a sticky restart changes nothing.
        return START_STICKY;
    }

    /**
     * lock is final because the anonymous click listener captures it.
     */
    private void addOverlay(final boolean lock) {
        ImageView button = new ImageView(this);
        button.setImageResource(lock ? R.drawable.ic_lock : R.drawable.ic_off);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs from the service context, which is why lockIntent adds NEW_TASK.
                startActivity(lockIntent(lock));
            }
        });
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for app overlays, and TYPE_PHONE is
        // used before that. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        // TRANSLUCENT lets the icon's transparent pixels show what lies below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top corner on the end side, which is the right in left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(button, params);
        // Stored only after addView succeeds, so removeOverlay never removes a view that was never
        // added.
        overlayButton = button;
    }

    /**
     * Can be called when nothing is shown, as happens on the first start command and in onDestroy.
     */
    private void removeOverlay() {
        if (overlayButton != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayButton);
            // Cleared so that a second call does nothing.
            overlayButton = null;
        }
    }

    @Override
    public void onDestroy() {
        // Without this, the overlay window would outlive the service.
        removeOverlay();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
