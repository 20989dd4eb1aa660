/*
 * Carries password rules as a serializable bean whose fields are read and written only through
 * plain accessors. No field is range-checked, so zero or negative limits pass through unchanged.
 */
package com.torlatro.commons.utils;

import java.io.Serializable;

public class PasswordRequirements implements Serializable {

    /**
     * Key under which an instance of this class is published as a model attribute.
     */
    public static final String PASSWORD_REQUIREMENTS_MODEL_NAME = "passwordRequirements";

    /**
     * Fixed so that serialized instances stay readable as long as the field set does not change.
     */
    private static final long serialVersionUID = -4657636635004412280L;

    /**
     * Numeric rules default to 0 and the flag defaults to false until a setter is called.
     */
    private int days;
    private boolean excludeCollectors;
    private int length;
    private int punctuation;
    private int uppercase;

    public int getDays() {
        return days;
    }

    public int getLength() {
        return length;
    }

    public int getPunctuation() {
        return punctuation;
    }

    public int getUppercase() {
        return uppercase;
    }

    public boolean isExcludeCollectors() {
        return excludeCollectors;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setExcludeCollectors(boolean excludeCollectors) {
        this.excludeCollectors = excludeCollectors;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPunctuation(int punctuation) {
        this.punctuation = punctuation;
    }

    public void setUppercase(int uppercase) {
        this.uppercase = uppercase;
    }
}
