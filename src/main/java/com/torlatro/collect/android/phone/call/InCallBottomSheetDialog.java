/*
 * Drives the in-call bottom sheet: one dialog that switches between a no-calls dialer, a main
 * call-control panel and several sub-panels (add-call dialpad, conference manager, audio-source
 * list, in-call keypad), all built once in the constructor. Outside code pushes call state in
 * through updateView, updateHoldState, updateMuteState, updateAudioMode, updateCallTime and
 * updateCallEnded, and these only repaint views. User touches go the other way, through listeners
 * that call TelecomAdapter and, for hold, swap and split, add an entry to the open form's call
 * log. Which panel is showing lives only in view visibility, so listeners and update methods read
 * noCallsLayout and the sub-panel visibilities to decide what to restore. Most touch listeners act
 * on ACTION_UP after a 300 ms delay and return false, so the touched view still receives the
 * event.
 */
package com.torlatro.collect.android.phone.call;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.phone.CollectAsPhoneAppSetting;
import com.torlatro.collect.android.phone.dialpad.DialpadManager;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.util.PhoneCallUtils;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * Every field below is assigned once, in the constructor, and is null until its findViewById runs,
 * so the register methods must follow all lookups.
 */
public class InCallBottomSheetDialog extends BottomSheetDialog {

    /**
     * Owns the status bar at the top of the sheet; call, hold, mute and timer updates are
     * forwarded to it so it mirrors this panel.
     */
    private InCallStatusManager inCallStatusManager;
    /**
     * Dialpad of the no-calls layout; its OK button places a new call and its overflow menu offers
     * redial and reverting the default phone app.
     */
    private DialpadManager dialpadManager;

    /**
     * Its visibility doubles as the "a call is shown" flag: back handlers restore the main panel
     * only when it is GONE, which updateView sets when there is a primary call.
     */
    private View noCallsLayout;
    private View inCallRedialLayout;
    private TextView redialPhoneNumberOrLabel;
    private View inCallLayout;
    private View inCallMainLayout;
    private View inCallAddCallDialPadLayout;
    private View inCallManageConferenceLayout;
    private View inCallAudioSourcesLayout;
    private View inCallShowDialPadLayout;
    private View inCallMultipleCallsLayout;
    private TextView primaryCallLabel;
    private TextView secondaryCallLabel;
    private LinearLayout addCall;
    private LinearLayout addCallBack;
    /**
     * Separate dialpad inside the add-call panel, used to place another call while one is already
     * shown.
     */
    private DialpadManager addCallDialpadManager;
    private LinearLayout mergeCalls;
    private LinearLayout manageConferenceCall;
    private LinearLayout manageConferenceCallBack;
    private TextView conferenceLine1Label;
    private ImageButton conferenceLine1EndBtn;
    private ImageButton conferenceLine1SplitBtn;
    private TextView conferenceLine2Label;
    private ImageButton conferenceLine2EndBtn;
    private ImageButton conferenceLine2SplitBtn;
    private LinearLayout swapCalls;
    private View speakerToggleContainer;
    private ImageView speakerBtnIcon;
    private TextView speakerBtnText;
    private SwitchMaterial speakerToggle;
    private LinearLayout audioDeviceSelector;
    private LinearLayout audioDeviceBack;
    private TextView audioDeviceNameTxt;
    private ImageView audioDeviceNameIcon;
    private LinearLayout audioSourcePhoneAudio;
    private LinearLayout audioSourceSpeakerPhone;
    private LinearLayout audioSourceBluetooth;
    private LinearLayout audioSourceWiredHeadset;
    private ImageView muteBtnIcon;
    private TextView muteBtnText;
    private SwitchMaterial muteToggle;
    private ImageView holdBtnIcon;
    private TextView holdBtnText;
    private SwitchMaterial holdToggle;
    private LinearLayout showDialPadSelector;
    /**
     * Keypad shown during a call; it is built without an OK button, so only its back action is
     * wired here.
     */
    private DialpadManager inCallDialPadManager;
    private Button endCallBtn;


