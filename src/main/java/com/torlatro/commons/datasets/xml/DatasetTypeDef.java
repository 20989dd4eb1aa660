/*
 * Binds the datasetTypeDef XML enumeration of three dataset types, using the constant names as XML
 * text.
 */
package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for datasetTypeDef.
 * 
 *
 */
@XmlType(name = "datasetTypeDef")
@XmlEnum
public enum DatasetTypeDef {

    SERVER,

    CLIENT,

    REPORT;

    public static DatasetTypeDef fromValue(String v) {
        // Renaming a constant changes the accepted text, so documents that use the old name then
        // fail here.
        return valueOf(v);
    }

    public String value() {
        return name();
    }

}
