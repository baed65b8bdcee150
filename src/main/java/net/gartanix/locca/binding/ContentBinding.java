/*
 * Holds typed references to the views of the content layout, whose root is a NestedScrollView, so
 * callers can reach its cards, checkboxes, buttons, labels and switches without repeated lookups.
 * The only way to build one is bind, which resolves each id in a fixed order inside a labeled
 * block and passes the results to the private constructor. The first lookup that returns null
 * exits the block with id still holding that view's id, and the code after the block turns it into
 * a NullPointerException. Fields are final and set once, so an instance keeps pointing at the
 * views found when bind ran.
 */
package net.gartanix.locca.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import net.gartanix.locca.R;

public final class ContentBinding {
  @NonNull
  public final CardView accessibilityCard;

  @NonNull
  public final CardView clockCard;

  @NonNull
  public final CardView enableCard;

  @NonNull
  public final CardView permissionCard;

  @NonNull
  public final CardView drawPermissionCard;

  @NonNull
  public final CardView rateCard;

  @NonNull
  public final CardView uninstallCard;

  @NonNull
  public final CheckBox lockAssistCheck;

  @NonNull
  public final CheckBox lockNotificationCheck;

  @NonNull
  public final CheckBox lockOverlayCheck;

  @NonNull
  public final CheckBox showClockCheck;

  @NonNull
  public final CheckBox showLockLauncherCheck;

  @NonNull
  public final CheckBox showOffLauncherCheck;

  @NonNull
  public final Button disableHomeGestureButton;

  @NonNull
  public final Button enableHomeGestureButton;

  @NonNull
  public final TextView enabledLabel;

  @NonNull
  public final TextView notEnabledLabel;

  @NonNull
  public final SwitchCompat notificationSwitch;

  @NonNull
  public final SwitchCompat overlaySwitch;

  private ContentBinding(@NonNull NestedScrollView rootView,
      @NonNull Button deactivateDeviceAdminButton, @NonNull Button disableHomeGestureButton,
      @NonNull Button enableHomeGestureButton, @NonNull Button notificationSettingsButton,
      @NonNull CardView accessibilityCard, @NonNull CardView clockCard,
      @NonNull CardView enableCard, @NonNull CardView permissionCard,
      @NonNull CardView drawPermissionCard, @NonNull CardView rateCard,
      @NonNull CardView uninstallCard, @NonNull CheckBox lockAssistCheck,
      @NonNull CheckBox lockNotificationCheck, @NonNull CheckBox lockOverlayCheck,
      @NonNull CheckBox showClockCheck, @NonNull CheckBox showLockLauncherCheck,
      @NonNull CheckBox showOffLauncherCheck, @NonNull TextView enabledLabel,
      @NonNull TextView notEnabledLabel, @NonNull TextView notificationSettingsLabel,
      @NonNull SwitchCompat notificationSwitch, @NonNull SwitchCompat overlaySwitch) {
    this.accessibilityCard = accessibilityCard;
    this.clockCard = clockCard;
    this.enableCard = enableCard;
    this.permissionCard = permissionCard;
    this.drawPermissionCard = drawPermissionCard;
    this.rateCard = rateCard;
    this.uninstallCard = uninstallCard;
    this.lockAssistCheck = lockAssistCheck;
    this.lockNotificationCheck = lockNotificationCheck;
    this.lockOverlayCheck = lockOverlayCheck;
    this.showClockCheck = showClockCheck;
    this.showLockLauncherCheck = showLockLauncherCheck;
    this.showOffLauncherCheck = showOffLauncherCheck;
    this.disableHomeGestureButton = disableHomeGestureButton;
    this.enableHomeGestureButton = enableHomeGestureButton;
    this.enabledLabel = enabledLabel;
    this.notEnabledLabel = notEnabledLabel;
    this.notificationSwitch = notificationSwitch;
    this.overlaySwitch = overlaySwitch;
  }

