/*
 * Wraps HTML in a page header with a UTF-8 meta tag and a fixed stylesheet for web rendering, and
 * converts HTML into Android styled text through the API that matches the device version.
 */
package com.torlatro.collect.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.torlatro.commons.utils.HTMLDisplayUtils;

/**
 * Prepares HTML for rendering.
 */
public class HTMLUtils {

    /**
     * The font size sets both body and table cell text, and a null bottomPadding becomes 0, so
     * size 16 with no padding yields "font-size: 16px; padding-bottom:0px". The body content goes
     * through HTMLDisplayUtils.getDisplayableHTML and is placed after the stylesheet.
     */
    public static String treatHTMLForRendering(String html, int fontSizeAsInt, Integer bottomPadding) {
        return new StringBuilder().append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">")
                .append("<style>").append("*{margin:0; padding:0}")
                .append("body {color: #333333; font-size: " + fontSizeAsInt + "px; " + "padding-bottom:" + ((bottomPadding == null) ? 0 : bottomPadding) + "px}")
                .append("table {border-collapse:separate; border-style: solid; border-width: 1px; border-color: transparent}")
                .append("td, th {font-size: " + fontSizeAsInt + "px}")
                .append("ul, ol{padding-left: 40px}")
                .append("h1,h2,h3,h4,h5,h6 {font-weight:bold;} h1 {font-size: 200%} h2 {font-size: 175%} h3 {font-size: 150%} h4 {font-size: 135%} h5 {font-size: 120%}  h6 {font-size: 100%}")
                .append("</style>")
                .append(HTMLDisplayUtils.getDisplayableHTML(html)).toString();
    }

    public static String treatHTMLForRendering(String html, int fontSizeAsInt) {
        return treatHTMLForRendering(html, fontSizeAsInt, null);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // From API 24 the two-argument form is used with flags 0, the legacy mode; older devices
        // get the deprecated one-argument form, hence the warning suppression.
        if (Build.VERSION.SDK_INT >= 24) { // Build.VERSION_CODES.N
            result = Html.fromHtml(html, 0);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

}
