package com.torlatro.commons.datasets.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dataLinksDef complex type: a list of dataLink elements.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataLinksDef", propOrder = {
    "dataLink"
})
public class DataLinksDef {

    protected List<DataLinkDef> dataLink = new ArrayList<DataLinkDef>();

}
