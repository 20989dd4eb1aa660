package com.torlatro.commons.datasets.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for formLinksDef complex type: a list of formLink elements.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formLinksDef", propOrder = {
    "formLink"
})
public class FormLinksDef {

    protected List<FormLinkDef> formLink = new ArrayList<FormLinkDef>();

}
