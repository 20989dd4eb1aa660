package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for caseManagementOptionsDef complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "caseManagementOptionsDef", propOrder = {
    "displayMode",
    "showFinalizedSentWhenTree",
    "showColumnsWhenTable",
    "otherUserCode",
    "entryMode",
    "enumeratorDatasetId"
})
public class CaseManagementOptionsDef {

    // JAXB binds these fields directly, so the getters and setters below are bypassed during
    // marshalling and unmarshalling. XML element order follows propOrder, not the order of these
    // declarations. required only marks the element mandatory in a generated schema. Without
    // schema validation, a missing element still leaves displayMode null.
    @XmlElement(required = true)
    protected String displayMode;
    // entryMode, enumeratorDatasetId and otherUserCode are optional. They stay null when their
    // elements are absent, and null fields are left out on output.
    protected EnumeratorAppearanceEntryModeDef entryMode;
    protected String enumeratorDatasetId;
    protected String otherUserCode;
    // Marked required like displayMode, but it is still null if the element is missing from
    // unvalidated input.
    @XmlElement(required = true)
    protected ShowColumnsWhenTableDef showColumnsWhenTable;
    // This is a primitive, so a missing element reads as false, and marshalling always writes the
    // element, even when it is false.
    protected boolean showFinalizedSentWhenTree;

    /**
     * Gets the value of the displayMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayMode() {
        return displayMode;
    }

    /**
     * Gets the value of the entryMode property.
     * 
     * @return
     *     possible object is
     *     {@link EnumeratorAppearanceEntryModeDef }
     *     
     */
    public EnumeratorAppearanceEntryModeDef getEntryMode() {
        return entryMode;
    }

    /**
     * Gets the value of the enumeratorDatasetId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnumeratorDatasetId() {
        return enumeratorDatasetId;
    }

    /**
     * Gets the value of the otherUserCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOtherUserCode() {
        return otherUserCode;
    }

    /**
     * Gets the value of the showColumnsWhenTable property.
     * 
     * @return
     *     possible object is
     *     {@link ShowColumnsWhenTableDef }
     *     
     */
    public ShowColumnsWhenTableDef getShowColumnsWhenTable() {
        return showColumnsWhenTable;
    }

    /**
     * Gets the value of the showFinalizedSentWhenTree property.
     * 
     */
    public boolean isShowFinalizedSentWhenTree() {
        return showFinalizedSentWhenTree;
    }

    /**
     * Sets the value of the displayMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayMode(String value) {
        this.displayMode = value;
    }

    /**
     * Sets the value of the entryMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link EnumeratorAppearanceEntryModeDef }
     *     
     */
    public void setEntryMode(EnumeratorAppearanceEntryModeDef value) {
        this.entryMode = value;
    }

    /**
     * Sets the value of the enumeratorDatasetId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnumeratorDatasetId(String value) {
        this.enumeratorDatasetId = value;
    }

    /**
     * Sets the value of the otherUserCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOtherUserCode(String value) {
        this.otherUserCode = value;
    }

    /**
     * Sets the value of the showColumnsWhenTable property.
     * 
     * @param value
     *     allowed object is
     *     {@link ShowColumnsWhenTableDef }
     *     
     */
    public void setShowColumnsWhenTable(ShowColumnsWhenTableDef value) {
        this.showColumnsWhenTable = value;
    }

    /**
     * Sets the value of the showFinalizedSentWhenTree property.
     * 
     */
    public void setShowFinalizedSentWhenTree(boolean value) {
        this.showFinalizedSentWhenTree = value;
    }

}
