/*
 * Appends timestamped phone call and form events to a text log stored in the form instance for
 * auditing. Callers pass one of the event codes, and addLogEntry turns it into a record of entry
 * text, phone number and form duration, adds it after any existing records, writes the whole log
 * back and refreshes the form. The two-argument overload reads the call state and number from
 * PhoneCallManager first.
 */
package com.torlatro.collect.util;

import android.util.Log;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditUtils;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.instance.FormInstance;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.application.phone.PhoneCallManager;

public final class PhoneCallUtils {
	private final static String TAG = PhoneCallUtils.class.getSimpleName();

	//Event codes
	public static final int EVENT_FORM_STARTED = 0;
	/**
	 * These codes are matched by the switch in addLogEntry; any other value is logged as a warning
	 * and writes nothing.
	 */
	public static final int EVENT_FORM_RESUMED = 1;
	public static final int EVENT_FORM_EXITED = 2;
	/**
	 * Off-hook and idle map to the generic "Call started" and "Call ended" entries; each of the
	 * other call codes maps to its matching text constant below.
	 */
	public static final int EVENT_PHONE_OFF_HOOK = 3;
	public static final int EVENT_PHONE_IDLE = 4;
	public static final int EVENT_CALL_STARTED_MANUALLY_DIALED = 5;
	public static final int EVENT_CALL_STARTED_VIA_FIELD_PLUGIN = 6;
	public static final int EVENT_CALL_ADDED_MANUALLY_DIALED = 7;
	public static final int EVENT_CALL_ADDED_VIA_FIELD_PLUGIN = 8;
	public static final int EVENT_CALL_CONNECTED = 9;
	public static final int EVENT_CALL_ENDED_OTHER_RESUMED = 10;
	public static final int EVENT_INCOMING_CALL_ANSWERED_WITHOUT_OTHER_CALL = 11;
	public static final int EVENT_INCOMING_CALL_ANSWERED_WITH_OTHER_CALL = 12;
	public static final int EVENT_CALL_HELD = 13;
	public static final int EVENT_CALL_RESUMED = 14;
	public static final int EVENT_CALLS_SWITCHED = 15;
	public static final int EVENT_CALLS_MERGED = 16;
	public static final int EVENT_CALLS_SPLIT = 17;

	// Phone call timestamps separators

	/**
	 * Separates the elements of a phone call log record: the event, the phone number
	 * involved if appropriate and the form duration at the time of the event.
	 */
	public static final String PHONE_CALL_LOG_ELEMENT_SEPARATOR = "|";
	/**
	 * "\n" is used to separate the timestamp of one call event from the timestamp of a next one
	 */
	public static final String PHONE_CALL_LOG_RECORD_SEPARATOR = "\n";

	//Timestamps
	public static final String FORM_STARTED_ENTRY = "Form started";
	/**
	 * Form events carry " (call in progress)" when a call is active at the time of logging.
	 */
	public static final String FORM_RESUMED_ENTRY = "Form resumed";
	public static final String FORM_EXITED_ENTRY = "Form exited";

	public static final String CALL_STARTED_ENTRY = "Call started";
	public static final String CALL_STARTED_MANUALLY_DIALED = "Call started (dialed manually)";
	public static final String CALL_STARTED_VIA_FIELD_PLUGIN = "Call started (from field plug-in)";

	public static final String CALL_ADDED_MANUALLY_DIALED = "Call added (dialed manually, other call placed on hold)";
	public static final String CALL_ADDED_VIA_FIELD_PLUGIN = "Call added (from field plug-in, other call placed on hold)";

	public static final String CALL_CONNECTED = "Call connected";
	public static final String CALL_ENDED_ENTRY = "Call ended";
	public static final String CALL_ENDED_OTHER_RESUMED = "Call ended (other call resumed)";
	public static final String CALL_ANSWERED_WITHOUT_OTHER_CALL = "Incoming call answered";
	public static final String CALL_ANSWERED_WITH_OTHER_CALL = "Incoming call answered (other call placed on hold)";

	public static final String CALL_HELD = "Call placed on hold";
	public static final String CALL_RESUMED = "Call resumed";
	public static final String CALLS_SWITCHED = "Active call switched to (other call placed on hold)";
	public static final String CALLS_MERGED = "Calls merged";
	public static final String CALLS_SPLIT = "Calls split (active call shown)";

