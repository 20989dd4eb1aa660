package com.torlatro.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void zipsAFolderAndUnzipsItBesideTheArchive() throws Exception {
		File source = temp.newFolder("cases");
		new File(source, "media").mkdir();
		Files.write(new File(source, "media/a.csv").toPath(), "id,name\n1,Ana\n".getBytes("UTF-8"));
		File zip = ZipUtils.zipFolder(source, temp.newFolder("out"));

		ZipUtils.unzip(new File[] { zip }, true, true, new MessageLogger() {
			public void debug(String msg) {
			}

			public void error(String msg) {
			}

			public void error(String msg, Exception exception) {
			}

			public void info(String msg) {
			}

			public void warn(String msg) {
			}
		});

		assertEquals("id,name\n1,Ana\n",
				new String(Files.readAllBytes(new File(zip.getParentFile(), "cases/media/a.csv").toPath()), "UTF-8"));
		assertFalse(zip.exists());
	}

}
