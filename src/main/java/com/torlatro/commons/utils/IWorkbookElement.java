package com.torlatro.commons.utils;

import java.util.List;

/**
 * Interface for elements which are expected to be included in AppForms or foms workbooks
 * 
 */
public interface IWorkbookElement<T extends IWorkbookElement<T>>
	{

	List<T> getChildren();

	/**
	 * @return may be null
	 */
	Object getId();

	/**
	 * Defines the position of the element within a group of elements
	 * 
	 * @return
	 */
	float getOrdinal();

	/**
	 * Returns the parent element object if the element is nested at a finer granulation level (row-level vs field-level)
	 * 
	 * @return null if there is none (may be because of bad configuration data)
	 */
	T getParentElement();

	/**
	 * @return may be {@code null}. If not - corresponds to the id of the parent group (): 0 being the root group.
	 */
	Integer getParentGroupId();

	/**
	 * if the element is intended for visualization
	 * 
	 * @return
	 */
	boolean isVisible();

	/**
	 * @param parentElement
	 *            the parentElement to set
	 */
	void setParentElement(T parentElement);

	/**
	 * @param isVisible
	 *            the isVisible to set
	 */
	void setVisible(boolean isVisible);

	}
