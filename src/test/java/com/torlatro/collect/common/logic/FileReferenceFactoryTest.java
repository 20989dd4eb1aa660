package com.torlatro.collect.common.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.elrovex.core.reference.InvalidReferenceException;
import org.elrovex.core.reference.ReferenceManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReferenceFactoryTest {
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @Test
    public void resolvesMediaReferencesToTheFilesOnDisk() throws Exception {
        File image = media.newFile("Red.PNG");
        ReferenceManager manager = new ReferenceManager();
        new FileReferenceFactory(manager, media.getRoot().getPath());
        manager.addRootTranslator("jr://images/", "jr://file/");
        assertEquals(image.getPath(), manager.DeriveReference("jr://images/red.png").getLocalURI());
        assertEquals(new File(media.getRoot(), "sub/x.mp4").getPath(), manager.DeriveReference("jr://file/sub/x.mp4").getLocalURI());
        try {
            manager.DeriveReference("jr://audio/a.mp3");
            fail();
        } catch (InvalidReferenceException expected) {
        }
    }
}
