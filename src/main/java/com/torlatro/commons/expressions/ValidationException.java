package com.torlatro.commons.expressions;

/**
 * An input of an expression builder is not valid; the widget is the one to show the message
 * beside.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Object widget;

	public ValidationException(String message, Object widget) {
		super(message);
		this.widget = widget;
	}

	public Object getWidget() {
		return widget;
	}

}
