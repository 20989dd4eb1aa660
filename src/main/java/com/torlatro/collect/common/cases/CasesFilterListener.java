/*
 * Receives a filter string to apply, or a request to clear it.
 */
package com.torlatro.collect.common.cases;

public interface CasesFilterListener {
    void applyFilter(String filter);

    void clearFilter();
}
