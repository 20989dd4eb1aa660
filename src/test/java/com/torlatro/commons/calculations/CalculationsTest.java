package com.torlatro.commons.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.torlatro.commons.expressions.UIWrapper;
import com.torlatro.commons.expressions.ValidationException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CalculationsTest {

	/** A text box of the builder: the widget is the box's name. */
	static UIWrapper<String> box(final String name, final String text) {
		return new UIWrapper<String>() {
			public String getText() {
				return text;
			}

			public String getWidget() {
				return name;
			}
		};
	}

	private static final CalculationOperand FIELD = new MutableCalculationOperand("Form field", true);
	private static final CalculationOperand VALUE = new MutableCalculationOperand("Value", false);

	@Test
	public void buildsCalculationsFromOperands() throws Exception {
		CalculationOperand selected = Calculations.getSelectedOperand("FORM_FIELD", Arrays.asList(VALUE, FIELD));
		String price = Calculations.getOperand(true, true, selected, box("field", "price"), box("value", ""));
		String quantity = Calculations.getOperand(true, true, VALUE, box("field", ""), box("value", "3"));
		assertEquals("${price} * 3", Calculations.multiplication(price, quantity));
		assertEquals("concat(${a}, 'x')", Calculations.concatenate("${a}",
				Calculations.getOperand(true, false, VALUE, box("field", ""), box("value", "x")), "", ""));

		Map<String, String> indexes = new LinkedHashMap<String, String>();
		indexes.put("child", "2");
		assertEquals("indexed-repeat(${kids}, ${child}, 2)", Calculations.indexedRepeat("kids", indexes));
		assertEquals("jr:choice-name(selected-at(${fruits}, 1), '${fruits}')",
				Calculations.choiceMultipleLabel(box("field", "fruits"), box("position", "2")));
		assertEquals("pulldata('prices', concat('item_', string(index())), 'key', ${item})",
				Calculations.pullData(box("csv", " Prices.CSV"), box("pull", "item_#"), box("lookup", "key"), box("row", "item")));
		assertEquals("search('hh', 'contains', 'name', ${q}, 'village', ${v})", Calculations.search(box("csv", "hh.csv"), false,
				box("cols", "name"), box("text", "q"), "contains", box("fcol", "village"), box("ftext", "v")));
	}

	@Test
	public void rejectsInvalidOperandsOnTheirWidget() {
		assertInvalid("value", CalculationMessages.CALCULATION_NOT_NUMBERS, new Action() {
			public void run() throws ValidationException {
				Calculations.getOperand(true, true, VALUE, box("field", ""), box("value", "3a"));
			}
		});
		assertInvalid("field", CalculationMessages.CALCULATION_EMPTY_FIELD, new Action() {
			public void run() throws ValidationException {
				Calculations.getOperand(true, false, FIELD, box("field", ""), box("value", "1"));
			}
		});
		assertInvalid("position", CalculationMessages.CALCULATION_INVALID_POSITION_MESSAGE, new Action() {
			public void run() throws ValidationException {
				Calculations.choiceMultipleLabel(box("field", "fruits"), box("position", "101"));
			}
		});
		assertInvalid("csv", null, new Action() {
			public void run() throws ValidationException {
				Calculations.pullData(box("csv", ".csv"), box("pull", "a"), box("lookup", "b"), box("row", "c"));
			}
		});
		assertInvalid("ftext", CalculationMessages.CALCULATION_SEARCH_NO_FILTER_TEXT, new Action() {
			public void run() throws ValidationException {
				Calculations.search(box("csv", "hh"), false, box("cols", "name"), box("text", "q"), "matches",
						box("fcol", "village"), box("ftext", " "));
			}
		});
	}

	interface Action {
		void run() throws ValidationException;
	}

	private static void assertInvalid(String widget, String message, Action action) {
		try {
			action.run();
			fail("accepted");
		} catch (ValidationException e) {
			assertSame(widget, e.getWidget());
			if (message != null) {
				assertEquals(message, e.getMessage());
			}
		}
	}

}
