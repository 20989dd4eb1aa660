package org.raltalor.collect.android.logic;

import android.graphics.drawable.Drawable;

import com.torlatro.collect.common.logic.HierarchyElementInfo;
import com.torlatro.collect.common.logic.PreviewInfo;
import com.torlatro.collect.util.UIUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.elrovex.core.model.FormIndex;

/**
 * One row of the form hierarchy: a repeat instance, an expanded or collapsed group, or a question
 * with its answer (types 1 to 4, FormHierarchyHTMLActivity's CHILD, EXPANDED, COLLAPSED and
 * QUESTION), with the rows nested under it.
 */
public class HierarchyElement implements HierarchyElementInfo {
    private final String primaryText;
    private final String secondaryText;
    private Integer fontColor;
    private final int type;
    private final FormIndex formIndex;
    private final boolean displayLabelsAsHtml;
    private final PreviewInfo previewInfo;
    private HierarchyElement parent;
    private final ArrayList<HierarchyElement> children = new ArrayList<>();
    private int indentationLevel;

    /**
     * The icon is the list view's expander; the HTML tree draws its own carets.
     */
    public HierarchyElement(String primaryText, String secondaryText, Drawable icon, Integer fontColor, int type,
                            FormIndex formIndex, boolean displayLabelsAsHtml) {
        this(primaryText, secondaryText, icon, fontColor, type, formIndex, displayLabelsAsHtml, null);
    }

    public HierarchyElement(String primaryText, String secondaryText, Drawable icon, Integer fontColor, int type,
                            FormIndex formIndex, boolean displayLabelsAsHtml, PreviewInfo previewInfo) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.fontColor = fontColor;
        this.type = type;
        this.formIndex = formIndex;
        this.displayLabelsAsHtml = displayLabelsAsHtml;
        this.previewInfo = previewInfo;
    }

    /**
     * The label as HTML: as the form gives it when labels are shown as HTML, else escaped so that
     * it shows as plain text.
     */
    @Override
    public String getPrimaryText() {
        return displayLabelsAsHtml || primaryText == null ? primaryText : StringEscapeUtils.escapeHtml4(primaryText);
    }

    @Override
    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public String getFontHexColor() {
        return fontColor == null ? null : UIUtils.convertUIColorToHexString(fontColor);
    }

    public Integer getFontColor() {
        return fontColor;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    @Override
    public HierarchyElement getParent() {
        return parent;
    }

    public void setParent(HierarchyElement parent) {
        this.parent = parent;
    }

    @Override
    public ArrayList<HierarchyElement> getChildren() {
        return children;
    }

    public void addChild(HierarchyElement child) {
        children.add(child);
    }

    @Override
    public int getType() {
        return type;
    }

    public FormIndex getFormIndex() {
        return formIndex;
    }

    @Override
    public int getIndentationLevel() {
        return indentationLevel;
    }

    public void setIndentationLevel(int indentationLevel) {
        this.indentationLevel = indentationLevel;
    }

    @Override
    public PreviewInfo getPreviewInfo() {
        return previewInfo;
    }
}
