package com.torlatro.collect.common.logic;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.reference.Reference;

/**
 * Reference to a file under a local root folder, made by FileReferenceFactory from a
 * "jr://file/..." URI.
 */
public class FileReference implements Reference {
    private final String localRoot;
    private final String path;

    public FileReference(String localRoot, String path) {
        this.localRoot = localRoot;
        this.path = path;
    }

    @Override
    public String getLocalURI() {
        return new File(localRoot, StringUtils.removeStart(path, "jr://file/")).getPath();
    }
}
