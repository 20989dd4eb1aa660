package com.torlatro.collect;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.UIUtils;

/**
 * Base of the app's screens: the layout's R.id.toolbar becomes the action bar, with the current
 * workspace's letter as its icon unless an IconOverride is given.
 */
public class AppCompatDefaultActivity extends AppCompatActivity {

    protected void initToolbar() {
        initToolbar(null);
    }

    protected void initToolbar(IconOverride iconOverride) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            UIUtils.initializeToolbar(this, toolbar, iconOverride);
        }
    }
}
