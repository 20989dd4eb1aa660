/*
 * Binds the dataLinkTypeDef XML enumeration, and value() and fromValue() round-trip through the
 * constant name unchanged.
 */
package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dataLinkTypeDef.
 * 
 *
 */
@XmlType(name = "dataLinkTypeDef")
@XmlEnum
public enum DataLinkTypeDef {

    INCOMING,

    OUTGOING;

    public static DataLinkTypeDef fromValue(String v) {
        // Lowercase text such as incoming is rejected with IllegalArgumentException.
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
