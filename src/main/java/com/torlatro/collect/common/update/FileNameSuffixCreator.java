package com.torlatro.collect.common.update;

/**
 * Supplies the extra part added to a generated file name.
 */
public interface FileNameSuffixCreator {
    /**
     * Generates extra part of file name.
     *
     * @return Returns suffix string.
     */
    String createSuffix();
}
