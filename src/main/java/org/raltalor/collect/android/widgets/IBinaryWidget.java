package org.raltalor.collect.android.widgets;

/**
 * A widget whose answer comes back from another app: it asks for the answer with an intent and
 * marks its question as waiting (FormController.setIndexWaitingForData); the form screen hands
 * the other app's result to the widget that is waiting.
 */
public interface IBinaryWidget {

    /**
     * Takes the other app's result as the answer.
     */
    void setBinaryData(Object answer);

    /**
     * No result is coming: the question no longer waits.
     */
    void cancelWaitingForBinaryData();

    /**
     * True while this widget's question is the one waiting for a result.
     */
    boolean isWaitingForBinaryData();
}
