/*
 * Builds cell and row background drawables from resources. The fill and stroke depend on whether
 * the question is enabled and on the cell's view type.
 */
package com.torlatro.collect.android.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.torlatro.collect.android.R;

public class TableUtils {

    /**
     * A disabled question takes priority over view type, so viewType -1 (the value of
     * TableAdapter.IGNORE_ITEM_VIEW_TYPE) gets its own fill only when the question is enabled.
     */
    public static GradientDrawable getNormalCellDrawable(Context context, boolean questionEnabled, int viewType) {
        // mutate() gives this drawable its own state, so setColor does not change other drawables
        // loaded from cell_shape.
        GradientDrawable cellShape = (GradientDrawable) context.getResources().getDrawable(R.drawable.cell_shape).mutate();
        if (!questionEnabled) {
            cellShape.setColor(Color.parseColor("#35000000"));
        } else if (viewType == -1) {
            cellShape.setColor(Color.parseColor("#11000000"));
        } else {
            // Alpha zero gives enabled cells of any other view type a fully transparent fill.
            cellShape.setColor(Color.parseColor("#00000000"));
        }
        return cellShape;
    }

    public static GradientDrawable getHighlightedCellDrawable(Context context, boolean questionEnabled) {
        GradientDrawable cellShape = (GradientDrawable) context.getResources().getDrawable(R.drawable.highlighted_cell_shape);
        int highlightingColor = Color.parseColor("#639c33");
        // Draws a 3-pixel outline in the highlight color around a single highlighted cell.
        cellShape.setStroke(3, highlightingColor);
        if (!questionEnabled){
            cellShape.setColor(Color.parseColor("#35000000"));
        } else {
            // Reuses the highlight color's RGB at alpha 127, roughly half opacity, for enabled
            // highlighted cells.
            cellShape.setColor(Color.argb(127, Color.red(highlightingColor), Color.green(highlightingColor), Color.blue(highlightingColor)));
        }

        return cellShape;
    }

    public static GradientDrawable getHighlightedRowDrawable(Context context, boolean questionEnabled, int viewType) {
        GradientDrawable cellShape = (GradientDrawable) context.getResources().getDrawable(R.drawable.highlighted_row_shape).mutate();
        // Highlighted rows get a 6-pixel stroke, twice the single-cell stroke, and follow the same
        // fill rules as getNormalCellDrawable.
        cellShape.setStroke(6, Color.parseColor("#639c33"));
        if (!questionEnabled){
            cellShape.setColor(Color.parseColor("#35000000"));
        } else if (viewType == -1) {
            cellShape.setColor(Color.parseColor("#11000000"));
        } else {
            cellShape.setColor(Color.parseColor("#00000000"));
        }
        return cellShape;
    }

    public static GradientDrawable getAddRowCellDrawable(Context context) {
        // Returned as loaded, with no stroke or color changes.
        return (GradientDrawable) context.getResources().getDrawable(R.drawable.add_row_cell_shape);
    }
}
