package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.junit.Test;

public class RandomizedChoicesUtilsTest {

	private static List<String> values(List<SelectChoice> choices) {
		List<String> values = new ArrayList<>();
		for (SelectChoice choice : choices) {
			values.add(choice.getValue());
		}
		return values;
	}

	@Test
	public void shufflesTheChoicesOfASelectAsItsSeedDecides() {
		assertNull(RandomizedChoicesUtils.getRandomizedExpression("minimal"));
		assertNotNull(RandomizedChoicesUtils.getRandomizedExpression("randomized minimal"));

		// appearance "minimal randomized(/w/name, 1, 1)": seeded by the name, first and last choice kept in place
		FormEntryPrompt prompt = AppearanceUtilsTest.prompt(2);
		XPathFuncExpr expression = RandomizedChoicesUtils.getRandomizedExpression(prompt.getAppearanceHint());
		List<SelectChoice> choices = prompt.getSelectChoices();
		List<SelectChoice> shuffled = RandomizedChoicesUtils.randomizeChoices(expression, prompt, choices);
		assertEquals("[0, a, b, c, d, f, o]", values(choices).toString());
		assertEquals("[0, f, d, b, c, a, o]", values(shuffled).toString());
	}
}
