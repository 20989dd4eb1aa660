package com.torlatro.collect.android.activities;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.adapter.DeleteFormsAdapter;

import org.raltalor.collect.android.application.Collect;

/**
 * Deletes saved and blank forms: DeleteFormsAdapter's two pages, saved forms and blank forms, each
 * under its tab.
 */
public class DeleteFormsActivity extends AppCompatDefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_forms_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.manage_files));
        initToolbar();

        ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(new DeleteFormsAdapter(this));
        new TabLayoutMediator((TabLayout) findViewById(R.id.tabs), pager, true, false,
                (tab, position) -> tab.setText(position == 1 ? R.string.delete_blank_forms_tab : R.string.delete_saved_forms_tab))
                .attach();
    }
}
