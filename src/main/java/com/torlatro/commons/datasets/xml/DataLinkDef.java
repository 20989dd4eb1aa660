package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dataLinkDef complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataLinkDef", propOrder = {
    "dataLinkClass",
    "dataLinkType",
    "dataLinkState",
    "dataLinkFormat",
    "linkObjectId",
    "fieldMap",
    "joiningField",
    "relevanceField",
    "isAutoConfigured"
})
public class DataLinkDef {

    // Fields are bound directly, and element order comes from propOrder. dataLinkClass,
    // dataLinkType and linkObjectId are marked required, which only shapes a generated schema.
    // Unvalidated input can leave them null.
    @XmlElement(required = true)
    protected DataLinkClassDef dataLinkClass;
    // This is a primitive int, so a missing element reads as 0. The element is always written, so
    // 0 cannot be told apart from "not given".
    protected int dataLinkFormat;
    protected DataLinkStateDef dataLinkState;
    @XmlElement(required = true)
    protected DataLinkTypeDef dataLinkType;
    // fieldMap, joiningField and relevanceField are plain strings that this class never parses.
    // They are optional and null when absent.
    protected String fieldMap;
    // With field access, the XML element takes the field name, isAutoConfigured, and propOrder
    // must repeat it exactly. The accessor names do not affect it. Renaming the field changes the
    // XML, and JAXB then rejects the class when building the context, because propOrder would name
    // a property that no longer exists.
    protected boolean isAutoConfigured;
    protected String joiningField;
    @XmlElement(required = true)
    protected String linkObjectId;
    protected String relevanceField;

    /**
     * Gets the value of the dataLinkClass property.
     * 
     * @return
     *     possible object is
     *     {@link DataLinkClassDef }
     *     
     */
    public DataLinkClassDef getDataLinkClass() {
        return dataLinkClass;
    }

    /**
     * Gets the value of the dataLinkFormat property.
     * 
     */
    public int getDataLinkFormat() {
        return dataLinkFormat;
    }

    /**
     * Gets the value of the dataLinkState property.
     * 
     * @return
     *     possible object is
     *     {@link DataLinkStateDef }
     *     
     */
    public DataLinkStateDef getDataLinkState() {
        return dataLinkState;
    }

    /**
     * Gets the value of the dataLinkType property.
     * 
     * @return
     *     possible object is
     *     {@link DataLinkTypeDef }
     *     
     */
    public DataLinkTypeDef getDataLinkType() {
        return dataLinkType;
    }

    /**
     * Gets the value of the fieldMap property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldMap() {
        return fieldMap;
    }

    /**
     * Gets the value of the joiningField property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJoiningField() {
        return joiningField;
    }

    /**
     * Gets the value of the linkObjectId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLinkObjectId() {
        return linkObjectId;
    }

    /**
     * Gets the value of the relevanceField property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelevanceField() {
        return relevanceField;
    }

    /**
     * Gets the value of the isAutoConfigured property.
     * 
     */
    public boolean isAutoConfigured() {
        // JavaBean naming drops the is prefix, so this pairs with setAutoConfigured rather than
        // setIsAutoConfigured.
        return isAutoConfigured;
    }

    /**
     * Sets the value of the isAutoConfigured property.
     * 
     */
    public void setAutoConfigured(boolean value) {
        this.isAutoConfigured = value;
    }

    /**
     * Sets the value of the dataLinkClass property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataLinkClassDef }
     *     
     */
    public void setDataLinkClass(DataLinkClassDef value) {
        this.dataLinkClass = value;
    }

    /**
     * Sets the value of the dataLinkFormat property.
     * 
     */
    public void setDataLinkFormat(int value) {
        this.dataLinkFormat = value;
    }

    /**
     * Sets the value of the dataLinkState property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataLinkStateDef }
     *     
     */
    public void setDataLinkState(DataLinkStateDef value) {
        this.dataLinkState = value;
    }

    /**
     * Sets the value of the dataLinkType property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataLinkTypeDef }
     *     
     */
    public void setDataLinkType(DataLinkTypeDef value) {
        this.dataLinkType = value;
    }

    /**
     * Sets the value of the fieldMap property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldMap(String value) {
        this.fieldMap = value;
    }

    /**
     * Sets the value of the joiningField property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJoiningField(String value) {
        this.joiningField = value;
    }

    /**
     * Sets the value of the linkObjectId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLinkObjectId(String value) {
        this.linkObjectId = value;
    }

    /**
     * Sets the value of the relevanceField property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelevanceField(String value) {
        this.relevanceField = value;
    }

}