    /**
     * Builds the whole view tree up front and wires every listener; the Activity is passed on to
     * the dialpad menu setup and to the phone-app manager calls.
     */
    public InCallBottomSheetDialog(Activity context) {
        super(context);
        final View v = View.inflate(context, R.layout.incall_dialog, null);
        // The content view must be set first, because the next statement takes the bottom-sheet
        // container as this view's parent, which exists only after setContentView, and opens it
        // fully expanded.
        setContentView(v);
        ((BottomSheetBehavior) BottomSheetBehavior.from((View) v.getParent())).setState(BottomSheetBehavior.STATE_EXPANDED);

        final View inCallStatusLayout = v.findViewById(R.id.incall_status_bar);
        this.inCallStatusManager = new InCallStatusManager(context, inCallStatusLayout);
        inCallStatusManager.setExpanded(true);
        // Tapping the status bar only dismisses the dialog; nothing in this listener touches a
        // call.
        inCallStatusLayout.setOnClickListener(v1 -> dismiss());

        this.dialpadManager = new DialpadManager(v, v.findViewById(R.id.fab_ok));
        // A number confirmed on the main dialpad is placed at once and the pad is cleared so the
        // next use starts empty; phoneNumberOrLabel is not used.
        dialpadManager.setCallback((phoneNumberOrLabel, phoneNumber) -> {
            TelecomAdapter.getInstance().placeCall(phoneNumber, null, true, false);
            dialpadManager.clear();
        });
        // The prepare callback shows menu items by position: index 0 only when the last dialed
        // number is not blank, index 1 only when the collect-as-phone-app setting is anything but
        // ALWAYS. These indexes must match the item order in call_menu.
        dialpadManager.setOverflowAction(context, R.menu.call_menu, menu -> {
            boolean visibleAfterCallEnds = StringUtils.isNotBlank(TelecomAdapter.getInstance().getLastDialedPhoneNumber());
            menu.getMenu().getItem(0).setVisible(visibleAfterCallEnds);
            boolean visibleBeforeCallStarts = Collect.getDefaultPhoneAppManagerInstance().getCollectAsPhoneAppSetting(context) != CollectAsPhoneAppSetting.ALWAYS;
            menu.getMenu().getItem(1).setVisible(visibleBeforeCallStarts);
        }, menuItem -> {
            // Redial only refills the main dialpad through dialPhoneNumber; a blank last number
            // does nothing, yet the item still counts as handled.
            if (menuItem.getItemId() == R.id.call_menu_option_redial) {
                String redialPhoneNumber = TelecomAdapter.getInstance().getLastDialedPhoneNumber();
                if (StringUtils.isNotBlank(redialPhoneNumber)) {
                    dialPhoneNumber(redialPhoneNumber);
                }
                return true;

            } else if (menuItem.getItemId() == R.id.call_menu_option_revert_phone_app) {
                // Dismisses first, then switches the default phone app only if this app holds that
                // role at the moment, so the toggle never flips it the other way.
                dismiss();
                if (Collect.getDefaultPhoneAppManagerInstance().isCollectDefaultPhoneApp(context)) {
                    Collect.getDefaultPhoneAppManagerInstance().toggleDefaultPhoneAppOnDemand(context);
                }
                return true;
            }
            // Items other than the two above return false, leaving them unhandled here.
            return false;
        });

        this.noCallsLayout = v.findViewById(R.id.no_calls_layout);
        this.inCallRedialLayout = v.findViewById(R.id.incall_redial_layout);
        this.redialPhoneNumberOrLabel = v.findViewById(R.id.incall_redial_phone_number_or_label);
        this.inCallLayout = v.findViewById(R.id.in_call_layout);
        this.inCallMainLayout = v.findViewById(R.id.in_call_main_layout);
        this.inCallAddCallDialPadLayout = v.findViewById(R.id.incall_add_call_dialpad_layout);
        this.inCallManageConferenceLayout = v.findViewById(R.id.incall_manage_conference_panel);
        this.inCallAudioSourcesLayout = v.findViewById(R.id.incall_audio_sources_layout);
        this.inCallShowDialPadLayout = v.findViewById(R.id.incall_show_dialpad_layout);
        this.inCallMultipleCallsLayout = v.findViewById(R.id.incall_multiple_calls_panel);

        this.primaryCallLabel = v.findViewById(R.id.incall_primary_call_label);
        this.secondaryCallLabel = v.findViewById(R.id.incall_second_call_label);

        this.addCall = v.findViewById(R.id.incall_add_call);
        this.addCallBack = v.findViewById(R.id.incall_add_call_back);

        final FrameLayout addCallDialPadFrame = v.findViewById(R.id.incall_add_call_dialpad);
        // Each embedded dialpad gets its own inflated copy of dialpad_view, so the managers never
        // share views.
        final View dialpadLayout = LayoutInflater.from(context).inflate(R.layout.dialpad_view, null, false);
        addCallDialPadFrame.addView(dialpadLayout);
        addCallDialpadManager = new DialpadManager(dialpadLayout, v.findViewById(R.id.add_call_ok_btn));
        // After the extra call is placed, the main panel and End button come back only when
        // noCallsLayout is GONE, meaning a call was already shown; the add-call panel is closed
        // and its digits cleared either way.
        addCallDialpadManager.setCallback((phoneNumberOrLabel, phoneNumber) -> {
            TelecomAdapter.getInstance().placeCall(phoneNumber, null, true, false);
            if (noCallsLayout.getVisibility() == View.GONE) {
                inCallMainLayout.setVisibility(View.VISIBLE);
                endCallBtn.setVisibility(View.VISIBLE);
            }
            inCallAddCallDialPadLayout.setVisibility(View.GONE);
            addCallDialpadManager.clear();
        });

        this.mergeCalls = v.findViewById(R.id.incall_merge_calls);
        this.manageConferenceCall = v.findViewById(R.id.incall_conference_manage);
        this.manageConferenceCallBack = v.findViewById(R.id.incall_conference_back);
        this.conferenceLine1Label = v.findViewById(R.id.incall_conference_line_1_label);
        this.conferenceLine1EndBtn = v.findViewById(R.id.incall_conference_line_1_end_btn);
        this.conferenceLine1SplitBtn = v.findViewById(R.id.incall_conference_line_1_split_btn);
        this.conferenceLine2Label = v.findViewById(R.id.incall_conference_line_2_label);
        this.conferenceLine2EndBtn = v.findViewById(R.id.incall_conference_line_2_end_btn);
        this.conferenceLine2SplitBtn = v.findViewById(R.id.incall_conference_line_2_split_btn);

        this.swapCalls = v.findViewById(R.id.incall_swap_calls);
        this.speakerToggleContainer = v.findViewById(R.id.incall_speaker_toggle_container);
        this.speakerBtnIcon = v.findViewById(R.id.incall_panel_speaker_icon);
        this.speakerBtnText = v.findViewById(R.id.incall_panel_speaker_text);
        this.speakerToggle = v.findViewById(R.id.incall_speaker_toggle);
        this.audioDeviceSelector = v.findViewById(R.id.incall_audio_source_selector);
        this.audioDeviceBack = v.findViewById(R.id.incall_audio_sources_back);
        this.audioDeviceNameTxt = v.findViewById(R.id.incall_panel_audio_device_name);
        this.audioDeviceNameIcon = v.findViewById(R.id.incall_panel_audio_device_icon);
        this.audioSourcePhoneAudio = v.findViewById(R.id.incall_audio_sources_phone_audio);
        this.audioSourceSpeakerPhone = v.findViewById(R.id.incall_audio_sources_speakerphone);
        this.audioSourceBluetooth = v.findViewById(R.id.incall_audio_sources_bluetooth);
        this.audioSourceWiredHeadset = v.findViewById(R.id.incall_audio_sources_wired_headset);
        this.muteBtnIcon = v.findViewById(R.id.incall_panel_mute_icon);
        this.muteBtnText = v.findViewById(R.id.incall_panel_mute_text);
        this.muteToggle = v.findViewById(R.id.incall_mute_toggle);
        this.holdBtnIcon = v.findViewById(R.id.incall_panel_hold_icon);
        this.holdBtnText = v.findViewById(R.id.incall_panel_hold_text);
        this.holdToggle = v.findViewById(R.id.incall_hold_toggle);
        this.showDialPadSelector = v.findViewById(R.id.incall_show_dialpad_selector);

        final FrameLayout inCallDialPadFrame = v.findViewById(R.id.incall_show_dialpad);
        final View inCallDialPadLayout = LayoutInflater.from(context).inflate(R.layout.dialpad_view, null, false);
        inCallDialPadFrame.addView(inCallDialPadLayout);
        // No OK view is given here, so this pad has only the back action set below.
        inCallDialPadManager = new DialpadManager(inCallDialPadLayout, null, true);
        // Back returns to the main panel after 300 ms, but only while a call is shown; the keypad
        // panel is hidden either way.
        inCallDialPadManager.setBackAction(context, v1 -> new Handler().postDelayed(() -> {
            if (noCallsLayout.getVisibility() == View.GONE) {
                inCallMainLayout.setVisibility(View.VISIBLE);
            }
            inCallShowDialPadLayout.setVisibility(View.GONE);
        }, 300));
        this.endCallBtn = v.findViewById(R.id.incall_end_call_btn);

        // These attach listeners to the fields found above, so they must stay after every lookup;
        // moved earlier they would meet null fields.
        registerRedialAction();
        registerAddCallAction();
        registerConferenceAction();
        registerSwapAction();
        registerSpeakerPhoneAction();
        registerAudioSelectorAction();
        registerMuteAction();
        registerHoldAction();
        registerShowDialPadAction();
        registerEndCallAction();
    }

