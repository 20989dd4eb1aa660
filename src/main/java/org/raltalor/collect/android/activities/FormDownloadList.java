package org.raltalor.collect.android.activities;

import android.os.Bundle;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;

import org.raltalor.collect.android.application.Collect;

/**
 * Lists the server's forms to download (the download comes with the forms screens).
 */
public class FormDownloadList extends AppCompatListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.get_forms));
        initToolbar();
    }
}
