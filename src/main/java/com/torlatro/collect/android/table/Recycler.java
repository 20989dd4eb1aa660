package com.torlatro.collect.android.table;

import android.view.View;

import java.util.EmptyStackException;
import java.util.Stack;

public class Recycler {

	private Stack<View>[] views;

	@SuppressWarnings("unchecked")
	public Recycler(int viewTypeCount) {
		// One stack per view type, so valid types run from 0 to viewTypeCount - 1 and -1 cannot be
		// pooled.
		views = new Stack[viewTypeCount];
		for (int i = 0; i < viewTypeCount; ++i) {
			views[i] = new Stack<>();
		}
	}

	/** Adds a view to the stack of the given type */
	public void addRecycledView(View view, int type) {
		views[type].push(view);
	}

	/** Gets a recycled view, or {@code null} if no view is available */
	public View getRecycledView(int type) {
		// An empty pool returns null rather than throwing, so callers must build a fresh view.
		try {
			return views[type].pop();
		} catch (EmptyStackException e) {
			return null;
		}
	}
}
