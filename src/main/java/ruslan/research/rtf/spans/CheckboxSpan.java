/*
 * Checkbox list marker whose image swaps between checked and unchecked drawables on each click. It
 * passes -1 to ListSpan so no line-height span is attached, and hands its current ImageSpan to
 * ListSpan.insertSpan through getImageSpan.
 */
package ruslan.research.rtf.spans;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import ru.bossnote.R;

public class CheckboxSpan extends ListSpan implements View.OnClickListener {

    public static final String TAG = CheckboxSpan.class.getSimpleName(); 
    private Context ct = null;

    private ImageSpan imageSpan;
    private boolean checked;
    
    public CheckboxSpan(Context ct) {
        super(-1);

        Log.d(TAG, "CheckboxSpan() <init>");
        this.ct = ct;
        // makeSpan reads ct and checked, so both must be set before it runs.
        checked = false;
        imageSpan = makeSpan();
    }

    @Override
    protected ImageSpan getImageSpan() {
        return imageSpan;
    }

    private ImageSpan makeSpan() {
        Log.d(TAG, "makeSpan()");
        int resId = checked ? R.drawable.nv_rtf_checkbox_checked_with_margin_2 : R.drawable.nv_rtf_checkbox_unchecked_with_margin_2;
        
        ImageSpan span = new ImageSpan(ct, resId, ImageSpan.ALIGN_BOTTOM);
        return span;
    }
    
    @Override
    public void onClick(View v) {
        // v must be an EditText, and the current imageSpan must already be attached by insertSpan,
        // because its range is read here to place the replacement.
        EditText editText = (EditText)v;
        Editable editable = editText.getEditableText();
        
        int start = editable.getSpanStart(imageSpan);
        int end = editable.getSpanEnd(imageSpan);
        
        editable.removeSpan(imageSpan);
        // Flipped before makeSpan so that the new image shows the new state.
        checked = !checked;
        
        imageSpan = makeSpan();
        
        editable.setSpan(imageSpan,
                         start,
                         end,
                         Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
