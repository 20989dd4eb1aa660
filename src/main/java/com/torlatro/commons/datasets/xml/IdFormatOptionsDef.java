package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for idFormatOptionsDef complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "idFormatOptionsDef", propOrder = {
    "prefix",
    "suffix",
    "numberOfDigits",
    "allowCapitalLetters"
})
public class IdFormatOptionsDef {

    // Primitive fields are always marshalled, and they read as false or 0 when their element is
    // missing.
    protected boolean allowCapitalLetters;
    // Because numberOfDigits is a primitive, a missing element yields 0 rather than null, despite
    // required. A stored 0 therefore means either zero digits or "not given". No range check is
    // made on set.
    @XmlElement(required = true)
    protected int numberOfDigits;
    // prefix and suffix are optional and null when absent. They are not checked against
    // numberOfDigits.
    protected String prefix;
    protected String suffix;

    /**
     * Gets the value of the numberOfDigits property.
     * 
     */
    public int getNumberOfDigits() {
        return numberOfDigits;
    }

    /**
     * Gets the value of the prefix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Gets the value of the suffix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Gets the value of the allowCapitalLetters property.
     * 
     */
    public boolean isAllowCapitalLetters() {
        return allowCapitalLetters;
    }

    /**
     * Sets the value of the allowCapitalLetters property.
     * 
     */
    public void setAllowCapitalLetters(boolean value) {
        this.allowCapitalLetters = value;
    }

    /**
     * Sets the value of the numberOfDigits property.
     * 
     */
    public void setNumberOfDigits(int value) {
        this.numberOfDigits = value;
    }

    /**
     * Sets the value of the prefix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrefix(String value) {
        this.prefix = value;
    }

    /**
     * Sets the value of the suffix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSuffix(String value) {
        this.suffix = value;
    }

}