  @NonNull
  public static ContentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the last assigned value survives the break and
    // identifies which view was missing.
    int id;
    missingId: {
      // The order of these checks decides which id is reported when several views are missing:
      // with both card_rate and switch_overlay absent, the break happens at card_rate, and only
      // that name appears in the message.
      id = R.id.btn_deactivate_device_admin;
      // Each lookup trusts the layout to declare the view with a compatible type; a mismatch raises
      // ClassCastException rather than the missing-view error.
      Button deactivateDeviceAdminButton = rootView.findViewById(id);
      if (deactivateDeviceAdminButton == null) {
        break missingId;
      }

      id = R.id.btn_disable_home_gesture;
      Button disableHomeGestureButton = rootView.findViewById(id);
      if (disableHomeGestureButton == null) {
        break missingId;
      }

      id = R.id.btn_enable_home_gesture;
      Button enableHomeGestureButton = rootView.findViewById(id);
      if (enableHomeGestureButton == null) {
        break missingId;
      }

      id = R.id.btn_notification_settings;
      Button notificationSettingsButton = rootView.findViewById(id);
      if (notificationSettingsButton == null) {
        break missingId;
      }

      // findViewById searches the whole subtree under rootView, not only its direct children, so
      // views nested inside other containers are still found.
      id = R.id.card_accessibility;
      CardView accessibilityCard = rootView.findViewById(id);
      if (accessibilityCard == null) {
        break missingId;
      }

      id = R.id.card_clock;
      CardView clockCard = rootView.findViewById(id);
      if (clockCard == null) {
        break missingId;
      }

      id = R.id.card_enable;
      CardView enableCard = rootView.findViewById(id);
      if (enableCard == null) {
        break missingId;
      }

      id = R.id.card_permission;
      CardView permissionCard = rootView.findViewById(id);
      if (permissionCard == null) {
        break missingId;
      }

      id = R.id.card_permission_draw;
      CardView drawPermissionCard = rootView.findViewById(id);
      if (drawPermissionCard == null) {
        break missingId;
      }

      id = R.id.card_rate;
      CardView rateCard = rootView.findViewById(id);
      if (rateCard == null) {
        break missingId;
      }

      id = R.id.card_uninstall;
      CardView uninstallCard = rootView.findViewById(id);
      if (uninstallCard == null) {
        break missingId;
      }

      id = R.id.check_lock_assist;
      CheckBox lockAssistCheck = rootView.findViewById(id);
      if (lockAssistCheck == null) {
        break missingId;
      }

      id = R.id.check_lock_notification;
      CheckBox lockNotificationCheck = rootView.findViewById(id);
      if (lockNotificationCheck == null) {
        break missingId;
      }

      id = R.id.check_lock_overlay;
      CheckBox lockOverlayCheck = rootView.findViewById(id);
      if (lockOverlayCheck == null) {
        break missingId;
      }

      id = R.id.check_show_clock;
      CheckBox showClockCheck = rootView.findViewById(id);
      if (showClockCheck == null) {
        break missingId;
      }

      id = R.id.check_show_lock_launcher;
      CheckBox showLockLauncherCheck = rootView.findViewById(id);
      if (showLockLauncherCheck == null) {
        break missingId;
      }

      id = R.id.check_show_off_launcher;
      CheckBox showOffLauncherCheck = rootView.findViewById(id);
      if (showOffLauncherCheck == null) {
        break missingId;
      }

      id = R.id.label_enabled;
      TextView enabledLabel = rootView.findViewById(id);
      if (enabledLabel == null) {
        break missingId;
      }

      id = R.id.label_not_enabled;
      TextView notEnabledLabel = rootView.findViewById(id);
      if (notEnabledLabel == null) {
        break missingId;
      }

      id = R.id.label_notification_settings;
      TextView notificationSettingsLabel = rootView.findViewById(id);
      if (notificationSettingsLabel == null) {
        break missingId;
      }

      id = R.id.switch_notification;
      SwitchCompat notificationSwitch = rootView.findViewById(id);
      if (notificationSwitch == null) {
        break missingId;
      }

      id = R.id.switch_overlay;
      SwitchCompat overlaySwitch = rootView.findViewById(id);
      if (overlaySwitch == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null; the root itself must be a
      // NestedScrollView, or this cast throws ClassCastException, which is separate from the
      // missing-id path below.
      return new ContentBinding((NestedScrollView) rootView, deactivateDeviceAdminButton,
          disableHomeGestureButton, enableHomeGestureButton, notificationSettingsButton,
          accessibilityCard, clockCard, enableCard, permissionCard, drawPermissionCard, rateCard,
          uninstallCard, lockAssistCheck, lockNotificationCheck, lockOverlayCheck, showClockCheck,
          showLockLauncherCheck, showOffLauncherCheck, enabledLabel, notEnabledLabel,
          notificationSettingsLabel, notificationSwitch, overlaySwitch);
    }
    // getResourceName turns the numeric id into a readable name of the form package:type/entry, so
    // a missing card_rate produces a message ending in the app package followed by
    // ":id/card_rate". It throws Resources.NotFoundException instead if the id is unknown to these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
