/*
 * Shared strings, defaults and regexes that name and recognize audit output files and audit
 * attributes. Each file name format is built from prefix, middle and suffix pieces and filled with
 * String.format. A matching regex, either a compiled Pattern or a string built by a get...Regex
 * method, parses such names back and captures the variable parts. The three regex builders pass
 * their extension lists through createExtensionsForRegex, which turns them into an escaped
 * alternation.
 */
package com.torlatro.commons.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared constants for auditing features
 *
 */
public class AuditConstants {

	/**
	 * Takes two arguments, name then period: String.format with "Form1" and 5 gives
	 * "CV_Form1_PERIOD_5.csv", which CONVERSATION_AUDIT_FILE_NAME_REGEX_PATTERN matches with
	 * groups "Form1" and "5".
	 */
	public static final String CONVERSATION_AUDIT_FILE_NAME_PATTERN = "CV_%s_PERIOD_%s.csv";
	public static final String LOGGER = "Auditor";

	public static final String PERCENTAGE_PARAMETER = "p";
	public static final String SENSOR_PERIOD_PARAMETER = "period";

	public static final String DURATION_ATTRIBUTE = "d";
	public static final String START_DELAY_ATTRIBUTE = "s";
	public static final String SPEED_VIOLATIONS_ATTRIBUTE = "v";

	public static final int DEFAULT_DURATION = 300;
	public static final Integer DEFAULT_START_DELAY = 0;
	public static final int DEFAULT_VIOLATIONS_THRESHOLD = 5;
	public static final int DEFAULT_VIOLATIONS_DURATION = 120;
	public static final int DEFAULT_SENSOR_PERIOD = 1;

	public static final float DEFAULT_PERCENTAGE = 100f;

	private static final String AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN = "AA_";
	// Time-based audio auditing file: AA_<name>_AFTER_<seconds>S<extension>
	private static final String TIMED_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_AFTER_";
	private static final String TIMED_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN = "S";
	/**
	 * Resolves to "AA_%s_AFTER_%sS%s", filled with name, seconds and extension; the extension must
	 * bring its own dot, so ("Form", 30, ".mp4") gives "AA_Form_AFTER_30S.mp4".
	 */
	public static final String TIMED_AUDIO_AUDIT_FILE_NAME_PATTERN = AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + TIMED_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN + "%s" + TIMED_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN + "%s";
	// Speed-violation audio auditing file: SVAA_<name>_AFTER_<seconds>v<extension>
	private static final String SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN = "SVAA_";
	private static final String SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_AFTER_";
	private static final String SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN = "v";
	/**
	 * Resolves to "SVAA_%s_AFTER_%sv%s"; the lowercase v and the SVAA_ prefix keep these names
	 * apart from the timed ones under the case-sensitive regexes below.
	 */
	public static final String SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_PATTERN = SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN + "%s" + SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN + "%s";
	// Question-based audio auditing file: AA_<name>_<field><extension>
	private static final String QUESTION_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN = "";
	private static final String QUESTION_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_%s";
	/**
	 * The suffix piece is empty, so this resolves to "AA_%s_%s%s", filled with name, field name
	 * and extension, e.g. "AA_TestForm_12345_TestField.mp4".
	 */
	public static final String QUESTION_AUDIO_AUDIT_FILE_NAME_PATTERN = AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + QUESTION_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN + QUESTION_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN + "%s";

