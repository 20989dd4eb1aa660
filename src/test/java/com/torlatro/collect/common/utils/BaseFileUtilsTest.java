package com.torlatro.collect.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseFileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsAFormsTitleIdVersionAndSubmission() throws Exception {
        String xml = IOUtils.toString(getClass().getResourceAsStream("/forms/household.xml"), StandardCharsets.UTF_8)
                .replace("</model>", "<submission action=\"https://example.org/submit\" base64RsaPublicKey=\" KEY \"/></model>");
        File form = folder.newFile("household.xml");
        FileUtils.writeStringToFile(form, xml, StandardCharsets.UTF_8);
        FormMeta meta = BaseFileUtils.parseXML(form);
        assertEquals("Household", meta.getTitle());
        assertEquals("household", meta.getId());
        assertEquals("3", meta.getVersion());
        assertEquals("https://example.org/submit", meta.getSubmissionUri());
        assertEquals("KEY", meta.getBase64RsaPubliKey());
    }
}
