package com.torlatro.collect.common.external;

import java.util.List;

import org.elrovex.core.model.SelectChoice;

/**
 * What search() gives: the choices built from the matching rows, and whether rows with a blank
 * value were left out.
 */
public class ExternalChoicesResult {

    private final List<SelectChoice> selectChoices;
    private final boolean blankValuesWereFound;

    public ExternalChoicesResult(List<SelectChoice> selectChoices, boolean blankValuesWereFound) {
        this.selectChoices = selectChoices;
        this.blankValuesWereFound = blankValuesWereFound;
    }

    public List<SelectChoice> getSelectChoices() {
        return selectChoices;
    }

    public boolean isBlankValuesWereFound() {
        return blankValuesWereFound;
    }
}
