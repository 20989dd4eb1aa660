package com.torlatro.collect.android.activities;

import android.os.Bundle;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;

import org.raltalor.collect.android.application.Collect;

/**
 * The cases of the current workspace as a table (its table comes with the cases screens).
 */
public class CasesTableActivity extends AppCompatListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.manage_cases_button));
        initToolbar();
    }
}
