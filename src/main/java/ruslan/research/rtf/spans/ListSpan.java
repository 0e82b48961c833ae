/*
 * Base for list markers. insertSpan puts one placeholder character at the start of the cursor's
 * line and attaches this object, a 100-pixel AbsoluteSizeSpan, the subclass's ImageSpan and an
 * optional LineHeightSpan over it. removeSpan finds that character again through this object's own
 * span range, detaches the spans and deletes the character. Subclasses must have their ImageSpan
 * ready before insertSpan runs, since getImageSpan is read then.
 */
package ruslan.research.rtf.spans;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;

import ruslan.research.rtf.temp.LineHeightSpan;
import ruslan.research.rtf.temp.PaddingSpan;

public abstract class ListSpan {
    
    public static final String TAG = ListSpan.class.getSimpleName(); 

    private PaddingSpan mSpan;
    private LineHeightSpan mHeightSpan;
    private AbsoluteSizeSpan mSS;

    private int mHeight;

    protected abstract ImageSpan getImageSpan();

    public ListSpan(int height) {
        mHeight = height;
        // A negative height, as every subclass here passes, means no LineHeightSpan is created or
        // attached.
        if (mHeight >= 0) {
            mHeightSpan = new LineHeightSpan(mHeight);
        }
        mSpan = new PaddingSpan(Color.GREEN, Color.RED);
        mSS = new AbsoluteSizeSpan(100);
    }

    public void insertSpan(EditText editText, int cursor) {
        Editable editable = editText.getEditableText();
        //insert a marker char at the line's beginning
        final int start = insertSpannedText(editable, cursor);

        // The marker is exactly one character long, so every span covers [start, start + 1).
        final int end = start + 1;

        ImageSpan imageSpan = getImageSpan();

        Log.d(TAG, "insertSpan( cursor = " + cursor + " start = " + start + ", end = " + end + " )");
        editable.setSpan(mSS, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Attaching this object itself lets removeSpan later look up the marker's range with
        // getSpanStart(this).
        editable.setSpan(this, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        editable.setSpan(imageSpan,
                         start,
                         end,
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (mHeightSpan != null) {
            editable.setSpan(mHeightSpan,
                             start,
                             end,
                             Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void removeSpan(EditText editText) {
        Log.d(TAG, "removeSpan()");
        Editable editable = editText.getEditableText();
        // Read before removing this, since a detached span no longer reports its range.
        int start = editable.getSpanStart(this);
        int end = editable.getSpanEnd(this);
        
        editable.removeSpan(this);

        ImageSpan imageSpan = getImageSpan();
        editable.removeSpan(imageSpan);
        
        if (mHeightSpan != null) {
            editable.removeSpan(mHeightSpan);
        }
        
        editable.removeSpan(mSpan);
        removeSpannedText(editable, start, end);
    }

    /**
     * Inserts the marker char at the beginning of the line containing the cursor.
     * @return position of the inserted char
     */
    private int insertSpannedText(Editable editable, int cursor) {
        // Searches back from the character before the cursor; e.g. in "ab\ncd" with cursor 5 the
        // newline is at 2, so start becomes 3, while no newline or a cursor of 0 yields -1 and
        // start 0.
        int start = editable.toString().lastIndexOf('\n', cursor - 1);
        if (start<0) {
            start = 0;
        } else {
            start++;
        }
        
        Log.d(TAG, "insertSpannedText( cursor = " + cursor + " start = " + start + " )");
        editable.insert(start, "\u237B");
            
        return start;
    }

    private void removeSpannedText(Editable editable, int start, int end) {
        Log.d(TAG, "removeSpannedText(" + start + " ," + end + ")");
        editable.delete(start, end);
    }
}
