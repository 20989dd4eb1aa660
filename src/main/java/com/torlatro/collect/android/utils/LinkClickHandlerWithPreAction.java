/*
 * A base handler whose onLinkClicked runs an optional registered Runnable; subclasses that
 * override it must call super to keep that step. Registering again replaces the earlier action.
 */
package com.torlatro.collect.android.utils;

public abstract class LinkClickHandlerWithPreAction implements LinkClickHandler {
    private Runnable preClickAction;

    public void onLinkClicked() {
        if (preClickAction != null) {
            preClickAction.run();
        }
    }

    public void registerPreClickAction(Runnable action) {
        preClickAction = action;
    }
}