    /**
     * Repaints the sheet for the current call pair. A primary call in state 4 closes the dialog
     * and skips all other work. With no primary call the no-calls layout shows and every sub-panel
     * is reset; otherwise the secondary call is checked first, then whether the primary is a
     * conference. Sub-panels the user opened stay open unless a branch below closes them.
     */
    public void updateView(Call primaryCall, Call secondaryCall) {
        if (null != primaryCall && primaryCall.getState() == 4) {
            dismiss();
            return;
        }
        // The overflow button is shown when at least one menu item would be visible, using the
        // same two checks as the menu prepare callback in the constructor.
        boolean visibleAfterCallEnds = StringUtils.isNotBlank(TelecomAdapter.getInstance().getLastDialedPhoneNumber());
        boolean visibleBeforeCallStarts = Collect.getDefaultPhoneAppManagerInstance().getCollectAsPhoneAppSetting(getContext()) != CollectAsPhoneAppSetting.ALWAYS;
        dialpadManager.showOverflowMenuButton(visibleAfterCallEnds || visibleBeforeCallStarts);
        inCallStatusManager.updateView(primaryCall, secondaryCall);
        // No call: the main panel and hold row are restored so the next call starts from the
        // default view, and every sub-panel is hidden.
        if (null == primaryCall) {
            this.noCallsLayout.setVisibility(View.VISIBLE);
            this.inCallLayout.setVisibility(View.GONE);
            this.inCallMainLayout.setVisibility(View.VISIBLE);
            ((View) this.holdToggle.getParent()).setVisibility(View.VISIBLE);
            this.inCallAddCallDialPadLayout.setVisibility(View.GONE);
            this.inCallManageConferenceLayout.setVisibility(View.GONE);
            this.inCallAudioSourcesLayout.setVisibility(View.GONE);
            this.inCallShowDialPadLayout.setVisibility(View.GONE);
            // The redial row is filled only if CallList still holds an ended call.
            if (CallList.getInstance().getLastEndedCall() != null) {
                updateCallEnded(CallList.getInstance().getLastEndedCall());
            }
        } else {
            this.noCallsLayout.setVisibility(View.GONE);
            this.inCallLayout.setVisibility(View.VISIBLE);
            ((View) this.holdToggle.getParent()).setVisibility(View.VISIBLE);
            // While the add-call dialpad is open the End button stays hidden, as the add-call
            // touch listener left it.
            if (this.inCallAddCallDialPadLayout.getVisibility() == View.GONE) {
                endCallBtn.setVisibility(View.VISIBLE);
            }
            // A conference panel left open for a call that is no longer a conference brings the
            // main panel back; the panel itself is hidden further down by the secondary or plain
            // branch.
            if (this.inCallManageConferenceLayout.getVisibility() == View.VISIBLE && !primaryCall.isConferenceCall()) {
                this.inCallMainLayout.setVisibility(View.VISIBLE);
            }

            // Defaults for a single plain call, overridden below: no two-call panel, Add call
            // shown, Manage conference hidden.
            this.inCallMultipleCallsLayout.setVisibility(View.GONE);
            this.addCall.setVisibility(View.VISIBLE);
            this.manageConferenceCall.setVisibility(View.GONE);

            // Two calls: both labels go into the multi-call panel, and Add call, the conference
            // panel and the hold row are hidden.
            if (null != secondaryCall) {
                this.inCallMultipleCallsLayout.setVisibility(View.VISIBLE);
                this.addCall.setVisibility(View.GONE);
                this.primaryCallLabel.setText(primaryCall.getPhoneNumberOrLabel());
                this.secondaryCallLabel.setText(secondaryCall.getPhoneNumberOrLabel());
                this.inCallManageConferenceLayout.setVisibility(View.GONE);
                ((View) this.holdToggle.getParent()).setVisibility(View.GONE);

            } else if (primaryCall.isConferenceCall()) {
                // Do not allow adding further calls to a conference call.
                this.addCall.setVisibility(View.GONE);
                // Manage conference is offered and its two lines are refreshed from the child call
                // IDs.
                this.manageConferenceCall.setVisibility(View.VISIBLE);
                updateConferenceDetails(primaryCall);

            } else {
                inCallManageConferenceLayout.setVisibility(View.GONE);
            }
        }
    }

