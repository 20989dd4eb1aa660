package com.torlatro.collect.common;

import com.torlatro.collect.common.logic.FormController;

/**
 * Anything that can hand out the FormController it works with.
 */
public interface BaseCollect {
	
	public FormController getFormController();
}
