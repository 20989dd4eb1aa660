package com.torlatro.collect.common.logic;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is a wrapper class wrapping the forms map and groups map together into one object
 * for returning from a method
 */
public class FormsAndGroupsDetails implements Serializable {

    public LinkedHashMap<String, FormDetails> formsDetails = new LinkedHashMap<>();
    public Map<Integer, GroupDetails> groupsDetails = null;
    private static final long serialVersionUID = 1L;


    /**
     * Shallow copy. The new maps keep insertion order and can be changed on their own, but they
     * share the same FormDetails and GroupDetails objects. A null groupsDetails stays null.
     */
    public FormsAndGroupsDetails getCopy() {

        FormsAndGroupsDetails copy = new FormsAndGroupsDetails();
        copy.formsDetails = new LinkedHashMap<>(this.formsDetails);

        if (this.groupsDetails != null)
            copy.groupsDetails = new LinkedHashMap<>(this.groupsDetails);

        return copy;
    }
}
