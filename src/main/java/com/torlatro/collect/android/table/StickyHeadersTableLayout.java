/*
 * Shows a TableModel as a scrolling grid whose header row and row-label column stay fixed, handing
 * cells to TableFixHeaders through the inner StickyHeadersTableAdapter. fillData copies the model
 * into fields and may append an add-row row. calculateSizes then measures every label and cell
 * with two hidden TextViews into the widths and heights arrays, where index 0 is the row-label
 * column or the header row. The adapter binds views from those arrays and the selection fields and
 * routes clicks to the CellClickListener. Navigation, cell clicks and size changes refresh the
 * adapter and scroll the selected cell into view.
 */
package com.torlatro.collect.android.table;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.table.adapters.BaseTableAdapter;
import com.torlatro.collect.common.cases.Case;
import com.torlatro.collect.common.table.CellModel;
import com.torlatro.collect.common.table.RowModel;
import com.torlatro.collect.common.table.TableModel;

import java.util.List;

import org.raltalor.collect.android.application.Collect;

/**
 * Table layout with sticky row and column headers.
 *
 * @param <T> type of the model objects behind rows and cells
 */
public class StickyHeadersTableLayout<T> extends FrameLayout {
    /**
     * Zero-based indexes into mRowModels and mHeaders. They are read when cells are highlighted,
     * scrolled to and moved by next, previous or a body click.
     */
    int selectedRow = 0;
    int selectedColumn = 0;
    LayoutInflater mInflater;
    boolean headerVisibility = true;
    boolean rowNumberVisibility = true;
    boolean highlightCells = true;
    private boolean choiceMode;
    boolean sortableRows = false;
    /**
     * Cap for the row-label column width, recomputed in each calculateSizes call from the display
     * width.
     */
    int rowNumbersMaxWidth;
    /**
     * Passed to onAddRowClick when the appended add-row row is clicked.
     */
    T addNewRowReference;
    private String firstHeaderText;
    private String firstHeaderId;
    TableFixHeaders tableFixHeaders;
    StickyHeadersTableAdapter mAdapter;
    CellClickListener<T> cellClickListener;
    List<RowModel<T>> mRowModels;
    private String[] mHeaders;
    private String[] mHeaderIDs;
    private String[] mRows;
    /**
     * Pixel widths sized mHeaders.length + 1: index 0 is the row-label column and index i + 1 is
     * header i.
     */
    private int[] widths;
    /**
     * Pixel heights sized rowCount + 1: index 0 is the header row and index i + 1 is row i.
     */
    private int[] heights;
    float verticalMargin;
    float horizontalMargin;
    private float density;
    /**
     * Hidden views used only to measure text; tvTest2 also has a max width so row labels wrap.
     */
    TextView tvTest;
    TextView tvTest2;
    Display display;
    String columnToSortBy = null;
    boolean sortAscending = true;
    /**
     * Handed to onBackClick when the first header shows the back text.
     */
    T firstInstance;
    private static final String BACK_TEXT = "<-";

    float sortOrderIconWidth;
    SizeAdapter sizeAdapter;
    String lastGroupText;
    boolean dynamicRepeat;

    public StickyHeadersTableLayout(Context context) {
        super(context);
        init();
    }

    public StickyHeadersTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickyHeadersTableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, so the display, density, measuring views and margins exist
     * before fillData or calculateSizes can use them.
     */
    private void init() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        density = metrics.density;
        mInflater = LayoutInflater.from(getContext());
        tableFixHeaders = new TableFixHeaders(getContext());
        tableFixHeaders.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The table is added first and fills the frame; the measuring views added after it stay
        // invisible but must be attached to inflate with the layout's styling.
        addView(tableFixHeaders);

