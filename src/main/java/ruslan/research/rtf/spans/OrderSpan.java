/*
 * Numbered list marker that draws its number as text inside an ImageSpan. changeNum rebuilds the
 * image for a new number and puts it back over the same range the old one held.
 */
package ruslan.research.rtf.spans;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import ruslan.research.rtf.spans.util.TextDrawable;

public class OrderSpan extends ListSpan {
    private Context ct = null;

    private int num;
    
    private ImageSpan imageSpan;
    
    public OrderSpan(Context ct, int num) {
        super(-1);
        Log.d(TAG, "OrderSpan(" + num + ") <init>");
        this.ct = ct;
        this.num = num;
        imageSpan = makeSpan();
    }

    @Override
    protected ImageSpan getImageSpan() {
        return imageSpan;
    }

    private ImageSpan makeSpan() {
        Log.d(TAG, "makeSpan()");
        // E.g. num 3 gives the label "3. "; the bounds add 50 to the drawable's intrinsic width,
        // and ImageSpan sizes itself from these bounds.
        String text = String.valueOf(num) + ". ";
        TextDrawable drawable = new TextDrawable(ct);
        drawable.setTextColor(Color.BLACK);
        drawable.setTextSize(60);
        drawable.setText(text);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + 50, drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        return span;
    }
    
    public void changeNum(int num, TextView textEdit) {
        // Assigned before makeSpan, which reads num; the old image span must be attached, because
        // its range positions the new one.
        this.num = num;
        Editable editable = textEdit.getEditableText();
        
        int start = editable.getSpanStart(imageSpan);
        int end = editable.getSpanEnd(imageSpan);
        
        editable.removeSpan(imageSpan);
        
        imageSpan = makeSpan();
        
        editable.setSpan(imageSpan,
                         start,
                         end,
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
