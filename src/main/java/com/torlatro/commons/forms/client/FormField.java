package com.torlatro.commons.forms.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormField implements Serializable {
	
	/**
	 * Stata variable names are cut to this many characters.
	 */
	private static final int MAX_STATA_FIELD_LEN = 32;
		
	private static final long serialVersionUID = 7722815881455678467L;
	
	private String caption;
	private String constraint = "";
	private Map<String, String> choices;
	private String appearance = "";
	
	// Used as a key to denote if this is a note field
	private boolean isNote;
	private boolean isRequired;
	private int type;
	private int control;
	private boolean isRepeatGroupField;
	private boolean isRepeatedField;
	private int repeatGroupCount;
	/** This holds the names of the fields in hierarchical order. The full name can be built by appending the field names, separated by the "-" character. */
	private List<String> names;
	/**
	 * Only setNames recomputes longName, so changing the list returned by getNames leaves it
	 * stale.
	 */
	private String longName = "";
	private boolean isMetadataField = false;
	private boolean exportable = true;
	
	private boolean publishable = false;

	public FormField() {
		setConstraint("");
		setMetadataField(false);
	}

	public FormField(String name, int type, int control) {
		this();
		this.setNames(createSingletonList(name));
		this.setType(type);
		this.setControl(control);
	}

	public FormField(String name, int type, int control, String caption, String constraint, boolean isRequired, boolean isNote, boolean isRepeatGroupField, boolean isRepeatedField, int repeatGroupCount, Map<String, String> choices, boolean exportable, boolean publishable, String appearance, boolean isMetadataField) {
		this(createSingletonList(name), type, control, caption, constraint, isRequired, isNote, isRepeatGroupField, isRepeatedField, repeatGroupCount, choices, exportable, publishable, appearance, isMetadataField);
	}

	public FormField(String name, int type, int control, boolean isMetadataField) {
		this(name, type, control);
		setMetadataField(isMetadataField);
		// This constructor makes metadata fields publishable. The other constructors take
		// publishable from their argument or leave it false.
		if(isMetadataField) setPublishable(true);
	}

	public FormField(List<String> names, int type, int control, String caption, String constraint, boolean isRequired, boolean isNote, boolean isRepeatGroupField, boolean isRepeatedField, int repeatGroupCount, Map<String, String> choices, boolean exportable, boolean publishable, String appearance, boolean isMetadataField) {
		// The repeat flags are still false here. So when names is null or empty, setNames keeps
		// the existing long name.
		this.setNames(names);
		this.setType(type);
		this.setControl(control);
		this.setCaption(caption);
		this.setConstraint(constraint);
		this.setRequired(isRequired);
		this.setNote(isNote);
		this.setRepeatGroupField(isRepeatGroupField);
		this.setRepeatedField(isRepeatedField);
		this.setRepeatGroupCount(repeatGroupCount);
		this.setChoices(choices);
		this.setExportable(exportable);
		this.setPublishable(publishable);
		this.setAppearance(appearance);
		this.setMetadataField(isMetadataField);
	}

	protected static List<String> createSingletonList(String str)
	{
		List<String> names = new ArrayList<String>();
		names.add(str);
		return names;
	}

	/**
	 * Null choices give false and an empty map gives true. Every key must parse as an int, so
	 * "1.5", "abc" or a number past the int range gives false.
	 */
	public boolean areChoiceValuesNumeric() {
		if(getChoices() == null) return false;
		
		boolean chkResult = true;
		for(Object next: getChoices().keySet()){
			try
			{
				Integer.valueOf((String)next);
			} catch(Exception ex) {
				chkResult = false;
				break;
			}
		}
		
		return chkResult;
	}

	/**
	 * Lower-cases, drops every "-" and ".", then cuts to 32 characters: "Grp-Age.1" becomes
	 * "grpage1".
	 */
	public String createStataName(String namePart)
	{
		namePart = namePart.toLowerCase().replace("-", "").replace(".", "");
		return namePart.substring(0, Math.min(MAX_STATA_FIELD_LEN, namePart.length()));
	}

	public String createStataName(boolean useCsvName)
	{
		// useCsvName picks getName(): the last name part for repeated fields, the joined long name
		// otherwise.
		String namePart = useCsvName ? getName() : shortName();
		return createStataName(namePart);
	}

	/**
	 * <p>Creates the name used for this field in exports: the hierarchical names, joined by "-".</p>
	 * <p>For a repeated field that is not itself a repeat group field, the name restarts whenever the part built so far
	 * equals the long name of a repeat group field in <b>list</b>.</p>
	 *  
	 * @param list The form fields against which repeat group prefixes are resolved.
	 * @return The joined name, or the name of this field when it has no hierarchical names.
	 */
	public String csvName(List<? extends FormField> list) {
		boolean isFirst = true;
		String name = "";
		
		if(getNames() == null || getNames().size() == 0)
			return getName();
		
		// default behaviour: field name splits are "-" characters
		StringBuilder newName = new StringBuilder();
		for (String currentName : getNames()) {
			if (!isFirst) {
				// Add names, separated by hyphen. For level 0, isFirst is true.
				newName.append("-");
			}
			newName.append(currentName);
			isFirst = false;
			// Restarting keeps only the parts after the last matching repeat group. With names
			// ["grp","rep","q"] and a repeat group field whose long name is "grp-rep", a repeated
			// field gets "q". Any other field gets "grp-rep-q".
			if (isRepeatedField() && !isRepeatGroupField()) {
				//If a match is found for a parent repeat group field, we must reinitialize newName for the current field
				for (FormField previousField : list) {
					if (previousField.isRepeatGroupField()
							&& previousField.longName().equals(
									newName.toString())) {
						newName = new StringBuilder();
						isFirst = true;
					}
				}
			}
		}
		name = newName.toString();
		return name;	
	}

	public String getAppearance() {
		return appearance;
	}

	public String getCaption() {
		return caption;
	}

	public Map<String, String> getChoices() {
		return choices;
	}

	public String getConstraint() {
		return constraint;
	}

	public int getControl() {
		return control;
	}

	public String getName() {
		// if this is a repeated field report back the short name
		return isRepeatedField() || isRepeatGroupField() ? shortName() : longName();
	}

	public List<String> getNames() {
		return names;
	}

	public int getRepeatGroupCount() {
		return repeatGroupCount;
	}

	public int getType() {
		return type;
	}

	/**
	 * Return true if this object is a direct parent of <b>field</b> or false otherwise.
	 * @param field The field to be compared with <b>this</b> object.
	 * @return true if this object is a direct parent of <b>field</b> or false otherwise.
	 */
	public boolean hasChild(FormField field) {
		// The child's names must be exactly one longer and contain all of this field's names.
		// Order is not compared, so ["g"] counts as parent of both ["g","q"] and ["q","g"].
		return field.getNames().size() - getNames().size() == 1 && field.getNames().containsAll(getNames());
	}

	public boolean isExportable() {
		return exportable;
	}

	public boolean isMetadataField() {
		return isMetadataField;
	}

	public boolean isNote() {
		return isNote;
	}

	public boolean isPublishable() {
		return publishable;
	}

	public boolean isRepeatGroupField() {
		return isRepeatGroupField;
	}

	public boolean isRepeatedField() {
		return isRepeatedField;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public String longName() {
		return longName;
	}

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setChoices(Map<String, String> choices) {
		this.choices = choices;
	}

	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	public void setControl(int control) {
		this.control = control;
	}

	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	public void setMetadataField(boolean isMetadataField) {
		this.isMetadataField = isMetadataField;
	}

	@Deprecated
	public void setName() {
	}

	/**
	 * Joins names with "-" into longName: ["grp","q"] gives "grp-q".
	 */
	public void setNames(List<String> names) {
		this.names = names;

		boolean isFirst = true;
		String newLongName;
		if (getNames() != null && getNames().size() != 0) {
			// default behaviour: field name splits are "-" characters
			StringBuilder newName = new StringBuilder();
			for (String currentName : getNames()) {
				if (!isFirst) {
					// Add names, separated by hyphen. For level 0, isFirst is true.
					newName.append("-");
				}
				newName.append(currentName);
				isFirst = false;
			}
			newLongName = newName.toString();
		} else {
			// When no names are passed down, keep the current name
			newLongName = getName();
		}
		longName = newLongName;
	}

	public void setNote(boolean isNote) {
		this.isNote = isNote;
	}

	public void setPublishable(boolean publishable) {
		this.publishable = publishable;
	}

	public void setRepeatGroupCount(int repeatGroupCount) {
		this.repeatGroupCount = repeatGroupCount;
	}

	public void setRepeatGroupField(boolean isRepeatGroupField) {
		this.isRepeatGroupField = isRepeatGroupField;
	}

	public void setRepeatedField(boolean isRepeatedField) {
		this.isRepeatedField = isRepeatedField;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String shortName() {
		// The last name part, e.g. "q" for ["grp","q"].
		return getNames() == null || getNames().size() == 0 ? longName() : getNames().get(getNames().size()-1);
	}

	@Override
	public String toString()
	{
		// Follows getName, so repeated fields print their short name.
		return getName();		
	}
}
