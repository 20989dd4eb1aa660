/*
 * Callback contract for a clickable link: the action to run on click and a tag name supplied by
 * each implementation.
 */
package com.torlatro.collect.android.utils;

public interface LinkClickHandler {
    void onLinkClicked();
    String getTagName();
}
