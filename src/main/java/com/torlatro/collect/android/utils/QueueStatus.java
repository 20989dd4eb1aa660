/*
 * Maps each queue connection state to a status text, an icon, a color and an error flag. Each
 * constant overrides the four abstract methods. Every icon method hands its own four drawables to
 * the shared chooseIcon helper, always in the same order, so only the drawable set differs between
 * states. No state is kept between calls.
 */
package com.torlatro.collect.android.utils;

import android.content.Context;
import android.graphics.Color;

import com.torlatro.collect.android.R;

public enum QueueStatus {

  CONNECTED {
    @Override
    public String getStatusString(Context context) {
      return context.getString(R.string.status_dialog_connected);
    }

    @Override
    public int getIcon(AutoSendReceiveSetting autoSend, AutoSendReceiveSetting autoReceive) {
      // Arguments follow the order chooseIcon expects: auto/auto, manual/manual, manual send with
      // auto receive, then auto send with manual receive.
      return chooseIcon(autoSend, autoReceive,
        R.drawable.sr_auto_auto_green,
        R.drawable.sr_manual_manual_green,
        R.drawable.sr_manual_auto_green,
        R.drawable.sr_auto_manual_green);
    }

    @Override
    public int getColor() {
      return Color.parseColor("#79C89A");
    }

    @Override
    public boolean containsErrors() {
      return false;
    }
  },

  CONNECTED_WITH_ERRORS {
    @Override
    public String getStatusString(Context context) {
      return context.getString(R.string.status_dialog_connected_with_errors);
    }

    @Override
    public int getIcon(AutoSendReceiveSetting autoSend, AutoSendReceiveSetting autoReceive) {
      return chooseIcon(autoSend, autoReceive,
        R.drawable.sr_auto_auto_yellow,
        R.drawable.sr_manual_manual_yellow,
        R.drawable.sr_manual_auto_yellow,
        R.drawable.sr_auto_manual_yellow);
    }

    @Override
    public int getColor() {
      return Color.parseColor("#FFC32B");
    }

    // This is the only constant whose containsErrors returns true.
    @Override
    public boolean containsErrors() {
      return true;
    }
  },

  DISCONNECTED {
    @Override
    public String getStatusString(Context context) {
      return context.getString(R.string.status_dialog_not_connected);
    }

    @Override
    public int getIcon(AutoSendReceiveSetting autoSend, AutoSendReceiveSetting autoReceive) {
      return chooseIcon(autoSend, autoReceive,
        R.drawable.sr_auto_auto_red,
        R.drawable.sr_manual_manual_red,
        R.drawable.sr_manual_auto_red,
        R.drawable.sr_auto_manual_red);
    }

    @Override
    public int getColor() {
      return Color.parseColor("#FF5959");
    }

    @Override
    public boolean containsErrors() {
      return false;
    }
  },

  UNKNOWN {
    @Override
    public String getStatusString(Context context) {
      // Returns a fixed literal without reading the context, while the other constants look up a
      // string resource.
      return "Unknown";
    }

    @Override
    public int getIcon(AutoSendReceiveSetting autoSend, AutoSendReceiveSetting autoReceive) {
      return chooseIcon(autoSend, autoReceive,
        R.drawable.sr_auto_auto_grey,
        R.drawable.sr_manual_manual_grey,
        R.drawable.sr_manual_auto_grey,
        R.drawable.sr_auto_manual_grey);
    }

    @Override
    public int getColor() {
      return Color.parseColor("#D6D6D6");
    }

    @Override
    public boolean containsErrors() {
      return false;
    }
  };

  public abstract String getStatusString(Context context);

  /**
   * For each direction, any setting other than NONE counts as automatic when choosing the icon.
   */
  public abstract int getIcon(AutoSendReceiveSetting autoSend, AutoSendReceiveSetting autoReceive);

  public abstract int getColor();

  public abstract boolean containsErrors();

  /**
   * Picks one of four drawables from two booleans. Once the both-on and both-off cases are ruled
   * out, autoReceive alone tells the mixed cases apart. Auto send with NONE receive reaches the
   * third branch and returns auto_manual, while NONE send with auto receive falls through to
   * manual_auto.
   */
  private static int chooseIcon(AutoSendReceiveSetting autoSend,
                                AutoSendReceiveSetting autoReceive,
                                int auto_auto, int manual_manual,
                                int manual_auto, int auto_manual) {
    boolean isAutoSend = autoSend != AutoSendReceiveSetting.NONE;
    boolean isAutoReceive = autoReceive != AutoSendReceiveSetting.NONE;

    if (isAutoSend && isAutoReceive) {
      return auto_auto;
    } else if (!isAutoSend && !isAutoReceive) {
      return manual_manual;
    } else if (!isAutoReceive) {
      return auto_manual;
    } else {
      return manual_auto;
    }
  }
}
