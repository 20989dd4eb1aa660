package com.torlatro.collect.android.phone.dialpad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.phone.call.Call;
import com.torlatro.collect.android.phone.call.CallList;
import com.torlatro.collect.android.phone.call.TelecomAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * A dial pad (the dialpad_view layout): its keys type into the number field and its OK button
 * hands the number to the callback. In in-call mode a key also sends its tone into the first call.
 */
public class DialpadManager {

    public interface Callback {
        void onDial(String phoneNumberOrLabel, String phoneNumber);
    }

    public interface OverflowMenuPreparer {
        void onPrepare(PopupMenu menu);
    }

    private final EditText number;
    private final View overflowButton;
    private final View backButton;
    private final boolean inCallMode;
    private Callback callback;
    private boolean hasOverflowAction;

    public DialpadManager(View root, View okButton) {
        this(root, okButton, false);
    }

    public DialpadManager(View root, View okButton, boolean inCallMode) {
        this.inCallMode = inCallMode;
        this.number = root.findViewById(R.id.dialpad_number);
        this.overflowButton = root.findViewById(R.id.dialpad_overflow);
        this.backButton = root.findViewById(R.id.dialpad_back);
        bindKeys(root.findViewById(R.id.dialpad_keys));
        root.findViewById(R.id.dialpad_delete).setOnClickListener(v -> {
            int length = number.getText().length();
            if (length > 0) {
                number.getText().delete(length - 1, length);
            }
        });
        if (okButton != null) {
            okButton.setOnClickListener(v -> {
                String phoneNumber = number.getText().toString().trim();
                if (callback != null && StringUtils.isNotBlank(phoneNumber)) {
                    callback.onDial(phoneNumber, phoneNumber);
                }
            });
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void clear() {
        number.setText("");
    }

    /**
     * Puts the number into the pad, ready to be called.
     */
    public void dialPhoneNumber(String phoneNumber) {
        number.setText(phoneNumber);
    }

    /**
     * The overflow button opens the menu, which the preparer adjusts each time before it shows.
     */
    public void setOverflowAction(Context context, int menuResource, OverflowMenuPreparer preparer,
                                  PopupMenu.OnMenuItemClickListener listener) {
        hasOverflowAction = true;
        overflowButton.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(context, overflowButton);
            menu.inflate(menuResource);
            preparer.onPrepare(menu);
            menu.setOnMenuItemClickListener(listener);
            menu.show();
        });
        overflowButton.setVisibility(View.VISIBLE);
    }

    public void showOverflowMenuButton(boolean show) {
        overflowButton.setVisibility(show && hasOverflowAction ? View.VISIBLE : View.GONE);
    }

    public void setBackAction(Context context, View.OnClickListener backAction) {
        backButton.setOnClickListener(backAction);
        backButton.setVisibility(View.VISIBLE);
    }

    private void bindKeys(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bindKeys(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof Button) {
            view.setOnClickListener(v -> onKey(((Button) v).getText().charAt(0)));
        }
    }

    private void onKey(char key) {
        number.append(String.valueOf(key));
        Call call = inCallMode ? CallList.getInstance().getFirstCall() : null;
        if (call != null) {
            TelecomAdapter.getInstance().playDtmfTone(call.getId(), key);
        }
    }
}
