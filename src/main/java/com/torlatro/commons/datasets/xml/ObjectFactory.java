package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface
 * and Java element interface in the com.torlatro.commons.datasets.xml package.
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torlatro.commons.datasets.xml
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DataLinkDef }
     */
    public DataLinkDef createDataLinkDef() {
        // JAXB looks up this @XmlRegistry class when a context is created from this package name.
        // Classes without a factory method here, such as CaseManagementOptionsDef and
        // IdFormatOptionsDef, are bound through the fields that reference them. Each method
        // returns a new, empty instance whose fields are null, false or 0.
        return new DataLinkDef();
    }

    /**
     * Create an instance of {@link DataLinksDef }
     */
    public DataLinksDef createDataLinksDef() {
        return new DataLinksDef();
    }

    /**
     * Create an instance of {@link DatasetDef }
     */
    public DatasetDef createDataset() {
        // This method is named createDataset rather than createDatasetDef like the others, but it
        // still returns the root DatasetDef.
        return new DatasetDef();
    }

    /**
     * Create an instance of {@link DefinitionDef }
     */
    public DefinitionDef createDefinitionDef() {
        return new DefinitionDef();
    }

    /**
     * Create an instance of {@link FormLinkDef }
     */
    public FormLinkDef createFormLinkDef() {
        return new FormLinkDef();
    }

    /**
     * Create an instance of {@link FormLinksDef }
     */
    public FormLinksDef createFormLinksDef() {
        return new FormLinksDef();
    }

    /**
     * Create an instance of {@link InstanceDef }
     */
    public InstanceDef createInstanceDef() {
        return new InstanceDef();
    }

}
