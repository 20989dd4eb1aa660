/*
 * Read-only view of a tree node: display texts, font color, parent, children, type, indentation
 * level and preview.
 */
package com.torlatro.collect.common.logic;

import java.util.List;

public interface HierarchyElementInfo {
    String getPrimaryText();

    String getSecondaryText();

    String getFontHexColor();

    HierarchyElementInfo getParent();

    List<? extends HierarchyElementInfo> getChildren();

    int getType();

    int getIndentationLevel();

    PreviewInfo getPreviewInfo();
}