    public void updateConferenceDetails(Call conferenceCall) {
        Call childCall1 = null;
        Call childCall2 = null;
        if (conferenceCall.getChildCallIds() != null) {
            if (conferenceCall.getChildCallIds().size() > 0) {
                childCall1 = CallList.getInstance().getCallById(conferenceCall.getChildCallIds().get(0));
            }
            if (conferenceCall.getChildCallIds().size() > 1) {
                childCall2 = CallList.getInstance().getCallById(conferenceCall.getChildCallIds().get(1));
            }
        }
        this.conferenceLine1Label.setText("");
        this.conferenceLine1EndBtn.setTag(null);
        this.conferenceLine1SplitBtn.setTag(null);
        this.conferenceLine2Label.setText("");
        this.conferenceLine2EndBtn.setTag(null);
        this.conferenceLine2SplitBtn.setTag(null);
        if (null != childCall1) {
            this.conferenceLine1Label.setText(childCall1.getPhoneNumberOrLabel());
            this.conferenceLine1EndBtn.setTag(childCall1.getId());
            this.conferenceLine1SplitBtn.setTag(childCall1.getId());
        }
        if (null != childCall2) {
            this.conferenceLine2Label.setText(childCall2.getPhoneNumberOrLabel());
            this.conferenceLine2EndBtn.setTag(childCall2.getId());
            this.conferenceLine2SplitBtn.setTag(childCall2.getId());
        }
    }

