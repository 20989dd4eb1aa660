/*
 * Binds the dataLinkStateDef XML enumeration, whose two values, ENABLED and DISABLED, are the
 * constant names.
 */
package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dataLinkStateDef.
 * 
 *
 */
@XmlType(name = "dataLinkStateDef")
@XmlEnum
public enum DataLinkStateDef {

    ENABLED,

    DISABLED;

    public static DataLinkStateDef fromValue(String v) {
        // Null input throws NullPointerException rather than falling back to a default state.
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
