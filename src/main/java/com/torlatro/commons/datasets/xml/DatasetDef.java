package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A TorlaTro dataset.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
})
@XmlRootElement(name = "dataset")
public class DatasetDef {

    // The empty propOrder maps to an unordered xs:all group, so definition and instance may appear
    // in either order. @XmlRootElement makes this the document element, named dataset. definition
    // can still be null without schema validation.
    @XmlElement(required = true)
    protected DefinitionDef definition;

    // Optional. It stays null when absent and is omitted on output.
    @XmlElement
    protected InstanceDef instance;

    /**
     * Gets the value of the definition property.
     *
     * @return possible object is
     * {@link DefinitionDef }
     */
    public DefinitionDef getDefinition() {
        return definition;
    }

    /**
     * Gets the value of the instance property.
     *
     * @return possible object is
     * {@link InstanceDef }
     */
    public InstanceDef getInstance() {
        return instance;
    }

    /**
     * Sets the value of the definition property.
     *
     * @param value allowed object is
     *              {@link DefinitionDef }
     */
    public void setDefinition(DefinitionDef value) {
        this.definition = value;
    }

    /**
     * Sets the value of the instance property.
     *
     * @param value allowed object is
     *              {@link InstanceDef }
     */
    public void setInstance(InstanceDef value) {
        this.instance = value;
    }

}
