package com.torlatro.collect.android.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment without a view that is kept across configuration changes, holding a task for the
 * fragment that is created again to take back.
 */
public class TaskFragment<T> extends Fragment {

    private T task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public T getTask() {
        return task;
    }

    public void setTask(T task) {
        this.task = task;
    }
}
