package com.torlatro.collect.android.table;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torlatro.collect.android.table.adapters.TableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A table whose header row and row-label column stay in place while its body scrolls. Rows run
 * from -1 (the header row) to getRowCount() - 1 and columns from -1 (the label column) to
 * getColumnCount() - 2, as getColumnCount() counts the label column; the height of row r is
 * getHeight(r) and the width of column c is getWidth(c + 1). Views of each type are reused
 * through a Recycler when the data changes.
 */
public class TableFixHeaders extends ViewGroup {

    private TableAdapter adapter;
    private Recycler recycler;
    private final List<Integer> childTypes = new ArrayList<>();
    private int scrollX;
    private int scrollY;
    private float lastTouchX;
    private float lastTouchY;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public TableFixHeaders(Context context) {
        super(context);
    }

    public void setAdapter(TableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        recycler = new Recycler(adapter.getViewTypeCount());
        rebuild();
    }

    private void rebuild() {
        for (int i = 0; i < getChildCount(); i++) {
            if (childTypes.get(i) >= 0) {
                recycler.addRecycledView(getChildAt(i), childTypes.get(i));
            }
        }
        removeAllViews();
        childTypes.clear();
        for (int row = -1; row < adapter.getRowCount(); row++) {
            for (int column = -1; column < adapter.getColumnCount() - 1; column++) {
                int type = adapter.getItemViewType(row, column);
                View view = adapter.getView(row, column, type >= 0 ? recycler.getRecycledView(type) : null, this);
                childTypes.add(type);
                addView(view);
            }
        }
        clampScroll();
        requestLayout();
    }

    public int getActualScrollY() {
        return scrollY;
    }

    @Override
    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
        clampScroll();
        requestLayout();
    }

    private void clampScroll() {
        if (adapter == null) {
            return;
        }
        int width = 0;
        for (int column = 0; column < adapter.getColumnCount(); column++) {
            width += adapter.getWidth(column);
        }
        int height = 0;
        for (int row = -1; row < adapter.getRowCount(); row++) {
            height += adapter.getHeight(row);
        }
        scrollX = Math.max(0, Math.min(scrollX, width - getWidth()));
        scrollY = Math.max(0, Math.min(scrollY, height - getHeight()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (adapter == null) {
            return;
        }
        int index = 0;
        for (int row = -1; row < adapter.getRowCount(); row++) {
            for (int column = -1; column < adapter.getColumnCount() - 1; column++) {
                getChildAt(index++).measure(MeasureSpec.makeMeasureSpec(adapter.getWidth(column + 1), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(adapter.getHeight(row), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Body cells are drawn first and the headers over them, so the headers stay on top.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }
        clampScroll();
        int index = 0;
        int top = 0;
        for (int row = -1; row < adapter.getRowCount(); row++) {
            int left = 0;
            int height = adapter.getHeight(row);
            for (int column = -1; column < adapter.getColumnCount() - 1; column++) {
                int width = adapter.getWidth(column + 1);
                int x = column == -1 ? left : left - scrollX;
                int y = row == -1 ? top : top - scrollY;
                View child = getChildAt(index++);
                child.layout(x, y, x + width, y + height);
                child.setZ(row == -1 || column == -1 ? (row == -1 && column == -1 ? 2 : 1) : 0);
                left += width;
            }
            top += height;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(event.getX() - lastTouchX) > 10 || Math.abs(event.getY() - lastTouchY) > 10);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollTo(scrollX + (int) (lastTouchX - event.getX()), scrollY + (int) (lastTouchY - event.getY()));
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }
}
