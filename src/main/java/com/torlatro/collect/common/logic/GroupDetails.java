/*
 * Immutable description of one form group: integer id, title, float ordinal and a boxed parent
 * group id that may be null.
 */
package com.torlatro.collect.common.logic;

import java.io.Serializable;

public class GroupDetails implements Serializable {
    public final int groupId;
    public final String groupTitle;
    public final Integer parentGroupId;
    public final float ordinal;
    private static final long serialVersionUID = 1L;


    public GroupDetails(int groupId, String groupTitle, Integer parentGroupId, float ordinal) {

        this.groupId = groupId;
        this.groupTitle = groupTitle;
        this.parentGroupId = parentGroupId;
        this.ordinal = ordinal;
    }

}
