/*
 * Carries the outcome of a cases update: whether it was authorized, whether an app update is
 * required, and its messages. The one-message constructor means authorized with no app update
 * required. The two-argument constructor sets appUpdateRequired to false.
 */
package com.torlatro.collect.common.cases;

import java.util.Collections;
import java.util.List;

public class CasesUpdateResult {
    private final boolean authorized;
    private final boolean appUpdateRequired;
    private final List<String> messages;

    public CasesUpdateResult(String message) {
        this(true, Collections.singletonList(message));
    }

    public CasesUpdateResult(boolean authorized, List<String> messages) {
        this(false, authorized, messages);
    }

    public CasesUpdateResult(boolean appUpdateRequired, boolean authorized, List<String> messages) {
        this.appUpdateRequired = appUpdateRequired;
        this.authorized = authorized;
        this.messages = messages;
    }

    public List<String> getMessages() {
        return this.messages;
    }

    public boolean isAppUpdateRequired() {
        return this.appUpdateRequired;
    }

    public boolean isAuthorized() {
        return this.authorized;
    }
}
