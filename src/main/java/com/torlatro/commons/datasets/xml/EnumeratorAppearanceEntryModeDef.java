/*
 * Binds the enumeratorAppearanceEntryModeDef XML enumeration of three entry modes, where
 * marshalling writes each constant's name and unmarshalling reads it back.
 */
package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for enumeratorAppearanceEntryModeDef.
 * 
 *
 */
@XmlType(name = "enumeratorAppearanceEntryModeDef")
@XmlEnum
public enum EnumeratorAppearanceEntryModeDef {

    LIST,

    ENTRY,

    SCAN;

    public static EnumeratorAppearanceEntryModeDef fromValue(String v) {
        // Throws IllegalArgumentException on unknown text.
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
