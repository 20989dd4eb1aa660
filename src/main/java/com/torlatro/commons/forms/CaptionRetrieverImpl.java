package com.torlatro.commons.forms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.xpath.XPathConditional;

/**
 * Default implementation of the CaptionRetriever interface
 *
 */
public class CaptionRetrieverImpl implements CaptionRetriever
{

	/**
	 * Matches numeric placeholders such as ${3} only. Substituted names like ${age} contain no
	 * digits-only body, so they are not matched as placeholders.
	 */
	private static final Pattern PLACEHOLDER_REGEX_PATTERN = Pattern.compile("\\$\\{\\d+\\}");

	@Override
	public String getChoiceText(FormDef formDef, SelectChoice choice)
	{
		return selectBetween(formDef, choice.getTextID(), choice.getLabelInnerText());
	}

	/**
	 * Retrieve the raw uninterpreted text linked to a given ID and form
	 * @param formDef the definition of the form
	 * @param textId the ID of that text
	 * @param form the form for that text, e.g. "long"; when blank, the text without a form suffix is used
	 * @return the raw text, or <code>null</code> if there is no text ID or no localizer
	 */
	protected String getIText(FormDef formDef, String textId, String form)
	{
		// Returns null when there is no text ID or no localizer, so the caller gets null rather
		// than an exception.
		if (StringUtils.isBlank(textId) || formDef.getLocalizer() == null)
			return null;

		// A form is looked up as "id;form", e.g. "q1_label;long"; without a form the bare ID is
		// used.
		return StringUtils.isNotBlank(form) ? formDef.getLocalizer()
				.getRawText(formDef.getLocalizer().getLocale(), textId + ";" + form)
				: formDef.getLocalizer().getRawText(formDef.getLocalizer().getLocale(), textId);
	}

	@Override
	public String getQuestionText(FormDef formDef, IFormElement formEl)
	{
		return selectBetween(formDef, formEl.getTextID(), formEl.getLabelInnerText());
	}

	/**
	 * Choose between two options for the caption. If the text ID is populated, prefer the "long" form, otherwise the
	 * text without a form; if the text ID is blank, use the inline label text
	 * @param formDef The definition of the form the caption belongs to
	 * @param textId The textId to preferably use
	 * @param labelText The inline text of the label to use
	 * @return the caption option between the alternatives
	 */
	protected String selectBetween(FormDef formDef, String textId, String labelText)
	{
		if (StringUtils.isBlank(textId))
			return substituteStringArgs(formDef, labelText);

		// Prefer the "long" variant, and fall back to the plain text ID only when that lookup
		// yields null.
		String textById = getIText(formDef, textId, "long");

		return substituteStringArgs(formDef, (textById == null ? getIText(formDef, textId, null) : textById));
	}

	/**
	 * Substitute ${1}, ${2}, etc arguments code in a label with the name of the field they refer to
	 * @param formDef the definition of the form the label belongs to
	 * @param text the string to interpret
	 * @return the string with substituted arguments
	 */
	protected String substituteStringArgs(FormDef formDef, String text)
	{
		// Null captions pass through unchanged.
		if (text == null)
			return null;
		Matcher m = PLACEHOLDER_REGEX_PATTERN.matcher(text);
		// The matcher scans the original text; reassigning text below does not affect it, so every
		// placeholder in the original is visited.
		while (m.find())
		{
			String tmp = m.group();
			// Strips "${" and "}": "${12}" gives "12", then 12. A digit run beyond int range makes
			// Integer.valueOf throw NumberFormatException.
			Integer numericStrIdx = Integer.valueOf(tmp.substring(2, tmp.length() - 1));

			Object o = formDef.getOutputFragments().get(numericStrIdx);
			if (o instanceof XPathConditional)
			{
				XPathConditional cond = (XPathConditional) o;
				if (cond.xpath != null)
				{
					String xp = cond.xpath.trim();
					// Keeps only the last path step: "/data/grp/age" becomes "age". Without a
					// slash, lastIndexOf gives -1, so the whole path is kept.
					String nextStep = xp.substring(xp.lastIndexOf("/") + 1);
					// Replaces every occurrence of this placeholder at once. A later match of the
					// same placeholder then finds nothing left to replace.
					text = StringUtils.replace(text, tmp, "${" + nextStep + "}");
				}
			}
		}
		return text;
	}
}
