/*
 * Maps each audit class string that a form question can declare to a factory that builds the
 * matching AuditField<FormController> for that question and its FormController. Each constant
 * stores its class definition string, exposed through getClassDefinition, and overrides
 * createAuditField. Recording-style entries also override
 * constructTestAuditFilenameWithoutForcedUniqueness to call their field type's static filename
 * builder with uniqueness turned off, while the rest fall back to a random UUID. Settings such as
 * the sensor sampling period, the timed-start delay and the statistic type are read from the
 * question element's appearance or audit properties before the field is built. Statistic entries
 * write construction failures to the errors file and return null, so callers of createAuditField
 * must handle a null result.
 */
package com.torlatro.collect.audit;

import com.torlatro.collect.audit.audio.AudioAuditFieldImpl;
import com.torlatro.collect.audit.sensor.BasicSensorStatisticAuditField;
import com.torlatro.collect.audit.sensor.ConversationRawStreamField;
import com.torlatro.collect.audit.sensor.GenericInferenceSensorStatisticAuditField;
import com.torlatro.collect.audit.sensor.LightLevelRawStreamField;
import com.torlatro.collect.audit.sensor.LinearAccelerationRawStreamField;
import com.torlatro.collect.audit.sensor.SoundLevelRawStreamField;
import com.torlatro.collect.audit.sensor.SoundPitchRawStreamField;
import com.torlatro.collect.audit.sensor.SpecificInferenceSensorStatisticAuditField;
import com.torlatro.collect.audit.speed.SpeedViolationsAudioField;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.audit.sensor.StatType;
import com.torlatro.collect.common.audit.speed.SpeedViolationsCountField;
import com.torlatro.collect.common.audit.speed.SpeedViolationsListField;
import com.torlatro.collect.common.audit.text.TextAuditField;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.audit.AuditField;
import com.torlatro.commons.audit.AuditFieldClass;
import com.torlatro.commons.utils.AppearanceUtils;

import java.util.UUID;

import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.application.Collect;

/**
 * Implements AuditFieldClass through per-constant bodies, so adding a constant means supplying
 * createAuditField and, if its field writes a named file, an override of the test filename method.
 */
public enum AuditClass implements AuditFieldClass {

