package com.torlatro.commons.datasets;

import com.torlatro.commons.datasets.xml.DatasetDef;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads a dataset definition XML document (root element dataset) into its JAXB model.
 */
public class DatasetDefinitionReader {

	public DatasetDef parseDatasetDefinition(InputStream is) throws DatasetException {
		try {
			return (DatasetDef) JAXBContext.newInstance(DatasetDef.class).createUnmarshaller().unmarshal(is);
		} catch (JAXBException e) {
			throw new DatasetException(ErrorCodes.E601, e.getMessage(), e);
		}
	}

}
