package com.torlatro.commons.constraints;

import static org.junit.Assert.assertEquals;

import com.torlatro.commons.constraints.client.ConstraintTestRequest;
import com.torlatro.commons.constraints.client.ConstraintTestResponse;
import com.torlatro.commons.forms.client.FormField;

import java.util.Collections;
import java.util.Map;

import org.elrovex.form.api.FormEntryController;
import org.junit.Test;

public class ConstraintTesterImplTest {

	private ConstraintTestResponse test(String constraint, int type, String answer, boolean required, Map<String, String> prior) throws Exception {
		ConstraintTestRequest request = new ConstraintTestRequest();
		request.setConstraint(constraint);
		request.setCurrentField(new FormField("age", type, 1));
		request.setAnswer(answer);
		request.setRequired(required);
		request.setPriorEntries(prior);
		return new ConstraintTesterImpl().testConstraint(request);
	}

	@Test
	public void givesTheStatusOfASampleAnswer() throws Exception {
		assertEquals(FormEntryController.ANSWER_OK, test(". > 5 and . < 100", 2, "7", false, null).getAnswer());
		assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, test(". > 5 and . < 100", 2, "3", false, null).getAnswer());
		assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, test("string-length(.) < 3", 1, "abcd", false, null).getAnswer());
		Map<String, String> prior = Collections.singletonMap("min", "2.5");
		assertEquals(FormEntryController.ANSWER_OK, test(". > ${min}", 3, "3", false, prior).getAnswer());
		assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, test(". > ${min}", 3, "2", false, prior).getAnswer());
		assertEquals(FormEntryController.ANSWER_OK, test(". > 5", 2, "", false, null).getAnswer());
		assertEquals(FormEntryController.ANSWER_REQUIRED_BUT_EMPTY, test(". > 5", 2, "", true, null).getAnswer());
	}

	@Test
	public void reportsAnswersAndConstraintsItCannotEvaluate() throws Exception {
		assertEquals(ConstraintTestResponse.INVALID_FIELD_TYPE_ANSWER, test(". > 5", 2, "abc", false, null).getAnswer());
		ConstraintTestResponse unknown = test("frobnicate(.)", 1, "x", false, null);
		assertEquals(ConstraintTestResponse.INVALID_CONSTRAINT_SYNTAX_ANSWER, unknown.getAnswer());
		assertEquals("function 'frobnicate'", unknown.getMessage());
		assertEquals(ConstraintTestResponse.INVALID_CONSTRAINT_SYNTAX_ANSWER, test(". >", 1, "x", false, null).getAnswer());
	}
}
