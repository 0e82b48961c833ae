/*
 * Shows each cursor row's "message" text in a list item inflated from item_notepad_test. The
 * CursorAdapter base calls newView to create rows and bindView to fill each new or recycled row.
 */
package ruslan.research.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bossnote.R;

public class NotepadAdapter extends CursorAdapter {

    public static final String TAG = NotepadAdapter.class.getSimpleName();

    private LayoutInflater layoutInflater;

    private Context ct;

    public NotepadAdapter(Context ct, Cursor cr, int flags) {
        super(ct, cr, flags);
        this.ct = ct;
        layoutInflater = LayoutInflater.from(ct);
    }

    @Override
    public void bindView(View view, Context ct, Cursor cr) {

        TextView tv = (TextView) view.findViewById(R.id.tvMessage);

        String message = cr.getString(cr.getColumnIndex("message"));

        // Math.min keeps substring in range: a 120-character message is shown whole, and a
        // 500-character one is cut to its first 300 characters.
        tv.setText(message.substring(0, Math.min(message.length(), 300)));
    }

    @Override
    public View newView(Context ct, Cursor cr, ViewGroup vg) {

        Log.d(TAG, "newView");

        View view = layoutInflater.inflate(R.layout.item_notepad_test, vg, false);

        return view;
    }
}
