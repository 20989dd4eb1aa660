/*
 * Describes one form field as FormField does, and also keeps the submission node it came from and
 * that node's parent so callers can reach the underlying tree. Both constructors end in the
 * list-based one, which hands every property to FormField and then stores the two nodes.
 */
package com.torlatro.commons.forms;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;
import java.util.Map;

import org.elrovex.core.model.instance.AbstractTreeElement;
import org.elrovex.core.model.instance.TreeElement;

public class JRFormField extends FormField
{

	private TreeElement current;
	private AbstractTreeElement parent;

	public JRFormField(TreeElement current, AbstractTreeElement parent, String fullName, int type,
			int controlType, String caption, String constraint, boolean required, boolean readOnly,
			boolean repeatable, boolean subGroupParent, int repeatGroupLevel, Map<String, String> choices,
			boolean retrieved, boolean publishable, String appearance, boolean preloaded)
	{
		// A single full name is wrapped with createSingletonList and passed on, so both
		// constructors set up FormField the same way.
		this(current, parent, createSingletonList(fullName), type, controlType, caption, constraint,
				required, readOnly, repeatable, subGroupParent, repeatGroupLevel, choices, retrieved, publishable,
				appearance, preloaded);
	}

	public JRFormField(TreeElement current, AbstractTreeElement parent, List<String> fullName, int type,
			int controlType, String caption, String constraint, boolean required, boolean readOnly,
			boolean repeatable, boolean subGroupParent, int repeatGroupLevel, Map<String, String> choices,
			boolean retrieved, boolean publishable, String appearance, boolean preloaded)
	{
		super(fullName, type, controlType, caption, constraint, required, readOnly, repeatable, subGroupParent,
				repeatGroupLevel, choices, retrieved, publishable, appearance, preloaded);
		// The nodes are stored through the setters after FormField is built; the setters store
		// whatever they are given, null included.
		this.setCurrent(current);
		this.setParent(parent);
	}

	public TreeElement getCurrent()
	{
		return current;
	}

	public AbstractTreeElement getParent()
	{
		return parent;
	}

	public void setCurrent(TreeElement current)
	{
		this.current = current;
	}

	public void setParent(AbstractTreeElement parent)
	{
		this.parent = parent;
	}

}
