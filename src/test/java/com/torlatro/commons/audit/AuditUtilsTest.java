package com.torlatro.commons.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryControllerTest;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONObject;
import org.junit.Test;

/** Audit state kept as attributes of a loaded form's instance root. */
public class AuditUtilsTest {

	@Test
	public void storesLongValuesInPartsAndClearsThem() throws Exception {
		FormDef form = FormEntryControllerTest.load(null);
		FormEntryController controller = new FormEntryController(new FormEntryModel(form));
		form.initialize(true, new InstanceInitializationFactory());
		TreeElement root = form.getMainInstance().getRoot();

		String log = StringUtils.repeat("0123456789", 4000);
		AuditUtils.setPhoneCallLog(root, log);
		assertEquals(16384, root.getAttributeValue(null, "phoneCallLog_1").length());
		assertEquals(7232, root.getAttributeValue(null, "phoneCallLog_2").length());
		assertEquals(log, AuditUtils.getPhoneCallLog(root));
		AuditUtils.setPhoneCallLog(root, log.substring(0, 20000));
		assertNull(root.getAttribute(null, "phoneCallLog_2"));
		assertEquals(log.substring(0, 20000), AuditUtils.getPhoneCallLog(root));
		AuditUtils.clearPhoneCallLog(root);
		assertNull(root.getAttribute(null, "phoneCallLog"));
		assertNull(root.getAttribute(null, "phoneCallLog_1"));
		assertEquals("", AuditUtils.getPhoneCallLog(root));

		controller.stepToNextEvent();
		controller.stepToNextEvent();
		controller.stepToNextEvent();
		FormEntryPrompt color = controller.getModel().getQuestionPrompt();
		AuditUtils.updateChoicesAuditMap(color, Arrays.asList("red", "blue"), Arrays.asList("Red", "Blue"), root);
		JSONObject colorChoices = AuditUtils.getChoicesAuditMap(root).getJSONObject("/hh/color");
		assertEquals("[\"red\",\"blue\"]", colorChoices.getJSONArray("v").toString());
		assertEquals("[\"Red\",\"Blue\"]", colorChoices.getJSONArray("l").toString());
		AuditUtils.clearChoicesAuditMap(root);
		assertEquals(0, AuditUtils.getChoicesAuditMap(root).length());
	}
}
