package com.torlatro.collect.android.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.cases.CasesFilterListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasesFilterBarTest {

    @Test
    public void typingFiltersAndClosingClears() {
        CasesFilterBar bar = new CasesFilterBar(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        bar.setCasesFilterListener(new CasesFilterListener() {
            @Override
            public void applyFilter(String filter) {
                calls.add("apply " + filter);
            }

            @Override
            public void clearFilter() {
                calls.add("clear");
            }
        });

        EditText query = bar.findViewById(R.id.filter_query);
        query.setText("smith");
        query.setText("   ");
        assertEquals(List.of("apply smith", "clear"), calls);

        calls.clear();
        query.setText("jones");
        bar.findViewById(R.id.close_filter_bar_btn).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", query.getText().toString());
        assertEquals(List.of("apply jones", "clear", "clear"), calls);
    }
}
