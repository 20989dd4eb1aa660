package com.torlatro.commons.expressions;

/**
 * Wraps an input widget of an expression builder: its text, and the widget itself, which a
 * ValidationException carries back so the message can be shown beside it.
 */
public interface UIWrapper<W> {

	String getText();

	W getWidget();

}
