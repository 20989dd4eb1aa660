package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlatro.commons.json.AttachmentsInfo;

import org.junit.Test;

public class FormInfoTest {

	static final String DESCRIPTION = "{\"datasets\":[{\"id\":\"hh\",\"title\":\"Households\",\"version\":3,\"timestamp\":100}],"
			+ "\"files\":[{\"filename\":\"logo.png\",\"timestamp\":5}],\"enumeratorsDatasetId\":\"enums\"}";

	@Test
	public void keysAndOrdersFormVersionsWithTheirDatasets() throws Exception {
		AttachmentsInfo attachments = AttachmentsInfo.constructAttachmentsInfo(DESCRIPTION);
		FormInfo v1 = new FormInfo("survey", "1", attachments);
		assertTrue(v1.getKey().matches("survey@1@[0-9a-f]{32}"));
		assertEquals("1", FormInfo.fromKey(v1.getKey()).getFormMeta().getVersion());

		// The app replaces a form when isVersionNewer(existing, candidate) holds.
		assertTrue(FormInfo.isVersionNewer(v1, new FormInfo("survey", "2", attachments)));
		assertFalse(FormInfo.isVersionNewer(new FormInfo("survey", "2", attachments), v1));
		FormInfo newerDataset = new FormInfo("survey", "1",
				AttachmentsInfo.constructAttachmentsInfo(DESCRIPTION.replace("\"timestamp\":100", "\"timestamp\":200")));
		assertTrue(FormInfo.isVersionNewer(v1, newerDataset));
		assertFalse(FormInfo.isVersionNewerExcludingDatasets(v1, newerDataset));

		AttachmentsInfo reread = AttachmentsInfo.constructAttachmentsInfo(AttachmentsInfo.toJson(attachments));
		assertEquals(v1.getKey(), new FormInfo("survey", "1", reread).getKey());
		assertEquals("enums", reread.getEnumeratorsDatasetId());
		assertEquals(new FormInfo("survey", "1", new AttachmentsInfo()).getKey(), new FormInfo("survey", "1").getKey());
	}

}
