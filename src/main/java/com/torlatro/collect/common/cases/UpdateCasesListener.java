/*
 * Callback for progress messages and an update's final CasesUpdateResult.
 */
package com.torlatro.collect.common.cases;

public interface UpdateCasesListener {
    void onCasesUpdateResult(CasesUpdateResult result);

    void onProgress(String message);
}
