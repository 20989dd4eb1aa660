package com.torlatro.commons.datasets;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *         Enumeration of different dataset publishing actions.
 */
public enum DatasetUpdateOrderAction implements Serializable {
	/**
	 * get() looks actions up by these numbers, not by ordinal, so reordering the constants keeps
	 * it correct. The numbers must stay distinct, or a later one replaces an earlier one in
	 * lookup.
	 */
	RESET(-1), DELETE(0), UPSERT(1);

	private final int actionValue;

	DatasetUpdateOrderAction(int actionValue) {
		this.actionValue = actionValue;
	}

	/**
	 * Filled once in the static block and only read after that.
	 */
	private static final Map<Integer, DatasetUpdateOrderAction> lookup = new HashMap<Integer, DatasetUpdateOrderAction>();
	static {
		for (DatasetUpdateOrderAction action : DatasetUpdateOrderAction.values()) {
			lookup.put(action.getValue(), action);
		}
	}

	/**
	 * @param value the numeric value of the action
	 * @return the action with the given value, taken from the predefined lookup table
	 * @throws IllegalArgumentException in case value is not found in any enumeration
	 */
	public static DatasetUpdateOrderAction get(int value) {
		// Any value other than -1, 0 or 1 throws.
		DatasetUpdateOrderAction action = lookup.get(value);
		if (action == null) {
			throw new IllegalArgumentException("Invalid update logic action");
		}
		return action;
	}

	public int getValue() {
		return actionValue;
	}
}
