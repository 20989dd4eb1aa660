package com.torlatro.collect.common.listeners;

/**
 * Told when a DeleteFormsTask has finished, with the number of blank forms it deleted.
 */
public interface DeleteFormsListener {

    void deleteComplete(int deletedForms);
}