        tvTest = (TextView) mInflater.inflate(R.layout.test_textview, null, false);
        tvTest.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tvTest);
        tvTest.setVisibility(INVISIBLE);

        tvTest2 = (TextView) mInflater.inflate(R.layout.test_textview, null, false);
        tvTest2.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(tvTest2);
        tvTest2.setVisibility(INVISIBLE);

        verticalMargin = getContext().getResources().
                getDimension(R.dimen.cell_vertical_margin);
        horizontalMargin = getContext().getResources().
                getDimension(R.dimen.cell_horizontal_margin);
        // Room reserved beside measured text for the sort icon when sortableRows is set, 18dp
        // converted to pixels.
        sortOrderIconWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, getResources().getDisplayMetrics());
    }

    /**
     * Must run before any navigation, scroll or notify call, since those use mAdapter and the size
     * arrays it creates.
     */
    public void fillData(TableModel<T> tableModel) {

        selectedColumn = tableModel.getSelectedColumn();
        selectedRow = tableModel.getSelectedRow();
        mHeaders = tableModel.getHeaders().toArray(new String[tableModel.getHeaders().size()]);
        mHeaderIDs = tableModel.getHeaderIDs().toArray(new String[tableModel.getHeaderIDs().size()]);
        mRowModels = tableModel.getRowModels();
        dynamicRepeat = tableModel.isDynamicRepeat();
        firstInstance = tableModel.getFirstInstance();
        addNewRowReference = tableModel.getAddNewRowReference();
        lastGroupText = tableModel.getLastGroupText();
        columnToSortBy = tableModel.getColumnToSortBy();
        sortAscending = tableModel.isSortAscending();
        firstHeaderText = tableModel.getFirstHeaderText();
        firstHeaderId = tableModel.getFirstHeaderId();

        // Appends a pseudo row whose label is a space and whose first cell holds the add button
        // text. With dynamicRepeat, at least one header is needed because emptyAdd[0] is written.
        // The row lands in the list obtained from the model.
        if (dynamicRepeat) {
            String[] emptyAdd = new String[mHeaders.length];
            for (int i = 0; i < emptyAdd.length; i++) {
                emptyAdd[i] = "";
            }
            emptyAdd[0] = getContext().getString(R.string.table_view_add_row_button);
            mRowModels.add(new RowModel(" ", emptyAdd));
        }

        mRows = new String[mRowModels.size()];
        for (int i = 0; i < mRowModels.size(); i++) {
            mRows[i] = mRowModels.get(i).getRowLabel().toString();
        }

        // Fresh zeroed arrays are allocated here so calculateSizes can grow heights with Math.max
        // from zero.
        widths = new int[mHeaders.length + 1];
        heights = new int[mRowModels.size() + 1];
        calculateSizes();

        // A new adapter is set on every fillData so TableFixHeaders rebuilds from the new arrays.
        mAdapter = new StickyHeadersTableAdapter(getContext());
        mAdapter.notifyDataSetChanged();
        tableFixHeaders.setAdapter(mAdapter);
    }

    /**
     * Fills widths and heights from the current fields; needs fillData to have set mRows, mHeaders
     * and the arrays. Later calls reuse the heights array, so each row keeps the largest height
     * measured so far.
     */
    public void calculateSizes() {

        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, Collect.getQuestionFontsize());
        tvTest2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Collect.getQuestionFontsize());

        // For example, a 1080 px wide display gives 1080 / 2.7 = 400 px.
        rowNumbersMaxWidth = (int) (display.getWidth() / 2.7); // Limit the share of the
        // screen width that goes to the row number column
        tvTest2.setMaxWidth(rowNumbersMaxWidth);

        if (firstHeaderText == null || firstHeaderId == null) {
            widths[0] = getTextWidth(BACK_TEXT, tvTest);
        } else {
            widths[0] = getTextWidth(firstHeaderText, tvTest);
        }

        // The row-label column is as wide as its widest label or its corner text, whichever is
        // larger.
        for (int i = 0; i < mRowModels.size(); i++) {
            widths[0] = Math.max(widths[0], getTextWidth(mRows[i], tvTest));
        }

        for (int i = 0; i < mRows.length; i++) {
            heights[i + 1] = Math.max(heights[i + 1], getTextHeightHeaders(mRows[i], tvTest2));
        }

        // The clamp has to come before the cell loop below, because getTextHeight divides by the
        // display width minus widths[0]. Example: widths[0] 520 with cap 400 in choice mode gives
        // 440.
        widths[0] = Math.min(widths[0], rowNumbersMaxWidth) + (choiceMode ? 40 : 0); // Extra width for the checkbox in choice mode

        for (int i = 0; i < mHeaders.length; i++) {
            heights[0] = Math.max(heights[0], getTextHeightHeaders(mHeaders[i], tvTest));
        }

        // Each body column takes the widest of its header and its cells. Each row height takes the
        // tallest of its label and every cell in that row.
        for (int i = 0; i < mHeaders.length; i++) {
            widths[i + 1] = getTextWidth(mHeaders[i], tvTest);

            for (int j = 0; j < mRowModels.size(); j++) {
                String text = mRowModels.get(j).getCellModels().get(i).getData().toString();
                int actualWidth = getTextWidth(text, tvTest);
                widths[i + 1] = Math.max(widths[i + 1], actualWidth);
                heights[j + 1] = Math.max(heights[j + 1], getTextHeight(text, tvTest, actualWidth));
            }
        }

        // Hidden headers are measured first and then zeroed, so they take no space in scrolling or
        // centering sums.
        if (!rowNumberVisibility) {
            widths[0] = 0;
        }
        if (!headerVisibility) {
            heights[0] = 0;
        }

    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sums heights[0] through heights[selectedRow + 1], the header plus rows 0 to selectedRow. For
     * selectedRow 2 that is header + rows 0, 1 and 2, so the scroll lands at the bottom edge of
     * the selected row.
     */
    public void scrollToLastRow() {
        int posTop = 0;
        for (int i = 0; i < selectedRow + 2; i++) {
            posTop += heights[i];
        }
        tableFixHeaders.scrollTo(0, posTop);
    }

    public void scrollToSelectedCell() {
        scrollToSelectedCell(false);
    }

    /**
     * Centers the selected cell in the body area beside and below the fixed headers. Example:
     * columns 100 px wide, selectedColumn 3 gives posLeft 300. A table 500 wide with widths[0] 100
     * subtracts 200 and adds 50, so it scrolls to 150.
     */
    public void scrollToSelectedCell(boolean forceCentering) {
        int posLeft = 0, posTop = 0;
        for (int i = 1; i < selectedColumn + 1; i++) {
            posLeft += widths[i];
        }
        for (int i = 1; i < selectedRow + 1; i++) {
            posTop += heights[i];
        }

        // Math.min keeps the index inside widths when selectedColumn is the last column.
        int widthAdjustment = widths[Math.min(selectedColumn + 1, widths.length - 1)] / 2;
        int heightAdjustment = heights[selectedRow + 1] / 2;

        int actualPosLeft = posLeft - (tableFixHeaders.getWidth() - widths[0]) / 2 + widthAdjustment;
        int actualPosTop = posTop - (tableFixHeaders.getHeight() - heights[0]) / 2 + heightAdjustment;

        // Unless centering is forced, a row already fully on screen keeps its vertical scroll, so
        // only the horizontal position changes.
        if (!forceCentering && isViewFullyVisibleVertically()) {
            actualPosTop = tableFixHeaders.getActualScrollY();
        }

        tableFixHeaders.scrollTo(actualPosLeft, actualPosTop);
    }

    /**
     * Compares the visible body band, which is the scroll offset plus the table height minus the
     * header, with the selected row's top and bottom. Both are measured from the first body row.
     */
    private boolean isViewFullyVisibleVertically() {
        float currentTop = tableFixHeaders.getActualScrollY();
        float currentBottom = tableFixHeaders.getActualScrollY() + tableFixHeaders.getHeight() - heights[0];
        float viewTop = 0;
        for (int i = 1; i < selectedRow + 1; i++) {
            viewTop += heights[i];
        }
        float viewBottom = viewTop + heights[selectedRow + 1];

        return currentTop <= viewTop && currentBottom >= viewBottom;
    }

    public void next() {
        int newRow = selectedRow;
        int newColumn = selectedColumn + 1;

        // Past the last column, moves to the start of the next row. next() never lands on the add
        // row when dynamicRepeat appended one. At the end the selection does not change.
        if (newColumn > mHeaders.length - 1) {
            // Default when no later row exists: stay on the same cell.
            newColumn = selectedColumn;
            if (newRow < mRowModels.size() - (dynamicRepeat ? 2 : 1)) {
                newColumn = 0;
                newRow = selectedRow + 1;
            }
        }

        selectedRow = newRow;
        selectedColumn = newColumn;
        mAdapter.notifyDataSetChanged();
        scrollToSelectedCell();
    }

    /**
     * Before the first column, wraps to the last column of the previous row. At row 0, column 0
     * the selection does not change.
     */
    public void previous() {
        int newRow = selectedRow;
        int newColumn = selectedColumn - 1;

        if (newColumn < 0) {
            newColumn = selectedColumn;
            if (newRow > 0) {
                newColumn = mHeaders.length - 1;
                newRow = selectedRow - 1;
            }
        }

        selectedRow = newRow;
        selectedColumn = newColumn;
        mAdapter.notifyDataSetChanged();
        scrollToSelectedCell();
    }

    /**
     * Measures the unwrapped single-line width. With sortableRows the icon width is added to every
     * measured text, cells included, and truncated to int by the compound assignment.
     */
    private int getTextWidth(String text, TextView textView) {
        textView.setText(text);
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int textWidth = textView.getMeasuredWidth();

        //also add icon width if sortable rows
        if (sortableRows) {
            textWidth += sortOrderIconWidth;
        }
        return textWidth;
    }

    /**
     * Counts how many display-width spans the padded text covers and adds a fixed height per span,
     * plus a smaller step per extra line. Example: display 1080, widths[0] 200, margin 16, text
     * 1000 px: 1032 / 864 = 1, plus 1 gives 2. At density 2 with one newline the result is 2 * 44
     * + 1 * 36 = 124.
     */
    private int getTextHeight(String text, TextView textView, final int textWidth) {
        //Rounded up removing remainder
        int textDividedByWidth = textWidth == 0 ? 1 : (int) (textWidth + horizontalMargin * 2);
        int numNeeded = (textDividedByWidth / (display.getWidth() - (widths[0] + (int) horizontalMargin))) + 1;
        return (numNeeded) * Math.round(density * 22) + (countLines(text) - 1)
                * Math.round(density * 18);
    }

    /**
     * Uses the real measured height, so row labels measured with tvTest2's max width come out
     * taller when they wrap.
     */
    private int getTextHeightHeaders(String text, TextView textView) {
        textView.setText(text);
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredHeight();
    }


    /**
     * String.split drops trailing empty strings, so a trailing newline adds no line; "a\nb" gives
     * 2.
     */
    private static int countLines(String str) {
        String[] lines = str.split("\n");
        return lines.length;
    }

    /**
     * Skipped before fillData. Otherwise it measures again on a later message, after the new
     * configuration has taken effect.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mAdapter == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                calculateSizes();
                mAdapter.notifyDataSetChanged();
                // The scroll is posted to the table so it runs after the table has taken the new
                // sizes, and centering is forced.
                tableFixHeaders.post(new Runnable() {
                    public void run() {
                        scrollToSelectedCell(true);
                    }
                });
            }
        });
    }

    /**
     * Same sequence as on configuration change, so a resized frame gets fresh column widths and a
     * re-centered selection.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAdapter == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                calculateSizes();
                mAdapter.notifyDataSetChanged();
                tableFixHeaders.post(new Runnable() {
                    public void run() {
                        scrollToSelectedCell(true);
                    }
                });
            }
        });
    }

    /**
     * A non-zero max height from sizeAdapter turns the parent's height spec into an AT_MOST cap;
     * zero or no adapter leaves the spec unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = sizeAdapter != null ? sizeAdapter.getMaxHeight() : 0;
        if (maxHeight != 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setCellClickListener(CellClickListener<T> cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    /**
     * Like the other flags below, this is read by calculateSizes and the adapter, so set it before
     * fillData for sizes to reflect it.
     */
    public void setChoiceMode(boolean choiceMode) {
        this.choiceMode = choiceMode;
    }

    public void setHeaderVisibility(boolean headerVisibility) {
        this.headerVisibility = headerVisibility;
    }

    public void setHighlightCells(boolean highlightCells) {
        this.highlightCells = highlightCells;
    }

    public void setRowNumberVisibility(boolean rowNumberVisibility) {
        this.rowNumberVisibility = rowNumberVisibility;
    }

    public void setSizeAdapter(SizeAdapter sizeAdapter) {
        this.sizeAdapter = sizeAdapter;
    }

    public void setSortableRows(boolean sortableRows) {
        this.sortableRows = sortableRows;
    }


    /**
     * Binds views for TableFixHeaders. Row -1 is the header row and column -1 is the row-label
     * column, as getItemViewType shows.
     */
    public class StickyHeadersTableAdapter extends BaseTableAdapter {

        public StickyHeadersTableAdapter(Context context) {
        }

        @Override
        public int getRowCount() {
            // The header row is not counted; with dynamicRepeat this includes the appended add-row
            // row.
            return mRowModels == null ? 0 : mRowModels.size();
        }

        @Override
        public int getColumnCount() {
            return mHeaders == null ? 1 : mHeaders.length + 1;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            final View view;
            switch (getItemViewType(row, column)) {
                case 0:
                    view = getFirstHeader(row, column, convertView, parent);
                    break;
                case 1:
                    view = getHeader(row, column, convertView, parent);
                    break;
                case 2:
                    view = getFirstBody(row, column, convertView, parent);
                    break;
                case 3:
                    view = getBody(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("RuntimeException");
            }
            return view;
        }

        /**
         * Views are recycled, so the text, click listener and icon are set again on every bind.
         */
        private View getFirstHeader(int row, int column, View convertView, ViewGroup parent) {
            //first header
            final View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_hader_cell, parent, false);
            } else {
                view = convertView;
            }

            TextView tv = view.findViewById(R.id.header_text);
            // Without both a first header text and id, the corner acts as a back button. Otherwise
            // its clicks request sorting by firstHeaderId, and only when rows are sortable.
            if (firstHeaderText == null || firstHeaderId == null) {
                tv.setText(BACK_TEXT);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cellClickListener != null) {
                            cellClickListener.onBackClick(firstInstance);
                        }
                    }
                });
            } else {
                tv.setText(firstHeaderText);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sortableRows && cellClickListener != null) {
                            cellClickListener.onHeaderClick(-1, firstHeaderId);
                        }
                    }
                });
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Collect.getQuestionFontsize());

            if (sortableRows) {
                ImageView imageView = view.findViewById(R.id.sort_icon);
                // The active sort column shows an up or down arrow by direction; every other
                // column shows the neutral icon.
                if (firstHeaderId != null && columnToSortBy != null && firstHeaderId.equals(columnToSortBy)) {
                    if (sortAscending) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_18dp));
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_18dp));
                    }
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_unfold_more_horizontal_grey600_18dp));
                }

            }
            return view;
        }


        private View getHeader(int row, int column, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_hader_cell, parent, false);
            } else {
                view = convertView;
            }

            TextView tv = view.findViewById(R.id.header_text);
            tv.setText(mHeaders[column]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Collect.getQuestionFontsize());

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortableRows && cellClickListener != null) {
                        // Body column indexes are zero-based, so the same index picks the header
                        // text and its id.
                        cellClickListener.onHeaderClick(column, mHeaderIDs[column]);
                    }
                }
            });

            // set sort icon here
            if (sortableRows) {
                ImageView imageView = view.findViewById(R.id.sort_icon);
                if (mHeaderIDs[column] != null && columnToSortBy != null && mHeaderIDs[column].equals(columnToSortBy)) {
                    if (sortAscending) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_18dp));
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_18dp));
                    }
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_unfold_more_horizontal_grey600_18dp));
                }

            }
            return view;
        }

        private View getFirstBody(int row, int column, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_row_cell, parent, false);
            } else {
                view = convertView;
            }

            // The add-row row is the last row only when dynamicRepeat appended it in fillData.
            final boolean isAddNewRowRow = dynamicRepeat && row == mRowModels.size() - 1;

            // The add-row look wins over selection. The selected row is highlighted, with a
            // separate look for the selected cell.
            if (highlightCells) {
                if (isAddNewRowRow) {
                    view.setBackgroundDrawable(TableUtils.getAddRowCellDrawable(getContext()));
                } else if (row == selectedRow && column != selectedColumn) {
                    view.setBackgroundDrawable(TableUtils.getHighlightedRowDrawable(getContext(), true, column));
                } else if (row == selectedRow && column == selectedColumn) {
                    view.setBackgroundDrawable(TableUtils.getHighlightedCellDrawable(getContext(), true));
                } else {
                    view.setBackgroundDrawable(TableUtils.getNormalCellDrawable(getContext(), true, column));
                }
            }

            final TextView tv = view.findViewById(R.id.cell_text);
            tv.setText(mRows[row]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Collect.getQuestionFontsize());

            final CheckBox checkBox = view.findViewById(R.id.cell_checkbox);

            final RowModel<T> rowModel = getDataModel(row);
            final T rowModelObject = rowModel.getRowModelObject();
            // Choice mode requires each row's model object to be a Case, because of the cast
            // below.
            if (choiceMode) {
                checkBox.setVisibility(VISIBLE);
                // The old listener is cleared before setChecked so that restoring a recycled row's
                // state does not fire a click for another row.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(((Case) rowModelObject).getSelected());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (rowModelObject != null && cellClickListener != null) {
                            cellClickListener.onQuestionClick(rowModelObject, true);
                        }
                    }
                });
            } else {
                checkBox.setVisibility(GONE);
            }

            // The add-row row shows "+" and asks the listener to add a row, using the reference
            // and group text from fillData.
            if (isAddNewRowRow) {
                tv.setText("+");
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logic for clicking on Add Row
                        if (cellClickListener != null) {
                            cellClickListener.onAddRowClick(addNewRowReference, lastGroupText, true);
                        }
                    }
                });
            } else {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rowModelObject != null && cellClickListener != null) {
                            if (choiceMode) {
                                boolean isChecked = checkBox.isChecked();
                                checkBox.setSelected(!isChecked);
                            }
                            cellClickListener.onQuestionClick(rowModelObject, true);
                        }
                    }
                });
            }

            return view;
        }

        private View getBody(int row, int column, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_edit_cell, parent, false);
            } else {
                view = convertView;
            }

            // The edit-cell layout's root view is the TextView itself.
            final TextView tv = (TextView) view;

            final CellModel<T> cellModel = getDataModel(row).getCellModels().get(column);
            // Irrelevant cells are shown blank but still get a background and a click listener.
            String text = cellModel.isRelevant() ? cellModel.getData().toString() : "";
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Collect.getQuestionFontsize());

            if (getResources().getBoolean(R.bool.enable_test_selectors)) {
                tv.setContentDescription(mRows[row] + "-" + mHeaders[column] + ":" + tv.getText());
            }

            // Cells of the appended add-row row come from the empty strings built in fillData.
            final boolean isAddNewRowRow = dynamicRepeat && row == mRowModels.size() - 1;

            if (highlightCells) {
                if (isAddNewRowRow) {
                    view.setBackgroundDrawable(TableUtils.getAddRowCellDrawable(getContext()));
                } else if (row == selectedRow && column != selectedColumn) {
                    view.setBackgroundDrawable(TableUtils.getHighlightedRowDrawable(getContext(), cellModel.isRelevant(), column));
                } else if (row == selectedRow && column == selectedColumn) {
                    view.setBackgroundDrawable(TableUtils.getHighlightedCellDrawable(getContext(), cellModel.isRelevant()));
                } else {
                    view.setBackgroundDrawable(TableUtils.getNormalCellDrawable(getContext(), cellModel.isRelevant(), column));
                }
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAddNewRowRow) {
                        if (cellClickListener != null) {
                            cellClickListener.onAddRowClick(addNewRowReference, lastGroupText, true);
                        }
                    } else {
                        Log.d("text", tv.getText().toString());

                        if (cellClickListener != null) {
                            // A cell with a repeat prompt label asks for a new row instead of
                            // selecting itself. A listener returning false also leaves the
                            // selection unchanged. The selection moves only when there is no
                            // listener or it returns true.
                            if (cellModel.getPromptNewRepeatLabel() != null) {
                                cellClickListener.onAddRowClick(cellModel.getModelObject(), cellModel.getPromptNewRepeatLabel(), cellModel.isRelevant());
                                return;
                            } else if (!cellClickListener.onQuestionClick(cellModel.getModelObject(), cellModel.isRelevant())) {
                                return;
                            }
                        }

                        selectedColumn = column;
                        selectedRow = row;
                        scrollToSelectedCell();
                        notifyDataSetChanged();
                    }
                }
            });

            return view;
        }

        /**
         * The row-label column width is returned as is. Other columns are capped at the display
         * width minus that column, and the cap is written back into widths so later scroll sums
         * use it.
         */
        @Override
        public int getWidth(int column) {
            if (column == 0) {
                return widths[column];
            }

            int maxWidth = Math.min(widths[column], (display.getWidth() - widths[0]));

            if (maxWidth < widths[column]) {
                widths[column] = maxWidth;
            }

            return widths[column];
        }

        /**
         * Row -1, the header row, maps to heights[0].
         */
        @Override
        public int getHeight(int row) {
            return heights[row + 1];
        }

        private RowModel<T> getDataModel(int row) {
            return mRowModels.get(row);
        }

        @Override
        public int getItemViewType(int row, int column) {
            // 0 is the corner, 1 a header, 2 a row label and 3 a body cell; getViewTypeCount must
            // match these four types.
            return row == -1 && column == -1 ? 0 : row == -1 ? 1 : column == -1 ? 2 : 3;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }
    }

}