    /**
     * Audio recording audit; it is the only entry whose filename depends on whether the question
     * asks for a timed start or a question-based recording.
     */
    AUDIO("audioAudit") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            return new AudioAuditFieldImpl(questionElement, formController, forceUnique);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            // The "s" audit property is the raw seconds setting; FormUtils decides from this
            // string whether the audit is timed.
            String secondsParamValue = AppearanceUtils.getAuditPropertyValueAsString(questionElement, "s");
            // Both branches pass false for uniqueness, which is what the method name promises: the
            // same question and directory give the filename the real field would use without
            // forced uniqueness.
            if (FormUtils.isTimedParameter(secondsParamValue)) {
                // Timed audit:
                int delaySeconds = FormUtils.getStartDelayInSeconds(secondsParamValue, AuditConstants.DEFAULT_START_DELAY);
                // The delay comes from the "s" value, or AuditConstants.DEFAULT_START_DELAY when
                // FormUtils cannot take one from it, so the timed filename reflects the configured
                // delay.
                return AudioAuditFieldImpl.constructTimeBasedAuditFilename(questionElement, formDirectoryPath, delaySeconds, false);

            } else {
                // Question-based audit:
                return AudioAuditFieldImpl.constructQuestionBasedAuditFilename(questionElement, formDirectoryPath, false);
            }
        }
    },

    /**
     * Text audit; the field receives forceUnique, but the test filename builder takes no
     * uniqueness flag at all.
     */
    TEXT("textAudit") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            return new TextAuditField(questionElement, formController, forceUnique);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return TextAuditField.constructAuditFilename(questionElement, formDirectoryPath);
        }
    },

    /**
     * Speed violation counter; forceUnique is accepted but not passed on, and no filename override
     * exists, so test filenames for this entry are random UUIDs.
     */
    SPEED_VIOLATIONS_COUNT("svCount") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            // Only the question and controller are passed; this field type takes no uniqueness or
            // period settings here.
            return new SpeedViolationsCountField(questionElement, formController);
        }
    },

    /**
     * Like SPEED_VIOLATIONS_COUNT, this entry ignores forceUnique and relies on the default random
     * test filename.
     */
    SPEED_VIOLATIONS_LIST("svList") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            return new SpeedViolationsListField(questionElement, formController);
        }
    },

    /**
     * Audio tied to speed violations; unlike AUDIO it has no timed or question-based choice and
     * always builds one kind of filename.
     */
    SPEED_VIOLATIONS_AUDIO("svAudioAudit") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            return new SpeedViolationsAudioField(questionElement, formController, forceUnique);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return SpeedViolationsAudioField.constructAuditFilename(questionElement, formDirectoryPath, false);
        }
    },

    /**
     * First of the raw stream entries; all five follow the same pattern of reading a sampling
     * period and delegating the filename to the field class with uniqueness off.
     */
    STREAM_LIGHT_LEVEL("stream_lux") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            // The period comes from the question's appearance attribute
            // AuditConstants.SENSOR_PERIOD_PARAMETER, falling back to
            // AuditConstants.DEFAULT_SENSOR_PERIOD when the attribute is absent or not an integer,
            // as the default argument implies.
            int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(questionElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);
            return new LightLevelRawStreamField(questionElement, formController, forceUnique, period);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return LightLevelRawStreamField.constructAuditFilename(questionElement, formDirectoryPath, false);
        }
    },

    STREAM_SOUND_LEVEL("stream_db") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            // Same period lookup as the light stream; each stream entry reads it separately, so a
            // change to period handling must be repeated in all five.
            int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(questionElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);
            return new SoundLevelRawStreamField(questionElement, formController, forceUnique, period);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return SoundLevelRawStreamField.constructAuditFilename(questionElement, formDirectoryPath, false);
        }
    },

    STREAM_SOUND_PITCH("stream_hz") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(questionElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);
            return new SoundPitchRawStreamField(questionElement, formController, forceUnique, period);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return SoundPitchRawStreamField.constructAuditFilename(questionElement, formDirectoryPath, false);
        }
    },

    STREAM_MOVEMENT("stream_accel") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(questionElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);
            return new LinearAccelerationRawStreamField(questionElement, formController, forceUnique, period);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return LinearAccelerationRawStreamField.constructAuditFilename(questionElement, formDirectoryPath, false);
        }
    },

    /**
     * Conversation stream; it takes the same sampling period setting as the other raw streams.
     */
    STREAM_CONVERSATION("stream_conv") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(questionElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);
            return new ConversationRawStreamField(questionElement, formController, forceUnique, period);
        }

        @Override
        public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
            return ConversationRawStreamField.constructAuditFilename(questionElement, formDirectoryPath, false);
        }
    },

    /**
     * Basic statistic entries share a prefix ending in an underscore, and the rest of the
     * question's class value names the statistic to compute.
     */
    BASIC_STAT_LIGHT_LEVEL("stat_lux_") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            // Strips the prefix by length only: with "stat_lux_" (9 characters), a class value
            // "stat_lux_abc" leaves "abc". The prefix text itself is not compared, and a class
            // value shorter than the prefix makes substring throw outside the try below.
            String statTypeSuffix = AppearanceUtils.getAuditPropertyValueAsString(questionElement, "class")
                    .substring(getClassDefinition().length());

            // The suffix is uppercased before lookup, so "abc" is looked up as the constant ABC;
            // matching is therefore case-insensitive on the form side but must otherwise spell a
            // StatType constant exactly.
            StatType statType;
            try {
                // Enum.valueOf throws IllegalArgumentException when no constant has that name,
                // which is the only failure this try handles.
                statType = StatType.valueOf(statTypeSuffix.toUpperCase());
            } catch (IllegalArgumentException e) {
                // An unknown statistic is recorded in the errors file using the application
                // instance, and the field is skipped by returning null rather than crashing form
                // loading.
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }

            // The sensor type is fixed by the entry and the statistic by the class suffix, so one
            // field class serves every sensor and statistic pair.
            return new BasicSensorStatisticAuditField(questionElement, formController, SensorType.LIGHT_LEVEL, statType);
        }
    },

    /**
     * Same suffix parsing as BASIC_STAT_LIGHT_LEVEL with prefix "stat_db_"; the four basic
     * statistic bodies differ only in the SensorType passed.
     */
    BASIC_STAT_SOUND_LEVEL("stat_db_") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            String statTypeSuffix = AppearanceUtils.getAuditPropertyValueAsString(questionElement, "class")
                    .substring(getClassDefinition().length());

            StatType statType;
            try {
                statType = StatType.valueOf(statTypeSuffix.toUpperCase());
            } catch (IllegalArgumentException e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }

            return new BasicSensorStatisticAuditField(questionElement, formController, SensorType.SOUND_LEVEL, statType);
        }
    },

    BASIC_STAT_SOUND_PITCH("stat_hz_") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            String statTypeSuffix = AppearanceUtils.getAuditPropertyValueAsString(questionElement, "class")
                    .substring(getClassDefinition().length());

            StatType statType;
            try {
                statType = StatType.valueOf(statTypeSuffix.toUpperCase());
            } catch (IllegalArgumentException e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }

            return new BasicSensorStatisticAuditField(questionElement, formController, SensorType.SOUND_PITCH, statType);
        }
    },

    /**
     * Last basic statistic entry; any change to the parsing above should be made in all four
     * copies.
     */
    BASIC_STAT_MOVEMENT("stat_accel_") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            String statTypeSuffix = AppearanceUtils.getAuditPropertyValueAsString(questionElement, "class")
                    .substring(getClassDefinition().length());

            StatType statType;
            try {
                statType = StatType.valueOf(statTypeSuffix.toUpperCase());
            } catch (IllegalArgumentException e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }

            return new BasicSensorStatisticAuditField(questionElement, formController, SensorType.MOVEMENT, statType);
        }
    },

    /**
     * Generic inference statistics take no suffix: the class value is the whole definition, and
     * only the sensor type differs between the four entries.
     */
    GEN_INF_STAT_LIGHT_LEVEL("stat_pct_lux") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            // Catches every Exception from the constructor, not just parse errors, so whatever
            // setup fails inside the field results in a logged error and a null field.
            try {
                return new GenericInferenceSensorStatisticAuditField(questionElement, formController, SensorType.LIGHT_LEVEL);
            } catch (Exception e) {
                // Logs through the same errors-file handler as the basic statistics, keeping
                // failure behaviour consistent across all statistic entries.
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    GEN_INF_STAT_SOUND_LEVEL("stat_pct_db") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            try {
                return new GenericInferenceSensorStatisticAuditField(questionElement, formController, SensorType.SOUND_LEVEL);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    GEN_INF_STAT_SOUND_PITCH("stat_pct_hz") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            try {
                return new GenericInferenceSensorStatisticAuditField(questionElement, formController, SensorType.SOUND_PITCH);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    GEN_INF_STAT_MOVEMENT("stat_pct_accel") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            try {
                return new GenericInferenceSensorStatisticAuditField(questionElement, formController, SensorType.MOVEMENT);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    /**
     * Specific inference entries pass a fixed sensor type and two float arguments that the field
     * class interprets; the values are hard-coded here, not read from the form.
     */
    SPEC_INF_STAT_QUIET("stat_pct_quiet") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            try {
                // Uses the five-argument constructor; SPEC_INF_STAT_CONVERSATION below is the only
                // entry that passes a third float.
                return new SpecificInferenceSensorStatisticAuditField(questionElement, formController,
                        SensorType.SOUND_LEVEL, -999999f, 25f);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    /**
     * Same constructor as SPEC_INF_STAT_QUIET but on the MOVEMENT sensor with its own pair of
     * fixed values.
     */
    SPEC_INF_STAT_MOVING("stat_pct_moving") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            try {
                return new SpecificInferenceSensorStatisticAuditField(questionElement, formController,
                        SensorType.MOVEMENT, 1.5f, 999999f);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    /**
     * Shares the MOVEMENT sensor with SPEC_INF_STAT_MOVING; the two differ only in the float
     * arguments passed.
     */
    SPEC_INF_STAT_STILL("stat_pct_still") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController,
                                                           boolean forceUnique) {
            try {
                return new SpecificInferenceSensorStatisticAuditField(questionElement, formController, SensorType.MOVEMENT, -999999f, 0.15f);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    },

    /**
     * Conversation inference; it passes both bounds as 1f plus an extra small float, selecting a
     * six-argument constructor overload.
     */
    SPEC_INF_STAT_CONVERSATION("stat_pct_conv") {
        @Override
        public AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique) {
            try {
                return new SpecificInferenceSensorStatisticAuditField(questionElement, formController, SensorType.CONVERSATION, 1f, 1f, .00001f);
            } catch (Exception e) {
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
                return null;
            }
        }
    };

    /**
     * The class string for this constant; BASIC_STAT entries also use its length to find where the
     * statistic suffix starts.
     */
    private final String classDefinition;

    /**
     * Enum constructors are implicitly private, so the set of class definitions is fixed to the
     * constants above.
     */
    AuditClass(String classDefinition) {
        this.classDefinition = classDefinition;
    }

    // Overridden by the entries that construct their own audit filename; the others get a random one
    public String constructTestAuditFilenameWithoutForcedUniqueness(TreeElement questionElement, String formDirectoryPath) {
        // A fresh UUID is generated on each call, so two calls for the same question never return
        // the same name, unlike the overriding entries.
        return UUID.randomUUID().toString();
    }
    /**
     * Abstract, so every constant must supply a body. Implementations may return null for
     * statistic entries, and the forceUnique flag is honoured only by entries that pass it to
     * their field constructor.
     */
    public abstract AuditField<FormController> createAuditField(TreeElement questionElement, FormController formController, boolean forceUnique);

    /**
     * Satisfies AuditFieldClass by exposing the string given to the constructor unchanged.
     */
    @Override
    public String getClassDefinition() {
        return classDefinition;
    }
}
