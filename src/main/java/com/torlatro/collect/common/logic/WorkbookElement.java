/*
 * Mutable tree node implementing IWorkbookElement, carrying an arbitrary id and value plus a
 * parent group id and float ordinal fixed at construction. The parent link, children, indentation
 * level and the checked, collapsed and visible flags start empty, null, zero or false and are
 * filled in afterwards through setters, so code that builds the tree must set them itself.
 */
package com.torlatro.collect.common.logic;

import com.torlatro.commons.utils.IWorkbookElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkbookElement implements IWorkbookElement<WorkbookElement>, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean checked;
    /**
     * getChildren hands out this same list, so children are added by mutating it, while each
     * child's parent link is set separately through setParentElement.
     */
    private List<WorkbookElement> children = new ArrayList<>();
    private Object id;
    private Integer parentGroupId;
    private float ordinal;
    private WorkbookElement parent;
    private boolean collapsed;
    private int indentationLevel;
    private Object value;
    /**
     * Starts false, so a new element reports itself invisible until setVisible(true) is called.
     */
    private boolean visible;

    public WorkbookElement(Object id, Integer parentGroupId, float ordinal, Object value) {
        this.id = id;
        this.parentGroupId = parentGroupId;
        this.ordinal = ordinal;
        this.value = value;
    }

    @Override
    public List<WorkbookElement> getChildren() {
        return children;
    }

    @Override
    public Object getId() {
        return id;
    }

    public int getIndentationLevel() {
        return indentationLevel;
    }

    @Override
    public float getOrdinal() {
        return ordinal;
    }

    @Override
    public WorkbookElement getParentElement() {
        return parent;
    }

    @Override
    public Integer getParentGroupId() {
        return parentGroupId;
    }

    public Object getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setIndentationLevel(int indentationLevel) {
        this.indentationLevel = indentationLevel;
    }

    @Override
    public void setParentElement(WorkbookElement parent) {
        this.parent = parent;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
