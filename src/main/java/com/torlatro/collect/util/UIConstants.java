/*
 * Holds two color ints, parsed from hex strings once when the class loads.
 */
package com.torlatro.collect.util;

import android.graphics.Color;

public final class UIConstants {

	public static final Integer REQUIRED_AND_EMPTY_COLOR = Color.parseColor("#B40404");
	
	public static final Integer REQUIRED_AND_FILLED_COLOR = Color.parseColor("#088A08");
	
}
