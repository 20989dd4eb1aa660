package com.torlatro.collect.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.widgets.ViewDrawable;
import com.torlatro.collect.android.widgets.WorkspaceIcon;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * Static Utility methods for UI interactions
 *
 */

public final class UIUtils {
    /**
     * Last toast shown below API 30. It is only checked for null, to decide whether an earlier
     * toast must be cancelled first. Access is guarded by the class lock of showCustomToast.
     */
    private static Toast lastToast;

    /**
     * A custom Snackbar. Using a custom Snackbar to display longer messages.
     * Default colors and font sizes for Snackbar message are changed.
     *
     * @param context The context from which the Snackbar is being displayed
     * @param message The Snackbar message to be shown
     * @param toastDuration Value of Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showCustomSnackbar(Context context, String message, int toastDuration) {
        // Any duration other than Toast.LENGTH_LONG, including unexpected values, maps to the
        // short Snackbar duration.
        int snackbarDuration = (Toast.LENGTH_LONG == toastDuration)
                ? Snackbar.LENGTH_LONG
                : Snackbar.LENGTH_SHORT;
        // The context must be an Activity, or this cast throws ClassCastException. The Snackbar
        // attaches to the activity's content view.
        Snackbar snackbar = Snackbar.make(
                ((Activity) context).findViewById(android.R.id.content),
                message,
                snackbarDuration
        );
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.scto_grey));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        // Size is in dp, so it scales with screen density but not with the user's font scale
        // setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        textView.setMaxLines(5);
        snackbar.show();
    }

    /**
     * A utility to help manage showing multiple toasts without keeping them around longer than needed.
     *
     * @param context The context from which the toast is being displayed
     * @param message The toast message to be shown
     * @param toastDuration Value of Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static synchronized void showCustomToast (Context context, String message, int toastDuration) {
        // Synchronized so that cancelling the old toast, showing the new one and updating
        // lastToast happen as one step across threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above a Snackbar is shown instead of a toast.
            showCustomSnackbar(context, message, toastDuration);
        } else {
            Toast newToast = Toast.makeText(context, message, toastDuration);
            // Toast.getView is only relied on below API 30. From API 30 text toasts may return no
            // view, which is why that branch uses a Snackbar.
            TextView tv = newToast.getView().findViewById(android.R.id.message);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
            newToast.setGravity(Gravity.CENTER, 0, 0);
            // Cancelling first keeps only the newest message on screen instead of letting toasts
            // queue up.
            if (lastToast != null) {
                ToastUtil.cancelToast();
            }
            ToastUtil.showToast(context, newToast);
            lastToast = newToast;
        }
    }

    /**
     * A utility for converting Android's UI Color values (24 bit number) to an HTML color string.
     * @param UIColor - A number representing a UI resource's color
     * @return (String) A Hex string (with # prefix) representing the UIColor
     */

    public static String convertUIColorToHexString(int UIColor) {
        //In actual color the alpha ("opacity") is the top 8 bits :
        //it is removed by using the bitwise and operator
        return String.format("#%06X", (0xFFFFFF & UIColor));
    }

    /**
     * Converts density independent pixels to device specific pixels
     */
    public static int dipToPx(Context context, int dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest for non-negative values. Example: 15 dp at
        // density 1.5 gives 22.5 + 0.5 = 23 px.
        return (int) ((dipValue * scale) + 0.5f);
    }

    public static int pxToDip(Context context, int pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Example: 45 px at density 1.5 gives 30 dp.
        return Math.round(pxValue / scale);
    }

    /**
     * Converts Density independent pixels to CSS pixels
     */
    public static int dipToCSSPx(int dipVal) {
        final int cssPxToDpi = 96;
        final int deviceDpi = 160;
        // CSS uses 96 px per inch and the dp baseline is 160 per inch, so 1 dp is 0.6 CSS px.
        // Example: 100 dp gives 9600 / 160 = 60.
        return Math.round((dipVal * cssPxToDpi) / (float) deviceDpi);
    }

    /**
     * Initializes the given {@link Toolbar}: sets the workspace navigation icon and sets the
     * status bar color.
     */
    public static void initializeToolbar(Activity activity, Toolbar toolbar) {
        // A null override makes updateToolbarIcon build the workspace letter icon.
        initializeToolbar(activity, toolbar, null);
    }

    /**
     * Identical to {@link UIUtils#initializeToolbar(Activity, Toolbar)} but can take an override
     * icon.
     */
    public static void initializeToolbar(Activity activity, Toolbar toolbar, IconOverride iconOverride) {
        updateToolbarIcon(toolbar, iconOverride);

        // The status bar is always set to scto_blue, whatever icon is used.
        updateStatusBarColor(activity, R.color.scto_blue);
    }