	// Builds a regex alternation of escaped file extensions, each with a leading dot.
	protected static String createExtensionsForRegex(String[] extensions) {
		// For {"mp4", ".3gp"} the loop yields "\.mp4" and "\.3gp", joined as "\.mp4|\.3gp"; an
		// empty array yields "", so the callers' extension group then matches only an empty
		// extension.
		List<String> extensionsList = new ArrayList<>();
		for (String ext : extensions) {
			String buff = ext;
			// Adding the dot only when it is missing lets callers pass "mp4" or ".mp4" with the
			// same result.
			if (!buff.startsWith(".")) {
				buff = "." + buff;
			}
			// The backslash makes the dot literal in the regex; without it "." would match any
			// character, so "xmp4" would pass as ".mp4".
			buff = "\\" + buff;
			extensionsList.add(buff);
		}
		String extensionsRegex = StringUtils.join(extensionsList, "|");
		return extensionsRegex;
	}
	public static String getTimedAudioAuditFileNameRegex(String... allSupportedExtensions) {
		// e.g. AA_TestForm_12345_AFTER_0S.mp4
		String extensionsRegex = createExtensionsForRegex(allSupportedExtensions);
		// Only the extension alternation is a format argument; the prefix, "_AFTER_" and "S"
		// contain no regex metacharacters and match literally. Tracing
		// "AA_TestForm_12345_AFTER_0S.mp4" with {"mp4"}: group 1 is "TestForm_12345", group 2 is
		// ".mp4", and \d+ needs at least one digit before the S.
		return String.format("\\A" + AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN + "(.*)" +  TIMED_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN + "\\d+" + TIMED_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN + "(%s)\\Z", extensionsRegex);
	}
	public static String getSpeedViolationsAudioAuditFileNameRegex(String... allSupportedExtensions) {
		// e.g. SVAA_TestForm_12345_AFTER_0v.mp4
		String extensionsRegex = createExtensionsForRegex(allSupportedExtensions);
		// Same shape with the SVAA_ prefix and lowercase v, so "SVAA_TestForm_12345_AFTER_0v.mp4"
		// gives groups "TestForm_12345" and ".mp4", while a timed "AA_" name never matches.
		return String.format("\\A" + SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN + "(.*)" +  SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN + "\\d+" + SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_SUFFIX_PATTERN + "(%s)\\Z", extensionsRegex);
	}
	public static String getQuestionAudioAuditFileNameRegex(String fieldName, String... allSupportedExtensions) {
		// e.g. AA_TestForm_12345_TestField.mp4
		String extensionsRegex = createExtensionsForRegex(allSupportedExtensions);
		// Here there are two format arguments, fieldName and then the extensions, and fieldName is
		// inserted into the regex as given. With "TestField" and {"mp4"} the result is
		// \AAA_(.*)_TestField(\.mp4)\Z, and the greedy group 1 takes everything before the last
		// "_TestField".
		return String.format("\\A" + AUDIO_AUDIT_FILE_NAME_PREFIX_PATTERN + "(.*)" +  QUESTION_AUDIO_AUDIT_FILE_NAME_MIDDLE_PATTERN + "(%s)\\Z", fieldName, extensionsRegex);
	}

	private static final String SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_PREFIX_PATTERN = "SL_";
	private static final String SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_PERIOD_";
	private static final String SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_SUFFIX_PATTERN = ".csv";
	/**
	 * Resolves to "SL_%s_PERIOD_%s.csv" with name and period; the sound pitch, light level and
	 * movement blocks below repeat this layout with the prefixes SP_, LL_ and MV_.
	 */
	public static final String SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_PATTERN = SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_MIDDLE_PATTERN + "%s" + SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_SUFFIX_PATTERN;
	private static final String SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_REGEX = "\\ASL_(.*)_PERIOD_(.*).csv\\Z";
	/**
	 * On "SL_Form1_PERIOD_2.csv" the greedy first group takes everything up to the last
	 * "_PERIOD_", giving "Form1" and "2".
	 */
	public static final Pattern SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_REGEX_PATTERN = Pattern.compile(SENSOR_SOUND_LEVEL_AUDIT_FILE_NAME_REGEX);

	private static final String SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_PREFIX_PATTERN = "SP_";
	private static final String SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_PERIOD_";
	private static final String SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_SUFFIX_PATTERN = ".csv";
	public static final String SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_PATTERN = SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_MIDDLE_PATTERN + "%s" + SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_SUFFIX_PATTERN;
	private static final String SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_REGEX = "\\ASP_(.*)_PERIOD_(.*).csv\\Z";
	public static final Pattern SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_REGEX_PATTERN = Pattern.compile(SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_REGEX);

	private static final String SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_PREFIX_PATTERN = "LL_";
	private static final String SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_PERIOD_";
	private static final String SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_SUFFIX_PATTERN = ".csv";
	public static final String SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_PATTERN = SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_MIDDLE_PATTERN + "%s" + SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_SUFFIX_PATTERN;
	private static final String SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_REGEX = "\\ALL_(.*)_PERIOD_(.*).csv\\Z";
	public static final Pattern SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_REGEX_PATTERN = Pattern.compile(SENSOR_LIGHT_LEVEL_AUDIT_FILE_NAME_REGEX);

	private static final String SENSOR_MOVEMENT_AUDIT_FILE_NAME_PREFIX_PATTERN = "MV_";
	private static final String SENSOR_MOVEMENT_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_PERIOD_";
	private static final String SENSOR_MOVEMENT_AUDIT_FILE_NAME_SUFFIX_PATTERN = ".csv";
	public static final String SENSOR_MOVEMENT_AUDIT_FILE_NAME_PATTERN = SENSOR_MOVEMENT_AUDIT_FILE_NAME_PREFIX_PATTERN + "%s" + SENSOR_MOVEMENT_AUDIT_FILE_NAME_MIDDLE_PATTERN + "%s" + SENSOR_MOVEMENT_AUDIT_FILE_NAME_SUFFIX_PATTERN;
	private static final String SENSOR_MOVEMENT_AUDIT_FILE_NAME_REGEX = "\\AMV_(.*)_PERIOD_(.*).csv\\Z";
	public static final Pattern SENSOR_MOVEMENT_AUDIT_FILE_NAME_REGEX_PATTERN = Pattern.compile(SENSOR_MOVEMENT_AUDIT_FILE_NAME_REGEX);

