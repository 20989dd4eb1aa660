/*
 * Holds one table cell: a serializable display value, an optional model object of type T, an
 * optional label and a relevance flag. Everything but relevance is fixed at construction.
 */
package com.torlatro.collect.common.table;

import java.io.Serializable;

public class CellModel<T> {

    private final Serializable data;
    private final T modelObject;
    private boolean relevant;
    private final String promptNewRepeatLabel;

    public CellModel(Serializable data, T modelObject) {
        this(data, modelObject, null);
    }

    /**
     * Every cell starts relevant; only setRelevant changes that, and the relevance flag is the one
     * mutable field.
     */
    public CellModel(Serializable data, T modelObject, String promptNewRepeatLabel) {
        this.data = data;
        this.modelObject = modelObject;
        this.relevant = true;
        this.promptNewRepeatLabel = promptNewRepeatLabel;
    }

    /**
     * Wraps data in single quotes; a null value prints as 'null'.
     */
    @Override
    public String toString() {
        return "CellModel{" +
                "data='" + data + '\'' +
                ", modelObject=" + modelObject +
                ", relevant=" + relevant +
                ", promptNewRepeatLabel=" + promptNewRepeatLabel +
                '}';
    }

    public Serializable getData() {
        return data;
    }

    public T getModelObject() {
        return modelObject;
    }

    public String getPromptNewRepeatLabel() {
        return promptNewRepeatLabel;
    }

    public boolean isRelevant() {
        return relevant;
    }

    public void setRelevant(boolean relevant) {
        this.relevant = relevant;
    }
}
