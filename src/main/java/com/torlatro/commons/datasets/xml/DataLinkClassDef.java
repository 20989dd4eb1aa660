/*
 * Maps the dataLinkClassDef XML values to constants, and each constant's name is its exact XML
 * text.
 */
package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dataLinkClassDef.
 * 
 *
 */
@XmlType(name = "dataLinkClassDef")
@XmlEnum
public enum DataLinkClassDef {

    FORM,

    FUSION_TABLE,

    SPREADSHEET;

    public static DataLinkClassDef fromValue(String v) {
        // Matching is exact and case-sensitive, so unknown text throws IllegalArgumentException.
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
