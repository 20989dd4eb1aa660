package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;

import com.torlatro.collect.common.logic.WorkbookElement;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class WorkbookUtilsTest {

	@Test
	public void linksFieldsIntoVisibleGroupsByOrdinal() {
		WorkbookElement root = new WorkbookElement(0, null, 0, "root");
		WorkbookElement household = new WorkbookElement(1, 0, 1, "household");
		WorkbookElement empty = new WorkbookElement(2, 0, 2, "empty");
		WorkbookElement age = new WorkbookElement("age", 1, 2, "age");
		WorkbookElement name = new WorkbookElement("name", 1, 1, "name");

		WorkbookElement tree = WorkbookUtils.buildWorkbook(Arrays.asList(age, name), Collections.<WorkbookElement>emptyList(),
				Arrays.asList(root, household, empty));

		// The root's only remaining child group becomes the root.
		assertEquals(household, tree);
		assertEquals(Arrays.asList(name, age), tree.getChildren());
	}

}
