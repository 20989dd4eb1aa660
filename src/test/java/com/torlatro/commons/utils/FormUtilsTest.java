package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlatro.commons.forms.FormFieldRetrieverJRImpl;
import com.torlatro.commons.forms.JRFormField;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.elrovex.core.model.FormDef;
import org.junit.Before;
import org.junit.Test;
import org.opendatakit.aggregate.datamodel.FormElementModel.ElementType;

/** Listing the fields of a form definition (the test form of FormEntryControllerTest). */
public class FormUtilsTest {
	private FormDef formDef;

	@Before
	public void setUp() throws Exception {
		formDef = FormUtils.parse(IOUtils.toString(getClass().getResourceAsStream("/forms/household.xml"), StandardCharsets.UTF_8));
	}

	@Test
	public void namesTheFieldsOfAKind() {
		assertEquals(new HashSet<>(Arrays.asList("member")), FormUtils.getFieldNames(formDef, ElementType.REPEAT));
		assertEquals(new HashSet<>(Arrays.asList("color", "city")), FormUtils.getFieldNames(formDef, ElementType.SELECT1));
		assertEquals(new HashSet<>(Arrays.asList("age", "mage", "total")), FormUtils.getFieldNames(formDef, ElementType.INTEGER));
	}

	@Test
	public void listsFieldsWithCaptionsChoicesAndRules() {
		List<JRFormField> fields = new FormFieldRetrieverJRImpl(formDef, formDef.getMainInstance().getRoot(), false, false)
				.retrieveFields(true, true, false, f -> "French");
		Map<String, JRFormField> byName = new LinkedHashMap<>();
		for (JRFormField field : fields) {
			byName.put(field.longName(), field);
		}
		assertEquals("[name, age, adult, color, photo, details-pets, details-pet_label, details-city, member, mname, mage, total, "
				+ "meta-instanceID, meta-case]", byName.keySet().toString());
		assertEquals("Nom", byName.get("name").getCaption());
		assertTrue(byName.get("name").isRequired());
		assertEquals("Âge de ${name}", byName.get("age").getCaption());
		assertEquals(". <= 120", byName.get("age").getConstraint());
		assertEquals("{red=Rouge, blue=Blue}", byName.get("color").getChoices().toString());
		assertEquals("{p=Paris, l=Lyon}", byName.get("details-city").getChoices().toString());
		assertTrue(byName.get("member").isRepeatGroupField());
		assertTrue(byName.get("mage").isRepeatedField());
		assertEquals(1, byName.get("mage").getRepeatGroupCount());
	}
}
