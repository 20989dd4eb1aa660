package com.torlatro.commons.datasets.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for definitionDef complex type.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "definitionDef", propOrder = {
    "id",
    "title",
    "datasetType",
    "fieldNames",
    "formLinks",
    "dataLinks",
    "caseManagementOptions",
    "idFormatOptions",
    "discriminator",
    "uniqueRecordField",
    "allowOfflineUpdates"
})
public class DefinitionDef {

    // Fields are declared alphabetically, but XML order is the propOrder list, starting with id,
    // title and datasetType. Reordering fields changes nothing in the output, but propOrder must
    // name every field exactly once. allowOfflineUpdates is primitive, so it reads as false when
    // missing and is always written.
    protected boolean allowOfflineUpdates;
    // caseManagementOptions, dataLinks, discriminator, formLinks and idFormatOptions are optional
    // and null when their elements are absent.
    protected CaseManagementOptionsDef caseManagementOptions;
    protected DataLinksDef dataLinks;
    @XmlElement(required = true)
    protected DatasetTypeDef datasetType;
    protected DiscriminatorDef discriminator;
    // fieldNames is held as one string, not a list, and this class does not split it.
    protected String fieldNames;
    protected FormLinksDef formLinks;
    // id, title and datasetType are marked required only for schema purposes. Input read without
    // validation can still leave them null.
    @XmlElement(required = true)
    protected String id;
    protected IdFormatOptionsDef idFormatOptions;
    @XmlElement(required = true)
    protected String title;
    // Optional string, null when absent. Nothing here checks it against fieldNames.
    protected String uniqueRecordField;

    /**
     * Gets the value of the caseManagementOptions property.
     * 
     * @return
     *     possible object is
     *     {@link CaseManagementOptionsDef }
     *     
     */
    public CaseManagementOptionsDef getCaseManagementOptions() {
        return caseManagementOptions;
    }

    /**
     * Gets the value of the dataLinks property.
     * 
     * @return
     *     possible object is
     *     {@link DataLinksDef }
     *     
     */
    public DataLinksDef getDataLinks() {
        return dataLinks;
    }

    /**
     * Gets the value of the datasetType property.
     * 
     * @return
     *     possible object is
     *     {@link DatasetTypeDef }
     *     
     */
    public DatasetTypeDef getDatasetType() {
        return datasetType;
    }

    /**
     * Gets the value of the discriminator property.
     * 
     * @return
     *     possible object is
     *     {@link DiscriminatorDef }
     *     
     */
    public DiscriminatorDef getDiscriminator() {
        return discriminator;
    }

    /**
     * Gets the value of the fieldNames property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldNames() {
        return fieldNames;
    }

    /**
     * Gets the value of the formLinks property.
     * 
     * @return
     *     possible object is
     *     {@link FormLinksDef }
     *     
     */
    public FormLinksDef getFormLinks() {
        return formLinks;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the value of the idFormatOptions property.
     * 
     * @return
     *     possible object is
     *     {@link IdFormatOptionsDef }
     *     
     */
    public IdFormatOptionsDef getIdFormatOptions() {
        return idFormatOptions;
    }

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the value of the uniqueRecordField property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUniqueRecordField() {
        return uniqueRecordField;
    }

    /**
     * Gets the value of the allowOfflineUpdates property.
     * 
     */
    public boolean isAllowOfflineUpdates() {
        return allowOfflineUpdates;
    }

    /**
     * Sets the value of the allowOfflineUpdates property.
     * 
     */
    public void setAllowOfflineUpdates(boolean value) {
        this.allowOfflineUpdates = value;
    }

    /**
     * Sets the value of the caseManagementOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link CaseManagementOptionsDef }
     *     
     */
    public void setCaseManagementOptions(CaseManagementOptionsDef value) {
        this.caseManagementOptions = value;
    }

    /**
     * Sets the value of the dataLinks property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataLinksDef }
     *     
     */
    public void setDataLinks(DataLinksDef value) {
        this.dataLinks = value;
    }

    /**
     * Sets the value of the datasetType property.
     * 
     * @param value
     *     allowed object is
     *     {@link DatasetTypeDef }
     *     
     */
    public void setDatasetType(DatasetTypeDef value) {
        this.datasetType = value;
    }

    /**
     * Sets the value of the discriminator property.
     * 
     * @param value
     *     allowed object is
     *     {@link DiscriminatorDef }
     *     
     */
    public void setDiscriminator(DiscriminatorDef value) {
        this.discriminator = value;
    }

    /**
     * Sets the value of the fieldNames property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldNames(String value) {
        this.fieldNames = value;
    }

    /**
     * Sets the value of the formLinks property.
     * 
     * @param value
     *     allowed object is
     *     {@link FormLinksDef }
     *     
     */
    public void setFormLinks(FormLinksDef value) {
        this.formLinks = value;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Sets the value of the idFormatOptions property.
     * 
     * @param value
     *     allowed object is
     *     {@link IdFormatOptionsDef }
     *     
     */
    public void setIdFormatOptions(IdFormatOptionsDef value) {
        this.idFormatOptions = value;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Sets the value of the uniqueRecordField property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUniqueRecordField(String value) {
        this.uniqueRecordField = value;
    }

}
