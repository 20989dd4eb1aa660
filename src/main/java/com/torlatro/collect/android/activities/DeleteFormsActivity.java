package com.torlatro.collect.android.activities;

import android.os.Bundle;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;

import org.raltalor.collect.android.application.Collect;

/**
 * Deletes saved and blank forms (its two pages come with the forms screens).
 */
public class DeleteFormsActivity extends AppCompatListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.manage_files));
        initToolbar();
    }
}
