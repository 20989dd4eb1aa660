/*
 * Checked exception that carries an integer code telling a wrong passcode (1) apart from too many
 * failed attempts (2).
 */
package com.torlatro.collect.android.lockscreen;

public class AppLockScreenException extends Exception {

    public static final int WRONG_PASS_CODE = 1;

    public static final int TOO_MANY_FAILED_ATTEMPTS = 2;

    private int errorCode;

    public AppLockScreenException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
