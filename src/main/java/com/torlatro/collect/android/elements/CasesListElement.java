/*
 * Holds one row of a case list: an id, up to three text strings, an optional Uri and a Type that
 * fixes how the row is styled. The Type enum gives each kind of row its typeface, font size
 * string, optional text color, indentation level and optional icon, and the element forwards its
 * indentation to its type. Only the selection flag can change after construction.
 */
package com.torlatro.collect.android.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.torlatro.collect.util.UIConstants;

public class CasesListElement {

    private final String caseId;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mStatusText;
    private final Type mType;
    private final Uri uri;
    private boolean selected;

    /**
     * Short form: secondary text, status text and Uri are left null, so callers of those getters
     * must allow for null.
     */
    public CasesListElement(String caseId, String primaryText, Type type) {
        this(caseId, primaryText, null, null, type, null);
    }

    public CasesListElement(String caseId, String primaryText, String secondaryText, String statusText, Type type, Uri uri) {
        this.caseId = caseId;
        this.mPrimaryText = primaryText;
        this.mSecondaryText = secondaryText;
        this.mStatusText = statusText;
        this.mType = type;
        this.uri = uri;
        this.selected = false;
    }

    public String getCaseId() {
        return caseId;
    }

    public String getPrimaryText() {
        return mPrimaryText;
    }

    public String getSecondaryText() {
        return mSecondaryText;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Delegates to the type, so it throws NullPointerException if the element was built with a
     * null type.
     */
    public int getIndentationLevel() {
        return getType().getIndentationLevel();
    }

    public String getStatusText() {
        return mStatusText;
    }

    public Type getType() {
        return mType;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Each constant overrides every abstract method below, so adding a constant requires supplying
     * all five styling answers.
     */
    public enum Type {
        CASE {
            @Override
            public int getTypeface() {
                return Typeface.BOLD;
            }

            @Override
            public String getFontSize() {
                // Case rows are three points larger than the shared size: parseInt of "21" plus 3
                // gives "24"; because the size is kept as a string, FONT_SIZE must stay a parsable
                // integer.
                return String.valueOf(Integer.parseInt(FONT_SIZE) + 3);
            }

            @Override
            public Integer getTextColor() {
                return null;
            }

            @Override
            public int getIndentationLevel() {
                return 0;
            }

            @Override
            public Drawable getIcon(Context context) {
                return null; // no icon
            }
        },
        HEADER {
            @Override
            public int getTypeface() {
                return Typeface.ITALIC;
            }

            @Override
            public String getFontSize() {
                return FONT_SIZE;
            }

            @Override
            public Integer getTextColor() {
                return null;
            }

            @Override
            public int getIndentationLevel() {
                return 1;
            }

            @Override
            public Drawable getIcon(Context context) {
                return null; // no icon
            }
        },
        BLANK_FORM {
            @Override
            public int getTypeface() {
                return Typeface.NORMAL;
            }

            @Override
            public String getFontSize() {
                return FONT_SIZE;
            }

            @Override
            public Integer getTextColor() {
                return null;
            }

            @Override
            public int getIndentationLevel() {
                return 2;
            }

            @Override
            public Drawable getIcon(Context context) {
                // Icons come from the platform's built-in drawables: add for BLANK_FORM, edit for
                // EDIT_FORM and upload for SEND_FORM.
                return context.getResources().getDrawable(android.R.drawable.ic_menu_add);
            }
        },
        EDIT_FORM {
            @Override
            public int getTypeface() {
                return Typeface.NORMAL;
            }

            @Override
            public String getFontSize() {
                return FONT_SIZE;
            }

            @Override
            public Integer getTextColor() {
                // EDIT_FORM, ERROR and NOT_FOUND share the required-and-empty color, while
                // SEND_FORM uses the required-and-filled color.
                return UIConstants.REQUIRED_AND_EMPTY_COLOR;
            }

            @Override
            public int getIndentationLevel() {
                return 2;
            }

            @Override
            public Drawable getIcon(Context context) {
                return context.getResources().getDrawable(android.R.drawable.ic_menu_edit);
            }
        },
        SEND_FORM {
            @Override
            public int getTypeface() {
                return Typeface.NORMAL;
            }

            @Override
            public String getFontSize() {
                return FONT_SIZE;
            }

            @Override
            public Integer getTextColor() {
                return UIConstants.REQUIRED_AND_FILLED_COLOR;
            }

            @Override
            public int getIndentationLevel() {
                return 2;
            }

            @Override
            public Drawable getIcon(Context context) {
                return context.getResources().getDrawable(android.R.drawable.ic_menu_upload);
            }
        },
        /**
         * ERROR and NOT_FOUND are styled identically: bold, shared size, required-and-empty color,
         * indentation 2 and no icon.
         */
        ERROR {
            @Override
            public int getTypeface() {
                return Typeface.BOLD;
            }

            @Override
            public String getFontSize() {
                return FONT_SIZE;
            }

            @Override
            public Integer getTextColor() {
                return UIConstants.REQUIRED_AND_EMPTY_COLOR;
            }

            @Override
            public int getIndentationLevel() {
                return 2;
            }

            @Override
            public Drawable getIcon(Context context) {
                return null;
            }
        },
        NOT_FOUND {
            @Override
            public int getTypeface() {
                return Typeface.BOLD;
            }

            @Override
            public String getFontSize() {
                return FONT_SIZE;
            }

            @Override
            public Integer getTextColor() {
                return UIConstants.REQUIRED_AND_EMPTY_COLOR;
            }

            @Override
            public int getIndentationLevel() {
                return 2;
            }

            @Override
            public Drawable getIcon(Context context) {
                return null;
            }
        };

        public abstract int getTypeface();
        public abstract String getFontSize();
        public abstract Integer getTextColor();
        public abstract int getIndentationLevel();
        public abstract Drawable getIcon(Context context);
    }

    /**
     * Shared base font size for every type, kept as a string; each getFontSize reads it when
     * called.
     */
    private static final String FONT_SIZE = "21";

}