    /**
     * Held paints icon and text red, otherwise grey; both conditions agree although written
     * opposite ways round. The switch is set to match and the state goes on to the status bar.
     */
    public void updateHoldState(boolean isHeld) {
        holdBtnIcon.setColorFilter(getContext().getColor(isHeld ? R.color.scto_red : R.color.scto_grey));
        holdBtnText.setTextColor(getContext().getColor(!isHeld ? R.color.scto_grey : R.color.scto_red));
        holdToggle.setChecked(isHeld);
        inCallStatusManager.updateHoldState(isHeld);
    }

    /**
     * Same pattern as updateHoldState: red when muted, grey otherwise, switch set to match, state
     * forwarded to the status bar.
     */
    public void updateMuteState(boolean isMuted) {
        muteBtnIcon.setColorFilter(getContext().getColor(isMuted ? R.color.scto_red : R.color.scto_grey));
        muteBtnText.setTextColor(getContext().getColor(!isMuted ? R.color.scto_grey : R.color.scto_red));
        muteToggle.setChecked(isMuted);
        inCallStatusManager.updateMuteState(isMuted);
    }

    /**
     * Rebuilds the audio route list from two CallAudioState route bit masks. A row is visible when
     * its bit is in supportedModes or is the current route; one row is marked selected, chosen in
     * order earpiece, speaker, Bluetooth, wired headset, and the rest are unmarked. When the
     * supported set is exactly earpiece plus speaker, a speaker switch replaces the device
     * selector.
     */
    public void updateAudioMode(int currentMode, int supportedModes) {
        Integer selectedSource = null;
        this.audioSourcePhoneAudio.setVisibility(View.GONE);
        this.audioSourceSpeakerPhone.setVisibility(View.GONE);
        this.audioSourceBluetooth.setVisibility(View.GONE);
        this.audioSourceWiredHeadset.setVisibility(View.GONE);

        if (isAudioModeSupported(CallAudioState.ROUTE_EARPIECE, supportedModes)) {
            this.audioSourcePhoneAudio.setVisibility(View.VISIBLE);
        }
        if (isAudioModeSupported(CallAudioState.ROUTE_SPEAKER, supportedModes)) {
            this.audioSourceSpeakerPhone.setVisibility(View.VISIBLE);
        }
        if (isAudioModeSupported(CallAudioState.ROUTE_BLUETOOTH, supportedModes)) {
            this.audioSourceBluetooth.setVisibility(View.VISIBLE);
        }
        if (isAudioModeSupported(CallAudioState.ROUTE_WIRED_HEADSET, supportedModes)) {
            this.audioSourceWiredHeadset.setVisibility(View.VISIBLE);
        }

        // The current route's row is forced visible even if supportedModes lacks it; if
        // currentMode has several bits the first match in this order wins, and if it has none of
        // them no row is selected.
        if (isAudioModeSupported(CallAudioState.ROUTE_EARPIECE, currentMode)) {
            this.audioSourcePhoneAudio.setVisibility(View.VISIBLE);
            selectAudioSource(audioSourcePhoneAudio, true);
            selectedSource = CallAudioState.ROUTE_EARPIECE;
        } else if (isAudioModeSupported(CallAudioState.ROUTE_SPEAKER, currentMode)) {
            this.audioSourceSpeakerPhone.setVisibility(View.VISIBLE);
            selectAudioSource(audioSourceSpeakerPhone, true);
            selectedSource = CallAudioState.ROUTE_SPEAKER;
        } else if (isAudioModeSupported(CallAudioState.ROUTE_BLUETOOTH, currentMode)) {
            this.audioSourceBluetooth.setVisibility(View.VISIBLE);
            selectAudioSource(audioSourceBluetooth, true);
            selectedSource = CallAudioState.ROUTE_BLUETOOTH;
        } else if (isAudioModeSupported(CallAudioState.ROUTE_WIRED_HEADSET, currentMode)) {
            this.audioSourceWiredHeadset.setVisibility(View.VISIBLE);
            selectAudioSource(audioSourceWiredHeadset, true);
            selectedSource = CallAudioState.ROUTE_WIRED_HEADSET;
        }

        // Every row except the chosen one is unmarked; with selectedSource null all four are.
        if (null == selectedSource || selectedSource != CallAudioState.ROUTE_EARPIECE) {
            selectAudioSource(audioSourcePhoneAudio, false);
        }
        if (null == selectedSource || selectedSource != CallAudioState.ROUTE_SPEAKER) {
            selectAudioSource(audioSourceSpeakerPhone, false);
        }
        if (null == selectedSource || selectedSource != CallAudioState.ROUTE_BLUETOOTH) {
            selectAudioSource(audioSourceBluetooth, false);
        }
        if (null == selectedSource || selectedSource != CallAudioState.ROUTE_WIRED_HEADSET) {
            selectAudioSource(audioSourceWiredHeadset, false);
        }

        // Example: supported = ROUTE_EARPIECE | ROUTE_SPEAKER with current = ROUTE_SPEAKER shows
        // the switch on and red. Adding ROUTE_BLUETOOTH to supported fails this equality, so the
        // selector shows instead, named and iconed from currentMode, such as the Bluetooth label
        // and icon.
        if (supportedModes == (CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER)) {
            this.speakerToggleContainer.setVisibility(View.VISIBLE);
            this.audioDeviceSelector.setVisibility(View.GONE);
            if ((currentMode & CallAudioState.ROUTE_SPEAKER) == CallAudioState.ROUTE_SPEAKER) {
                speakerBtnIcon.setColorFilter(getContext().getColor(R.color.scto_red));
                speakerBtnText.setTextColor(getContext().getColor(R.color.scto_red));
                speakerToggle.setChecked(true);
            }
            else {
                speakerBtnIcon.setColorFilter(getContext().getColor(R.color.scto_grey));
                speakerBtnText.setTextColor(getContext().getColor(R.color.scto_grey));
                speakerToggle.setChecked(false);
            }
        }
        else {
            this.speakerToggleContainer.setVisibility(View.GONE);
            this.audioDeviceSelector.setVisibility(View.VISIBLE);
            this.audioDeviceNameTxt.setText(getAudioDeviceName(currentMode));
            this.audioDeviceNameIcon.setImageDrawable(getAudioDeviceIcon(currentMode));
        }
    }

