package com.torlatro.collect.common.tasks;

/**
 * Pairs an integer save outcome with an optional error message. Both start as 0 and null until the
 * setters fill them.
 */
public class SaveResult {
    private int saveResult;
    private String saveErrorMessage;

    // Getters
    public String getSaveErrorMessage() { return saveErrorMessage; }
    public int getSaveResult() { return saveResult; }

    // Setters
    public void setSaveErrorMessage(String saveErrorMessage) { this.saveErrorMessage = saveErrorMessage; }
    public void setSaveResult(int saveResult) { this.saveResult = saveResult; }
}
