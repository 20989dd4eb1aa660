package org.raltalor.collect.android.widgets;

import android.view.View;

/**
 * Base of the form's question widgets (they come with the form entry screen).
 */
public abstract class QuestionWidget {

    /**
     * A view id no other view of the app uses.
     */
    public static int newUniqueId() {
        return View.generateViewId();
    }
}