    /**
     * Forwards the timer tick to the status bar only; this panel itself shows no time.
     */
    public void updateCallTime() {
        this.inCallStatusManager.updateCallTime();
    }

    /**
     * Shows the redial row with the ended call's number or label; lastEndedCall must not be null.
     */
    public void updateCallEnded(Call lastEndedCall) {
        this.inCallRedialLayout.setVisibility(View.VISIBLE);
        this.redialPhoneNumberOrLabel.setText(lastEndedCall.getPhoneNumberOrLabel());
    }

    /**
     * Hands the number to the main dialpad; the redial menu item uses this.
     */
    public void dialPhoneNumber(String phoneNumber) {
        dialpadManager.dialPhoneNumber(phoneNumber);
    }

    /**
     * Maps the current route mask to a label with the same priority as updateAudioMode; a mask
     * with none of the four bits gets the unknown-audio string.
     */
    private String getAudioDeviceName(int currentAudioDevice) {
        if (isAudioModeSupported(CallAudioState.ROUTE_EARPIECE, currentAudioDevice)) {
            return getContext().getString(R.string.phone_app_phone_audio);

        } else if (isAudioModeSupported(CallAudioState.ROUTE_SPEAKER, currentAudioDevice)) {
            return getContext().getString(R.string.phone_app_speakerphone);

        } else if (isAudioModeSupported(CallAudioState.ROUTE_BLUETOOTH, currentAudioDevice)) {
            return getContext().getString(R.string.phone_app_bluetooth);

        } else if (isAudioModeSupported(CallAudioState.ROUTE_WIRED_HEADSET, currentAudioDevice)) {
            return getContext().getString(R.string.phone_app_wired_headset);

        } else {
            return getContext().getString(R.string.phone_app_unknown_audio);
        }
    }

    /**
     * Icon counterpart of getAudioDeviceName; the fallback reuses the earpiece icon.
     */
    private Drawable getAudioDeviceIcon(int currentAudioDevice) {
        if (isAudioModeSupported(CallAudioState.ROUTE_EARPIECE, currentAudioDevice)) {
            return getContext().getDrawable(R.drawable.ic_phone_in_talk_black_24dp);

        } else if (isAudioModeSupported(CallAudioState.ROUTE_SPEAKER, currentAudioDevice)) {
            return getContext().getDrawable(R.drawable.ic_volume_up_black_24dp);

        } else if (isAudioModeSupported(CallAudioState.ROUTE_BLUETOOTH, currentAudioDevice)) {
            return getContext().getDrawable(R.drawable.ic_bluetooth_audio_black_24dp);

        } else if (isAudioModeSupported(CallAudioState.ROUTE_WIRED_HEADSET, currentAudioDevice)) {
            return getContext().getDrawable(R.drawable.ic_headset_mic_black_24dp);

        } else {
            return getContext().getDrawable(R.drawable.ic_phone_in_talk_black_24dp);
        }
    }

