/*
 * Binds the discriminatorDef XML enumeration of CASES, ENUMERATORS and DATA, with each name
 * serving as its XML text.
 */
package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for discriminatorDef.
 * 
 *
 */
@XmlType(name = "discriminatorDef")
@XmlEnum
public enum DiscriminatorDef {

    CASES,

    ENUMERATORS,

    DATA;

    public static DiscriminatorDef fromValue(String v) {
        // Unknown or differently cased text throws IllegalArgumentException.
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
