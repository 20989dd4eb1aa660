package com.torlatro.commons.datasets;

import com.torlatro.commons.datasets.xml.DatasetDef;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Writes a dataset definition's JAXB model as an XML document (root element dataset).
 */
public class DatasetDefinitionSerializer {

	public String serializeDatasetDefinition(DatasetDef datasetDef) throws DatasetException {
		try {
			StringWriter writer = new StringWriter();
			JAXBContext.newInstance(DatasetDef.class).createMarshaller().marshal(datasetDef, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new DatasetException(ErrorCodes.E601, e.getMessage(), e);
		}
	}

}