    /**
     * On finger lift, calls back the call CallList last recorded as ended, after 300 ms, passing
     * both its number and its label. Returning false leaves the event unconsumed.
     */
    private void registerRedialAction() {
        this.inCallRedialLayout.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Call lastEndedCall = CallList.getInstance().getLastEndedCall();
                if (lastEndedCall != null) {
                    (new Handler()).postDelayed(() -> {
                        TelecomAdapter.getInstance().placeCall(lastEndedCall.getPhoneNumber(), lastEndedCall.getPhoneLabel(), false, false);
                    }, 300);
                }
            }
            return false;
        });
    }

    /**
     * Add call hides the main panel and End button and opens the add-call dialpad; its back button
     * reverses this, restoring the main panel and End button only while a call is shown.
     */
    private void registerAddCallAction() {
        this.addCall.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    inCallMainLayout.setVisibility(View.GONE);
                    endCallBtn.setVisibility(View.GONE);
                    inCallAddCallDialPadLayout.setVisibility(View.VISIBLE);
                }, 300);
            }
            return false;
        });
        this.addCallBack.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    if (noCallsLayout.getVisibility() == View.GONE) {
                        inCallMainLayout.setVisibility(View.VISIBLE);
                        endCallBtn.setVisibility(View.VISIBLE);
                    }
                    inCallAddCallDialPadLayout.setVisibility(View.GONE);
                }, 300);
            }
            return false;
        });
    }

    /**
     * Merge asks TelecomAdapter to merge the first call in CallList. Manage and back switch
     * between the main panel and the conference panel. End and Split on each conference line act
     * on the call ID that updateConferenceDetails stored in the button tag; a null tag means an
     * empty line and the click does nothing.
     */
    private void registerConferenceAction() {
        this.mergeCalls.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    Call primaryCall = CallList.getInstance().getFirstCall();
                    if (primaryCall != null) {
                        TelecomAdapter.getInstance().merge(primaryCall.getId());
                    }
                }, 300);
            }
            return false;
        });
        this.manageConferenceCall.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    inCallMainLayout.setVisibility(View.GONE);
                    inCallManageConferenceLayout.setVisibility(View.VISIBLE);
                }, 300);
            }
            return false;
        });
        this.manageConferenceCallBack.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    if (noCallsLayout.getVisibility() == View.GONE) {
                        inCallMainLayout.setVisibility(View.VISIBLE);
                    }
                    inCallManageConferenceLayout.setVisibility(View.GONE);
                }, 300);
            }
            return false;
        });
        // End disconnects the ID straight from the tag, without looking it up in CallList.
        View.OnClickListener endCallListener = view -> {
            if (view.getTag() != null) {
                String callId = view.getTag().toString();
                TelecomAdapter.getInstance().disconnectCall(callId);
            }
        };
        // Split re-resolves the tag through CallList so a call that is gone is skipped, then
        // separates it and, when a form is open, logs code 17 with that call's number.
        View.OnClickListener splitCallListener = (view) -> {
            if (view.getTag() != null) {
                Call splitCall = CallList.getInstance().getCallById(view.getTag().toString());
                if (null != splitCall) {
                    TelecomAdapter.getInstance().separateCall(splitCall.getId());
                    FormController formController = Collect.getInstance().getFormController();
                    if (formController != null) {
                        PhoneCallUtils.addLogEntry(formController, 17, splitCall.getPhoneNumber());
                    }
                }
            }
        };
        this.conferenceLine1EndBtn.setOnClickListener(endCallListener);
        this.conferenceLine2EndBtn.setOnClickListener(endCallListener);
        this.conferenceLine1SplitBtn.setOnClickListener(splitCallListener);
        this.conferenceLine2SplitBtn.setOnClickListener(splitCallListener);
    }

    /**
     * Swap acts only when the first call is in state 3 and the background call in state 8; it then
     * holds the first call and, when a form is open, logs code 15 with the background call's
     * number. Any other pair of states makes the tap do nothing.
     */
    private void registerSwapAction() {
        this.swapCalls.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    Call activeCall = CallList.getInstance().getFirstCall();
                    Call holdingCall = CallList.getInstance().getBackgroundCall();
                    if (activeCall != null && activeCall.getState() == 3 && holdingCall != null && holdingCall.getState() == 8) {
                        TelecomAdapter.getInstance().holdCall(activeCall.getId());
                        FormController formController = Collect.getInstance().getFormController();
                        if (formController != null) {
                            PhoneCallUtils.addLogEntry(formController, 15, holdingCall.getPhoneNumber());
                        }
                    }
                }, 300);
            }
            return false;
        });
    }

    /**
     * The touch is caught on the switch's parent row. After 300 ms the switch's checked state,
     * which updateAudioMode sets from the current route, selects the opposite route: checked goes
     * to earpiece, unchecked to speaker.
     */
    private void registerSpeakerPhoneAction() {
        ((View) this.speakerToggle.getParent()).setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    TelecomAdapter.getInstance().setAudioRoute(speakerToggle.isChecked() ? CallAudioState.ROUTE_EARPIECE : CallAudioState.ROUTE_SPEAKER);
                }, 300);
            }
            return false;
        });
    }

    /**
     * Selector and back switch between the main panel and the route list; back restores the main
     * panel only while a call is shown. Each route row asks TelecomAdapter for its route after 300
     * ms; row highlights are set only by updateAudioMode.
     */
    private void registerAudioSelectorAction() {
        this.audioDeviceSelector.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    inCallMainLayout.setVisibility(View.GONE);
                    inCallAudioSourcesLayout.setVisibility(View.VISIBLE);
                }, 300);
            }
            return false;
        });
        this.audioDeviceBack.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    if (noCallsLayout.getVisibility() == View.GONE) {
                        inCallMainLayout.setVisibility(View.VISIBLE);
                    }
                    inCallAudioSourcesLayout.setVisibility(View.GONE);
                }, 300);
            }
            return false;
        });

        this.audioSourcePhoneAudio.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    TelecomAdapter.getInstance().setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                }, 300);
            }
            return false;
        });
        this.audioSourceSpeakerPhone.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    TelecomAdapter.getInstance().setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                }, 300);
            }
            return false;
        });
        this.audioSourceBluetooth.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    TelecomAdapter.getInstance().setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
                }, 300);
            }
            return false;
        });
        this.audioSourceWiredHeadset.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    TelecomAdapter.getInstance().setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET);
                }, 300);
            }
            return false;
        });
    }

    /**
     * Like the speaker row, mute sends the opposite of the switch state, so a switch kept in step
     * by updateMuteState toggles muting.
     */
    private void registerMuteAction() {
        ((View) this.muteToggle.getParent()).setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    TelecomAdapter.getInstance().mute(!muteToggle.isChecked());
                }, 300);
            }
            return false;
        });
    }

    /**
     * Hold reads the switch after 300 ms: checked with the first call in state 8 unholds it and
     * logs code 14, unchecked with state 3 holds it and logs code 13, and any other mix does
     * nothing. Logging needs an open form and passes no number.
     */
    private void registerHoldAction() {
        ((View) this.holdToggle.getParent()).setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    Call activeCall = CallList.getInstance().getFirstCall();
                    if (activeCall != null) {
                        if (this.holdToggle.isChecked() && activeCall.getState() == 8) {
                            TelecomAdapter.getInstance().unholdCall(activeCall.getId());
                            FormController formController = Collect.getInstance().getFormController();
                            if (formController != null) {
                                PhoneCallUtils.addLogEntry(formController, 14, null);
                            }
                        } else if (!this.holdToggle.isChecked() && activeCall.getState() == 3) {
                            TelecomAdapter.getInstance().holdCall(activeCall.getId());
                            FormController formController = Collect.getInstance().getFormController();
                            if (formController != null) {
                                PhoneCallUtils.addLogEntry(formController, 13, null);
                            }
                        }
                    }
                }, 300);
            }
            return false;
        });
    }

    /**
     * Opens the in-call keypad with its digits cleared and hides the main panel; the keypad's back
     * action from the constructor closes it again.
     */
    private void registerShowDialPadAction() {
        this.showDialPadSelector.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                (new Handler()).postDelayed(() -> {
                    inCallMainLayout.setVisibility(View.GONE);
                    inCallDialPadManager.clear();
                    inCallShowDialPadLayout.setVisibility(View.VISIBLE);
                }, 300);
            }
            return false;
        });
    }

    /**
     * Unlike the other controls this is a click listener with no delay; it ends the first call in
     * CallList, or does nothing when there is none.
     */
    private void registerEndCallAction() {
        this.endCallBtn.setOnClickListener(view -> {
            final Call currentCall = CallList.getInstance().getFirstCall();
            if (currentCall != null) {
                TelecomAdapter.getInstance().disconnectCall(currentCall.getId());
            }
        });
    }

    /**
     * Paints one route row through its direct children: image tint and text colour turn blue when
     * selected and grey otherwise, and a radio button is checked to match. Only the AppCompat
     * widget classes are matched, so other children are left as they are, and nested children are
     * not visited.
     */
    private void selectAudioSource(LinearLayout audioSourceLayout, boolean select) {
        int selectedItemColor = getContext().getColor(select ? R.color.scto_blue : R.color.scto_grey);
        ImageView imageView;
        TextView textView;
        RadioButton radioButton;
        int childCount = audioSourceLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = audioSourceLayout.getChildAt(i);
            if (view instanceof AppCompatImageView) {
                imageView = (ImageView) view;
                imageView.setColorFilter(selectedItemColor);
            }
            else if (view instanceof AppCompatRadioButton) {
                radioButton = (RadioButton) view;
                radioButton.setChecked(select);
            }
            else if (view instanceof AppCompatTextView) {
                textView = (TextView) view;
                textView.setTextColor(selectedItemColor);
            }
        }
    }

    /**
     * True when every bit of mode is set in bitMask. With single-bit route constants this is a bit
     * test: EARPIECE|SPEAKER masked with SPEAKER gives SPEAKER, so true; masked with BLUETOOTH
     * gives 0, so false.
     */
    private boolean isAudioModeSupported(int mode, int bitMask) {
        return (bitMask & mode) == mode;
    }
}
