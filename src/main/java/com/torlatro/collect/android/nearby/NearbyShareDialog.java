package com.torlatro.collect.android.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatro.collect.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog of an offline case transfer: this device's name, the state of the connection with
 * its icon, the list of devices found (a tap selects one), a button whose tag says what it does (0 accept, 1
 * reconnect, 2 retry) beside a decline button, and a summary of the transfer. Closing it tells
 * the listener.
 */
public class NearbyShareDialog {

    private AlertDialog dialog;
    private View view;
    private NearbyDialogListener listener;
    private int reconnectionButtonTag;
    private List<NearbyConnectionService.Endpoint> devices = new ArrayList<>();

    /**
     * A dialog of its own for each screen that creates one (a receiving and a sending screen may
     * stand in one process).
     */
    public static NearbyShareDialog getInstance() {
        return new NearbyShareDialog();
    }

    public NearbyShareDialog createDialog(Activity activity) {
        view = View.inflate(activity, R.layout.nearby_share_dialog, null);
        view.findViewById(R.id.nearby_reconnection_button).setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (reconnectionButtonTag == 0) {
                listener.onConnectClicked();
            } else if (reconnectionButtonTag == 1) {
                listener.onReconnectClicked();
            } else {
                listener.onRetryClicked();
            }
        });
        view.findViewById(R.id.nearby_decline_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeclineClicked();
            }
        });
        ((ListView) view.findViewById(R.id.nearby_device_list)).setOnItemClickListener((parent, item, position, id) -> {
            if (listener != null) {
                listener.onEndpointSelected(devices.get(position));
            }
        });
        if (activity instanceof NearbyDialogListener) {
            listener = (NearbyDialogListener) activity;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.nearby_share_title)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.close, (d, which) -> {
                    if (listener != null) {
                        listener.onDismissClicked(true);
                    }
                })
                .create();
        return this;
    }

    public void setNearbyDialogListener(NearbyDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public NearbyShareDialog setDeviceNameText(String text) {
        ((TextView) view.findViewById(R.id.nearby_device_name)).setText(text);
        return this;
    }

    public NearbyShareDialog setDeviceConnectionIcon(Drawable icon) {
        ((ImageView) view.findViewById(R.id.nearby_connection_icon)).setImageDrawable(icon);
        return this;
    }

    public NearbyShareDialog setDeviceStatusText(String text) {
        ((TextView) view.findViewById(R.id.nearby_device_status)).setText(text);
        return this;
    }

    public NearbyShareDialog setDeviceStatusColor(int color) {
        ((TextView) view.findViewById(R.id.nearby_device_status)).setTextColor(color);
        return this;
    }

    public void setDeviceListVisibility(int visibility) {
        view.findViewById(R.id.nearby_device_list).setVisibility(visibility);
    }

    public void setReconnectionContainerVisibility(int visibility) {
        view.findViewById(R.id.nearby_reconnection_container).setVisibility(visibility);
    }

    public void setDeclineButtonVisibility(int visibility) {
        view.findViewById(R.id.nearby_decline_button).setVisibility(visibility);
    }

    public void setReconnectionButtonTag(Context context, int tag) {
        reconnectionButtonTag = tag;
        ((Button) view.findViewById(R.id.nearby_reconnection_button)).setText(
                context.getString(tag == 0 ? R.string.nearby_accept : tag == 1 ? R.string.nearby_reconnect : R.string.nearby_retry));
    }

    public void refreshDeviceList(Activity activity, List<NearbyConnectionService.Endpoint> endpoints) {
        devices = endpoints;
        List<String> names = new ArrayList<>();
        for (NearbyConnectionService.Endpoint endpoint : endpoints) {
            names.add(endpoint.getName());
        }
        ((ListView) view.findViewById(R.id.nearby_device_list)).setAdapter(
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }

    public void resetDeviceList() {
        devices = new ArrayList<>();
        ((ListView) view.findViewById(R.id.nearby_device_list)).setAdapter(null);
    }

    public void setReconnectionButtonColor(ColorStateList colors) {
        view.findViewById(R.id.nearby_reconnection_button).setBackgroundTintList(colors);
    }

    public void setReconnectionButtonColor(int color) {
        view.findViewById(R.id.nearby_reconnection_button).setBackgroundColor(color);
    }

    public void setConnectionSummaryVisibility(int visibility) {
        view.findViewById(R.id.nearby_connection_summary).setVisibility(visibility);
    }

    public void setConnectionSummaryText(String text) {
        ((TextView) view.findViewById(R.id.nearby_connection_summary)).setText(text);
    }

    public void setConnectionSummaryColor(int color) {
        ((TextView) view.findViewById(R.id.nearby_connection_summary)).setTextColor(color);
    }

    public interface NearbyDialogListener {
        void onDismissClicked(boolean close);

        void onDeclineClicked();

        void onConnectClicked();

        void onReconnectClicked();

        void onRetryClicked();

        void onEndpointSelected(NearbyConnectionService.Endpoint endpoint);
    }
}
