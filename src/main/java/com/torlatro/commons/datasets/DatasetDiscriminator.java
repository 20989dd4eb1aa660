package com.torlatro.commons.datasets;

/**
 * What a dataset holds, as the server's dataset list says: cases, enumerators or plain data.
 */
public enum DatasetDiscriminator {
    CASES,
    ENUMERATORS,
    DATA
}
