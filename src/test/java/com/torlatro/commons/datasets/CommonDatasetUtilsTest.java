package com.torlatro.commons.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torlatro.commons.datasets.fieldmapping.FieldUpdateLogicAction;
import com.torlatro.commons.datasets.fieldmapping.FieldUpdateLogicOptions;
import com.torlatro.commons.datasets.fieldmapping.Position;
import com.torlatro.commons.datasets.json.DatasetUpdateOrderField;
import com.torlatro.commons.datasets.xml.DatasetDef;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.SAXException;

public class CommonDatasetUtilsTest {

	@Test
	public void mergesAServerUpdateOrderIntoTheLocalRecord() {
		Map<String, String> local = new LinkedHashMap<String, String>();
		local.put("visits", "2");
		local.put("notes", "first");
		local.put("name", "Ana");

		Map<String, String> merged = CommonDatasetUtils.updateDataFeed(local, Arrays.asList(
				new DatasetUpdateOrderField("visits", "3", FieldUpdateLogicAction.ADD_TO_NUMERIC_VALUE, null),
				new DatasetUpdateOrderField("notes", "second", FieldUpdateLogicAction.CONCATENATE_TO_TEXT,
						new FieldUpdateLogicOptions("; ", Position.BEGINNING)),
				new DatasetUpdateOrderField("name", "Ann")));

		assertEquals("5", merged.get("visits"));
		assertEquals("second; first", merged.get("notes"));
		assertEquals("Ann", merged.get("name"));
	}

	@Test
	public void readsAndWritesDatasetDefinitions() throws Exception {
		String xml = "<dataset><definition><id>hh</id><title>Households</title><datasetType>SERVER</datasetType>"
				+ "<dataLinks><dataLink><dataLinkClass>FORM</dataLinkClass><linkObjectId>survey</linkObjectId></dataLink></dataLinks>"
				+ "<uniqueRecordField>key</uniqueRecordField></definition></dataset>";
		DatasetDef def = CommonDatasetUtils.parseDatasetDefinition(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("Households", def.getDefinition().getTitle());

		String written = CommonDatasetUtils.serializeDatasetDefinition(def);
		DatasetDef reread = CommonDatasetUtils.parseDatasetDefinition(new ByteArrayInputStream(written.getBytes("UTF-8")));
		assertEquals("key", reread.getDefinition().getUniqueRecordField());
		assertEquals(written, CommonDatasetUtils.serializeDatasetDefinition(reread));
	}

	@Test
	public void aValueThatDoesNotFitItsUpdateLogicIsReplacedOrKept() {
		Map<String, String> local = new LinkedHashMap<String, String>();
		local.put("count", "n/a");
		local.put("price", "1.5");
		local.put("notes", "first");
		local.put("remark", "kept");
		local.put("other", "x");

		Map<String, String> merged = CommonDatasetUtils.updateDataFeed(local, Arrays.asList(
				new DatasetUpdateOrderField("count", "4", FieldUpdateLogicAction.ADD_TO_NUMERIC_VALUE, null),
				new DatasetUpdateOrderField("price", "2.25", FieldUpdateLogicAction.ADD_TO_NUMERIC_VALUE, null),
				new DatasetUpdateOrderField("notes", "second", FieldUpdateLogicAction.CONCATENATE_TO_TEXT, null),
				new DatasetUpdateOrderField("remark", null, FieldUpdateLogicAction.CONCATENATE_TO_TEXT, null)));

		assertEquals("4", merged.get("count"));
		assertEquals("3.75", merged.get("price"));
		assertEquals("first|second", merged.get("notes"));
		assertEquals("kept", merged.get("remark"));
		assertFalse(merged.containsKey("other"));
	}

	@Test
	public void aNumberFollowedByTextIsNotAddedTo() {
		Map<String, String> local = new LinkedHashMap<String, String>();
		local.put("weight", "10 kg");
		assertEquals("3", CommonDatasetUtils.updateDataFeed(local, Arrays.asList(new DatasetUpdateOrderField("weight", "3",
				FieldUpdateLogicAction.ADD_TO_NUMERIC_VALUE, null))).get("weight"));
	}

	@Test
	public void definitionsAreCheckedAgainstTheSchema() throws Exception {
		String definition = "<dataset><definition><id>hh</id>%s<datasetType>SERVER</datasetType>"
				+ "<formLinks><formLink><formId>survey</formId></formLink></formLinks><uniqueRecordField>key</uniqueRecordField></definition></dataset>";
		CommonDatasetUtils.validateDatasetDefinitionAgainstTheSchema(
				new ByteArrayInputStream(String.format(definition, "<title>Households</title>").getBytes("UTF-8")));
		try {
			CommonDatasetUtils.validateDatasetDefinitionAgainstTheSchema(new ByteArrayInputStream(String.format(definition, "").getBytes("UTF-8")));
			fail("a definition without a title");
		} catch (SAXException expected) {
		}
	}

}