    public static void updateStatusBarColor(Activity activity, int colorId) {
        // setStatusBarColor exists only from API 21, so older versions keep their status bar. The
        // translucent flag must be cleared and the system-bar-background flag set, or the color is
        // not drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
        }
    }

    /**
     * Updates the workspace icon on the given toolbar.
     */
    public static void updateToolbarIcon(Toolbar toolbar) {
        updateToolbarIcon(toolbar, null);
    }

    /**
     * Identical to {@link UIUtils#updateToolbarIcon(Toolbar)} but can take an override icon.
     */
    public static void updateToolbarIcon(Toolbar toolbar, IconOverride iconOverride) {
        Context context = Collect.getInstance();

        Drawable iconDrawable;

        if (iconOverride != null) {
            iconDrawable = iconOverride.getDrawable(context);
        } else {
            String workspaceTitle = Collect.getCurrentWorkspace().getName();

            if (StringUtils.isBlank(workspaceTitle)) {
                // A blank title has no first character to show on the icon.
                workspaceTitle = " ";
            }

            WorkspaceIcon workspaceIcon = new WorkspaceIcon(context);
            // toUpperCase uses the default locale. A blank title becomes a space, so the icon
            // shows no letter.
            workspaceIcon.setText(workspaceTitle.substring(0, 1).toUpperCase());
            workspaceIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.workspace_icon_inactive));

            // A 28 dp text size inside a 32 dp square.
            workspaceIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, dipToPx(context, 28));
            workspaceIcon.setLayoutParams(
                    new ViewGroup.LayoutParams(dipToPx(context, 32), dipToPx(context, 32)));

            // Wrapping the view lets it be rasterized like any other drawable.
            iconDrawable = new ViewDrawable(workspaceIcon);
        }

        // Both override and generated icons are drawn into a 32 dp square bitmap, so an override
        // is stretched to that size whatever its intrinsic size.
        int size = dipToPx(context, 32);
        toolbar.setNavigationIcon(getScaledDrawable(iconDrawable, size, size, context));
    }

    public static void showUpdateVersionDialog(String message, Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(Collect.getInstance().getString(R.string.update_required));
        alertDialog.setMessage(StringUtils.isNotBlank(message) ? message : context.getString(R.string.old_app_version_error));
        // Not cancelable: back or outside taps do not close it, so the user must pick a button.
        alertDialog.setCancelable(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        //User clicks update button - opens the store listing, or the docs page if no store is available
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.update), (dialog, id) -> {
            final String appName = context.getPackageName();
            try {
                // If no store app handles the market scheme, a documentation page is opened in a
                // browser instead. If that also has no handler, the exception propagates out of
                // the click.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://docs.example/collect/ ")));
            }
        });

        //User clicks cancel button. No update.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        alertDialog.show();
    }

    public static void showOfflineCaseTransferExpiredDialog(Context context) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(Collect.getInstance().getString(R.string.notice));
        alertDialog.setMessage(context.getString(R.string.offline_case_transfers_expired));
        alertDialog.setCancelable(true);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, id) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Displays an error dialog. The negative button opens the Google Play services app settings
     * (status code 3) or its store listing; if no store is available, the dialog is shown again
     * asking users to install Google Play first.
     */
    public static void showNearbyShareErrorDialog(final Context context, int statusCode, String errorMessage, String negativeButtonLabel) {
        // AtomicBoolean is a mutable holder the lambdas can capture. The click listener sets it
        // false when no store app is found. The dismiss listener reads it afterwards, because a
        // button click dismisses the dialog first.
        final AtomicBoolean isGoogleMarketAvailable = new AtomicBoolean(true);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                // Status code 3 opens the settings screen for the Google Play services package.
                // Other codes try its store listing.
                if (statusCode == 3) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", "com.google.android.gms", null));
                    context.startActivity(intent);
                } else {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (ActivityNotFoundException anfe) {
                        isGoogleMarketAvailable.set(false);
                    }
                }
            }
        };
        // When the store lookup failed, the same dialog is reshown with a new message and no
        // negative button. The flag is then reset so the next dismissal closes it for good.
        alertDialog.setOnDismissListener(dialog -> {
            if (!isGoogleMarketAvailable.get() && alertDialog != null) {
                alertDialog.setMessage("Please install Google Play first!");
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                alertDialog.show();
                isGoogleMarketAvailable.set(true);
            }
        });
        alertDialog.setMessage(errorMessage);
        alertDialog.setCancelable(true);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), clickListener);
        // With a null label only OK is shown, so the store or settings path cannot run.
        if (negativeButtonLabel != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonLabel, clickListener);
        }
        alertDialog.show();
    }

    private static Drawable getScaledDrawable(Drawable icon, int width, int height, Context context) {
        // ARGB_8888 keeps transparency around the icon. Bounds match the canvas so the drawable
        // fills the whole bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