	private static final String CONVERSATION_AUDIT_FILE_NAME_PREFIX_PATTERN = "CV_";
	private static final String CONVERSATION_AUDIT_FILE_NAME_MIDDLE_PATTERN = "_PERIOD_";
	private static final String CONVERSATION_AUDIT_FILE_NAME_SUFFIX_PATTERN = ".csv";
	private static final String CONVERSATION_AUDIT_FILE_NAME_REGEX = "\\ACV_(.*)_PERIOD_(.*).csv\\Z";
	/**
	 * Parses names built from CONVERSATION_AUDIT_FILE_NAME_PATTERN, capturing name and period the
	 * same way as the sensor patterns.
	 */
	public static final Pattern CONVERSATION_AUDIT_FILE_NAME_REGEX_PATTERN = Pattern.compile(CONVERSATION_AUDIT_FILE_NAME_REGEX);

	/**
	 * Takes one argument: "Form1" gives "TA_Form1.csv".
	 */
	public static final String TEXT_AUDIT_FILE_NAME_PATTERN = "TA_%s.csv";
	private static final String TEXT_AUDIT_FILE_NAME_PREFIX_PATTERN = "TA_";
	private static final String TEXT_AUDIT_FILE_NAME_SUFFIX_PATTERN = ".csv";
	private static final String TEXT_AUDIT_FILE_NAME_REGEX = "\\ATA_(.*).csv\\Z";
	private static final String TEXT_AUDIT_FILE_NAME_REGEX_ENC = "\\ATA_(.*).csv.enc\\Z";
	public static final Pattern TEXT_AUDIT_FILE_NAME_REGEX_PATTERN = Pattern.compile(TEXT_AUDIT_FILE_NAME_REGEX);
	/**
	 * The two text-audit patterns do not overlap: "TA_x.csv.enc" fails the plain pattern because
	 * that one must end right after "csv", and it matches this one with group "x".
	 */
	public static final Pattern TEXT_AUDIT_FILE_NAME_REGEX_PATTERN_ENC = Pattern.compile(TEXT_AUDIT_FILE_NAME_REGEX_ENC);

	/**
	 * Attribute names written by AuditUtils; the phone call log goes on an audit element in parts
	 * named phoneCallLog, phoneCallLog_1 and so on, the others on the form's main-instance root.
	 */
	public static final String PHONE_CALL_LOG_ATTR_NAME = "phoneCallLog";
	/**
	 * Holds comma-separated field names; AuditUtils.isFieldNameResumable splits it on commas with
	 * SharedUtils.splitTrimmed and checks whether the field name is in the result.
	 */
	public static final String RE_AUDIT_ATTR_NAME = "re-audit";
	public static final String SPEED_LAST_VIEWED_FIELD_ATTR_NAME = "speed_lastViewedField";
	public static final String SPEED_LAST_VIEWED_FIELD_TIMESTAMP_ATTR_NAME = "speed_lastViewedFieldTimestamp";
	/**
	 * Written by AuditUtils.setSpeedAuditedFields as a comma-joined list, or "" when the
	 * collection is null.
	 */
	public static final String SPEED_AUDITED_FIELDS_ATTR_NAME = "speedAuditedFields";
	public static final String TA_LAST_VIEWED_FIELD_ATTR_NAME = "ta_lastViewedField";
	public static final String TA_LAST_VIEWED_FIELD_TIMESTAMP_ATTR_NAME = "ta_lastViewedFieldTimestamp";

	// Text audit column names and event values. Currently only English values.
	public static final String TEXT_AUDIT_COLUMN_EVENT = "Event";
	public static final String TEXT_AUDIT_COLUMN_DEVICE_TIME = "Device time";
	public static final String TEXT_AUDIT_COLUMN_FORM_TIME = "Form time (ms)";
	public static final String TEXT_AUDIT_COLUMN_DURATION = "Duration (ms)";
	public static final String TEXT_AUDIT_COLUMN_FIELDNAME = "Field name";
	public static final String TEXT_AUDIT_COLUMN_CHOICE_VALUES = "Choice values";
	public static final String TEXT_AUDIT_COLUMN_CHOICE_LABELS = "Choice labels";

	public static final String TEXT_AUDIT_EVENT_EXIT_FORM = "Exit form";
	public static final String TEXT_AUDIT_EVENT_FINALIZE_FORM = "Finalize form";
	public static final String TEXT_AUDIT_EVENT_REOPEN_FORM = "Reopen form";
	public static final String TEXT_AUDIT_EVENT_START_FORM = "Start form";
	public static final String TEXT_AUDIT_EVENT_UPDATE_FORM_DEFINITION = "Update form definition";
	public static final String TEXT_AUDIT_EVENT_VISIT_FIELD = "Visit field";

}
