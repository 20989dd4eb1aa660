package com.torlatro.collect.android.phone;

/**
 * What the user is doing when the app checks whether it should be the default phone app.
 */
public enum UserIntention {
    ACTIVATE_APP,
    EXIT_APP,
    PLACE_A_CALL
}