	/**
	 * Appends the given event to the phone call log of the form for auditing.
	 */
	public static void addLogEntry(FormController formController, int event, String callInProgressPhoneNumber) {
		// Duration, call state and default-phone-app status are read once before the switch, so
		// the record carries the duration at the moment of logging.
		FormInstance formInstance = formController.getFormDef().getMainInstance();
		boolean isCallInProgress = PhoneCallManager.isCallInProgress();
		int duration = formInstance.getRefreshedDuration();
		// A null or empty number becomes "", so the number slot holds an empty field rather than
		// the text "null".
		callInProgressPhoneNumber = StringUtils.defaultIfEmpty(callInProgressPhoneNumber, "");

		boolean isCollectSetAsDefaultPhoneApp = Collect.getDefaultPhoneAppManagerInstance()
				.isCollectDefaultPhoneApp(Collect.getInstance().getApplicationContext());

		String existingLog = AuditUtils.getPhoneCallLog(formInstance.getRoot());

		StringBuilder log = new StringBuilder();
		// form events and the end of a call are logged without the phone number
		boolean withPhoneNumber = true;

		switch (event) {
			case EVENT_FORM_STARTED:
				log.append(FORM_STARTED_ENTRY);
				if (isCallInProgress) {
					log.append(" (call in progress)");
				}
				log.append(PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				withPhoneNumber = false;
				break;
			case EVENT_FORM_RESUMED:
				log.append(FORM_RESUMED_ENTRY);
				if (isCallInProgress) {
					log.append(" (call in progress)");
				}
				log.append(PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				withPhoneNumber = false;
				break;
			case EVENT_FORM_EXITED:
				log.append(FORM_EXITED_ENTRY);
				if (isCallInProgress) {
					log.append(" (call in progress)");
				}
				log.append(PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				withPhoneNumber = false;
				break;
			case EVENT_PHONE_OFF_HOOK:
				// When this app is the default phone app, off-hook events are dropped without a
				// record.
				if (isCollectSetAsDefaultPhoneApp) {
					return;
				}
				log.append(CALL_STARTED_ENTRY + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_PHONE_IDLE:
				// A call end is logged without a number, even if one was passed.
				log.append(CALL_ENDED_ENTRY + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				withPhoneNumber = false;
				break;
			case EVENT_CALL_STARTED_MANUALLY_DIALED:
				log.append(CALL_STARTED_MANUALLY_DIALED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_STARTED_VIA_FIELD_PLUGIN:
				log.append(CALL_STARTED_VIA_FIELD_PLUGIN + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_ADDED_MANUALLY_DIALED:
				log.append(CALL_ADDED_MANUALLY_DIALED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_ADDED_VIA_FIELD_PLUGIN:
				log.append(CALL_ADDED_VIA_FIELD_PLUGIN + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_CONNECTED:
				log.append(CALL_CONNECTED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_ENDED_OTHER_RESUMED:
				log.append(CALL_ENDED_OTHER_RESUMED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_INCOMING_CALL_ANSWERED_WITHOUT_OTHER_CALL:
				log.append(CALL_ANSWERED_WITHOUT_OTHER_CALL + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_INCOMING_CALL_ANSWERED_WITH_OTHER_CALL:
				log.append(CALL_ANSWERED_WITH_OTHER_CALL + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_HELD:
				log.append(CALL_HELD + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALL_RESUMED:
				log.append(CALL_RESUMED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALLS_SWITCHED:
				log.append(CALLS_SWITCHED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALLS_MERGED:
				log.append(CALLS_MERGED + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			case EVENT_CALLS_SPLIT:
				log.append(CALLS_SPLIT + PHONE_CALL_LOG_ELEMENT_SEPARATOR);
				break;
			// Unknown codes leave the log and the form untouched.
			default:
				Log.w(TAG, "Invalid event passed: " + event + ". Ignoring request to append to the phone call log...");
				return;
		}

		// Every entry already ends with a separator, so a record has three fields: "Call
		// connected" with number 5551234 and duration 42 gives "Call connected|5551234|42", while
		// a form start during a call gives "Form started (call in progress)||42".
		log.append((withPhoneNumber ? callInProgressPhoneNumber : "") + PHONE_CALL_LOG_ELEMENT_SEPARATOR + duration);

		//add endline if already one call timestamp
		if (StringUtils.isNotBlank(existingLog)) {
			existingLog = existingLog + PHONE_CALL_LOG_RECORD_SEPARATOR;
		}

		// The old log, with its newline added when not blank, is placed in front, so new records
		// go at the end.
		log.insert(0, existingLog);

		// The combined log is written back in one call.
		AuditUtils.setPhoneCallLog(formInstance.getRoot(), log.toString());

		// The form is refreshed after the write, so the refresh runs against the updated log.
		formController.getFormDef().refreshMetadataAndTriggerables();
	}

	/**
	 * The number is taken from PhoneCallManager only while a call is in progress, with null turned
	 * into "".
	 */
	public static void addLogEntry(FormController formController, int event) {
		boolean isCallInProgress = PhoneCallManager.isCallInProgress();
		String callInProgressPhoneNumber = isCallInProgress ? StringUtils.defaultString(PhoneCallManager.getCallInProgressPhoneNumber()) : "";

		// An idle event while no call is in progress writes no record.
		if (event == EVENT_PHONE_IDLE && !isCallInProgress) {
			return;
		}

		addLogEntry(formController, event, callInProgressPhoneNumber);
	}

}
