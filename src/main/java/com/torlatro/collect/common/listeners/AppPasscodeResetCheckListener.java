package com.torlatro.collect.common.listeners;

/**
 * Answer of AppPasscodeResetCheckTask: whether the server allows this device to reset its
 * passcode.
 */
public interface AppPasscodeResetCheckListener {

    void onAppPasscodeResetCheckComplete(boolean resetAllowed);

    void onAppPasscodeResetCheckError(Throwable error);
}
