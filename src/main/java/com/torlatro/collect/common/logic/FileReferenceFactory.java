package com.torlatro.collect.common.logic;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.reference.PrefixedRootFactory;
import org.elrovex.core.reference.Reference;
import org.elrovex.core.reference.ReferenceManager;

/**
 * ReferenceFactory for references which are to files on disk
 */
public class FileReferenceFactory extends PrefixedRootFactory {
    String localRoot;

    public FileReferenceFactory(ReferenceManager manager, String localRoot) {
        super(manager, new String[]{"file"});
        this.localRoot = localRoot;
    }

    @Override
    protected Reference factory(String uri, String terminal) {
        /*
         * The case used for a file name in the form can differ from the case of the actual file
         * (e.g. "xyz.Mp4" vs "xyz.mp4"). Look for a file in the local root whose name matches
         * ignoring case and use its actual name in the reference.
         */
        if (localRoot != null) {
            // For "media/xyz.Mp4", lastToken is "xyz.Mp4" and prefix is "media/". A file named
            // "xyz.mp4" in the local root turns the uri into "media/xyz.mp4".
            String lastToken = StringUtils.substringAfterLast(uri, "/");
            String prefix = StringUtils.substringBeforeLast(uri, lastToken);
            File localDir = new File(localRoot);
            if (localDir.exists()) {
                File[] files = localDir.listFiles();
                // listFiles() returns null if the path is not a directory or cannot be read; the
                // uri is then left unchanged.
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().equalsIgnoreCase(lastToken)) {
                            uri = prefix + f.getName();
                            // The first case-insensitive match wins. The order of listFiles() is
                            // not defined, so names differing only in case may resolve to either
                            // file.
                            break;
                        }
                    }
                }
            }
        }
        // Reached with the original uri when localRoot is null or no file name matched.
        return new FileReference(localRoot, uri);
    }
}
