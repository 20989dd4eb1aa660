package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CollectSettingsUtilsTest {

	@Test
	public void decryptsWhatWasEncryptedForTheSameServerAndRole() throws Exception {
		String settings = "{\"server_url\":\"http://127.0.0.1:7968\"}";
		String encrypted = CollectSettingsUtils.encryptCollectSettings("demo", "7", settings.getBytes("UTF-8"));

		assertEquals(settings, new String(CollectSettingsUtils.decryptCollectSettings("demo", "7", encrypted), "UTF-8"));
		try {
			CollectSettingsUtils.decryptCollectSettings("demo", "8", encrypted);
			fail("another role's key decrypted the settings");
		} catch (Exception expected) {
		}
	}

}
