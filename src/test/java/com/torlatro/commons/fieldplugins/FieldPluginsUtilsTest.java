package com.torlatro.commons.fieldplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldPluginsUtilsTest {

	@Test
	public void namesPluginsFromTheirZipFiles() {
		String name = FieldPluginsUtils.extractPluginName("Signature-Pad.fieldplugin.zip");
		assertEquals("signature-pad", name);
		assertEquals("fieldplugin-signature-pad", FieldPluginsUtils.getPluginDirName(name));
		assertTrue(FieldPluginsUtils.isValidFieldPluginName(name));
		assertFalse(FieldPluginsUtils.isValidFieldPluginName("1pad"));
	}

}
