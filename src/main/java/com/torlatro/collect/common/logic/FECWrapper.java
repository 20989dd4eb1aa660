package com.torlatro.collect.common.logic;

/**
 * Holds a FormController together with whether a savepoint was used to load it
 * and the name of the server the form came from.
 */
public class FECWrapper {
    FormController controller;
    boolean usedSavepoint;
    String originatingServerName;

    public FECWrapper(FormController controller, boolean usedSavepoint, String originatingServerName) {
        this.controller = controller;
        this.usedSavepoint = usedSavepoint;
        this.originatingServerName = originatingServerName;
    }

    /**
     * Only the controller reference is dropped. Afterwards getController() returns null, while the
     * savepoint flag and server name stay readable.
     */
    public void free() {
        controller = null;
    }

    public FormController getController() {
        return controller;
    }

    public String getOriginatingServerName() {
        return originatingServerName;
    }

    public boolean hasUsedSavepoint() {
        return usedSavepoint;
    }
}
