package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torlatro.commons.audit.AuditFieldClass;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.util.LinkedHashMap;
import java.util.Map;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Test;

public class AppearanceUtilsTest {

	enum Audit implements AuditFieldClass {
		TEXT("text"), STAT("stat_lux_");

		final String definition;

		Audit(String definition) {
			this.definition = definition;
		}

		public String getClassDefinition() {
			return definition;
		}
	}

	@Test
	public void parsesIntentsAndAuditProperties() throws Exception {
		String appearance = "ex:com.example.scan(mode='qr', limit=/data/max) minimal";
		assertEquals("com.example.scan", AppearanceUtils.extractIntentName(appearance));
		LinkedHashMap<String, String> parameters = AppearanceUtils.extractIntentParameters(appearance);
		assertEquals("{mode='qr', limit=/data/max}", parameters.toString());

		assertEquals(Audit.STAT, AppearanceUtils.getAuditClass("class=stat_lux_mean; p=50", Audit.values()));
		assertEquals("50", AppearanceUtils.getValue("p", "class=stat_lux_mean; p=50", ";", "="));
		assertNull(AppearanceUtils.getAuditClass("class=video", Audit.values()));
	}

	/** Opens the widgets test form, as the form loader does, and gives the prompt of its n-th question. */
	static FormEntryPrompt prompt(int question) {
		FormDef form = XFormUtils.getFormFromInputStream(AppearanceUtilsTest.class.getResourceAsStream("/forms/widgets.xml"));
		FormEntryController controller = new FormEntryController(new FormEntryModel(form));
		form.initialize(true, new InstanceInitializationFactory());
		for (int i = 0; i < question; i++) {
			controller.stepToNextEvent();
		}
		return controller.getModel().getQuestionPrompt();
	}

	@Test
	public void evaluatesFieldPluginParametersAgainstTheInstance() throws Exception {
		FormEntryPrompt prompt = prompt(1);
		FieldPluginParameters parameters = AppearanceUtils.extractFieldPluginParameters(prompt);
		assertEquals("stars", parameters.getName());
		parameters.evaluateParameters(prompt);
		Map<String, Object> values = new LinkedHashMap<>();
		for (Parameter parameter : parameters.getParameterList()) {
			values.put(parameter.getKey(), parameter.getValue());
		}
		assertEquals("{max=4.0, label=Rate it, who=Ann!, age=30.0, none=null}", values.toString());

		LinkedHashMap<String, String> unknown = new LinkedHashMap<>();
		unknown.put("x", "nosuch(1)");
		try {
			AppearanceUtils.evaluateParamsKeyValueMap(unknown, prompt.getForm(), prompt.getIndex().getReference());
			fail();
		} catch (Exception expected) {
			assertEquals("Could not evaluate nosuch(1). function 'nosuch'", expected.getMessage());
		}
	}

	@Test
	public void rejectsRepeatedOrNamelessParameters() {
		for (String params : new String[] { "(a=1, a=2)", "(=1)", "(a)" }) {
			try {
				AppearanceUtils.extractParamsKeyValueMap(params);
				fail(params);
			} catch (Exception expected) {
			}
		}
	}

}
