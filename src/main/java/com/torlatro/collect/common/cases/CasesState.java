/*
 * Three named states; FilteredOutCases pairs one with a case list.
 */
package com.torlatro.collect.common.cases;

public enum CasesState {
    ENUMERATORS_FEATURE_IS_ENABLED,
    ENUMERATORS_FEATURE_IS_NOT_ENABLED,
    WARNING_HAS_ENUMERATOR_VALUE_BUT_NOT_LINKED
}
