package com.torlatro.collect.common.listeners;

/**
 * Answer of AppPasscodeResetTask: the server accepted the user's credentials, or not.
 */
public interface AppPasscodeResetListener {

    void onAppPasscodeResetComplete();

    void onAppPasscodeResetError(Throwable error);
}
