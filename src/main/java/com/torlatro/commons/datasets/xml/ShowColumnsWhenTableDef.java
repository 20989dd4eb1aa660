package com.torlatro.commons.datasets.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for showColumnsWhenTableDef complex type: a list of column elements.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "showColumnsWhenTableDef", propOrder = {
    "column"
})
public class ShowColumnsWhenTableDef {

    protected List<String> column = new ArrayList<String>();

}
