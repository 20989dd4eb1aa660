package org.raltalor.collect.android.activities;

import android.os.Bundle;

import com.torlatro.collect.AppCompatListActivity;
import com.torlatro.collect.android.R;

import org.raltalor.collect.android.application.Collect;

/**
 * Sends the finalized forms whose ids come in the "instances" extra (the upload comes with the send screens).
 */
public class InstanceUploaderActivity extends AppCompatListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.send_data_button_empty));
        initToolbar();
    }
}
