/*
 * Pairs a case list with a CasesState; Lombok generates accessors and constructor.
 */
package com.torlatro.collect.common.cases;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FilteredOutCases {
    List<Case> caseList;
    CasesState casesState;
}
