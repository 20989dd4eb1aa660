/*
 * Turns references to earlier form fields inside a label into tappable links, either as clickable
 * spans on native text or as HTML anchors with a custom scheme for HTML panes. Both modes read the
 * "hyperlink_earlier_fields" and "color_navigation" workspace settings, skip calculated and
 * invisible fields, and report a failing link by log, errors file and toast before moving to the
 * next. activateClicks installs the movement method a TextView needs for the spans to respond to
 * taps.
 */
package com.torlatro.collect.util;

import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatro.collect.android.elements.FormIndexClickableSpan;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.elrovex.listener.Link;
import com.torlatro.elrovex.listener.LinksCollector;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;

public class LinkUtils {
    private static final String TAG = "LinkUtils";
    /**
     * Prefix of every anchor href built for HTML panes, followed by the URL-safe reference string.
     */
    public static final String NAVIGATETO_SCHEME = "navigateto://";

    public static SpannableString createTextWithLinks(String text, LinksCollector linksCollector, FormDef formDef, FormEntryActivity context) {
        SpannableString spannable = new SpannableString(text);

        return createTextWithLinks(spannable, linksCollector, formDef, context, false);
    }

    /**
     * In HTML mode the text is edited as a string and returned as a new SpannableString; otherwise
     * spans are set on the passed spannable, which is then returned. With the setting off or no
     * links collected, the text comes back unchanged.
     */
    public static SpannableString createTextWithLinks(SpannableString spannable, LinksCollector linksCollector, FormDef formDef, FormEntryActivity context, boolean forHTMLPanes) {
        String html = "";

        if (spannable != null && forHTMLPanes) {
            html = spannable.toString();
        }

        SharedPreferences generalSharedPreferences = Collect.getWorkspaceGeneralSettings();
        boolean hyperlinkEarlierFields = generalSharedPreferences.getBoolean("hyperlink_earlier_fields", false);
        boolean colorNavigation = generalSharedPreferences.getBoolean("color_navigation", false);

        if (hyperlinkEarlierFields && linksCollector.hasLinks()) {
            List<Link> links = linksCollector.getAllLinks();

            if (forHTMLPanes) {
                // Anchors are spliced in from the highest index down, because each insertion
                // lengthens the string only after its own position; with links at 5 and 20,
                // inserting at 20 first leaves position 5 still correct.
                Collections.sort(links, new Comparator<Link>() {
                    @Override
                    public int compare(Link o1, Link o2) {
                        return Integer.valueOf(o1.getIndex()).compareTo(o2.getIndex()) * (-1);
                    }
                });
            }

            for (Link link : links) {
                String linkValue = link.getValue();
                try {
                    // retrieve the reference to be linked
                    TreeReference refToBeLinked = link.getTreeReference();

                    // do not hyperlink calculate fields
                    TreeElement element = formDef.getMainInstance().resolveReference(refToBeLinked);
                    // The check reads the bind attribute from the main instance element, before
                    // the form element lookup below; any non-blank calculation skips the link.
                    String calculation = element.getBindAttributeValue(null, "calculate");
                    if (StringUtils.isNotBlank(calculation)) {
                        Log.i(TAG, "Calculate field " + refToBeLinked.toString(true) + " will not be hypelinked.");
                        continue;
                    }

                    // check that the element exists
                    IFormElement formElement = Collect.getInstance().getFormController().findIFormElement(refToBeLinked);
                    // A reference with no form element is passed over without a link or an error.
                    if (formElement != null) {
                        Log.i(TAG, "Found a link to " + refToBeLinked.toString(true) + " with the value: '" + linkValue + "'");

                        if (formElement instanceof QuestionDef && ((QuestionDef) formElement).isInvisible()) {
                            Log.i(TAG, "Skipping this as it is a calculate_here field (or invisible in general)");
                            continue;
                        }

                        Integer groupColor = null;
                        if (colorNavigation && formElement instanceof GroupDef) {
                            // Only groups get a status color, and only with color navigation on:
                            // the required-and-empty color if the element is required and empty,
                            // otherwise the filled color.
                            groupColor = element.isRequiredAndEmpty() ? UIConstants.REQUIRED_AND_EMPTY_COLOR : UIConstants.REQUIRED_AND_FILLED_COLOR;
                        }

                        // position of the link in the text
                        int index = link.getIndex();

                        if (forHTMLPanes) { // html panes get anchors, native fields get clickable spans
                            String linkColor;
                            if (groupColor == null) {
                                // Without a group color, the default link color of a fresh
                                // TextView is used.
                                groupColor = new TextView(context).getLinkTextColors().getDefaultColor();
                            }
                            // The mask drops the alpha byte, so 0xFF3366CC becomes "#3366CC".
                            linkColor = String.format("#%06X", (0xFFFFFF & groupColor));
                            String firstPart = html.substring(0, index);
                            String displayText = html.substring(index, index + linkValue.length());
                            String htmlLink = "<a style=\"color: " + linkColor + ";\" href=\"" + NAVIGATETO_SCHEME + urlSafeString(refToBeLinked) + "\">" + displayText + "</a>";
                            // The link text is the substring of the value's length starting at
                            // index, wrapped in an anchor, with the parts before and after kept as
                            // they were.
                            html = firstPart + htmlLink + html.substring(index + linkValue.length());
                        } else {
                            FormIndexClickableSpan formIndexClickableSpan = new FormIndexClickableSpan(context, refToBeLinked, groupColor);
                            // Spans cover [index, index + length of the value) in the original
                            // text, whose length never changes here, so no ordering of links is
                            // needed.
                            spannable.setSpan(formIndexClickableSpan, index, index + linkValue.length(), 0);
                        }
                    }
                }
                catch (Exception ex) {
                    // A failing link stops only itself; the loop goes on with the next one.
                    Log.e(TAG, ex.getMessage(), ex);
                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(ex, context);
                    ToastUtil.showToast(context, "Cannot render link for '" + linkValue + "'.\n\n" + ex.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }

        return forHTMLPanes ? new SpannableString(html) : spannable;
    }

    static String urlSafeString(TreeReference refToBeLinked) {
        String urlSafeString = refToBeLinked.toString();
        // A leading slash is added only when the reference has an instance name and its string
        // lacks one, so "a/b" becomes "/a/b".
        if (refToBeLinked.getInstanceName() != null && !urlSafeString.startsWith("/")) {
            urlSafeString = "/" + urlSafeString;
        }
        return urlSafeString;
    }

    public static void activateClicks(TextView textView) {
        SharedPreferences generalSharedPreferences = Collect.getWorkspaceGeneralSettings();
        boolean hyperlinkEarlierFields = generalSharedPreferences.getBoolean("hyperlink_earlier_fields", false);

        MovementMethod currentMovementMethod = textView.getMovementMethod();
        // Since null is never an instance of LinkMovementMethod, this passes whenever the current
        // method is not already LinkMovementMethod; the method is then set only if the view's
        // links are clickable.
        if ((hyperlinkEarlierFields && currentMovementMethod == null) || !(currentMovementMethod instanceof LinkMovementMethod)) {
            if ((textView.getLinksClickable())) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

}
