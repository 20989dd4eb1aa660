package org.raltalor.collect.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.commons.utils.FormInfo;

/**
 * Lists forms or saved forms, each row with its form id and version tagged ("Form ID x",
 * "Version y") and the version line hidden when a form has none. Given the validated and status
 * columns, a saved form that is still incomplete and has been validated shows "✓ Validated" there.
 * The list follows changes to the rows it shows.
 */
public class VersionHidingCursorAdapter extends SimpleCursorAdapter {

    @SuppressWarnings("deprecation")
    public VersionHidingCursorAdapter(final String versionColumnName, final String formIdColumnName,
                                      final String validatedColumnName, final String statusColumnName,
                                      final Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                String column = cursor.getColumnName(columnIndex);
                String value = cursor.getString(columnIndex);
                String text;
                if (column.equals(versionColumnName)) {
                    text = FormInfo.createVersionStringUI(context.getString(R.string.version), value, null);
                } else if (column.equals(formIdColumnName)) {
                    text = FormInfo.createIdStringUI(context.getString(R.string.formId), value);
                } else if (column.equals(validatedColumnName)) {
                    String status = cursor.getString(cursor.getColumnIndex(statusColumnName));
                    text = "true".equals(value) && "incomplete".equals(status)
                            ? "\u2713 " + context.getString(R.string.instance_status_validated) : "";
                } else {
                    return false;
                }
                ((TextView) view).setText(text);
                view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                return true;
            }
        });
    }
}
