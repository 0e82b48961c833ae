/*
 * Bullet list marker that shows a fixed bullet drawable in an ImageSpan built once at
 * construction.
 */
package ruslan.research.rtf.spans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.util.Log;

import ru.bossnote.R;

public class UnorderSpan extends ListSpan {
    private Context ct = null;

    private ImageSpan imageSpan;
    
    public UnorderSpan(Context ct) {
        super(-1);

        Log.d(TAG, "UnorderSpan <init>");
        this.ct = ct;
        imageSpan = makeSpan();
    }

    @Override
    protected ImageSpan getImageSpan() {
        return imageSpan;
    }

    @SuppressWarnings("deprecation")
    private ImageSpan makeSpan() {
        Log.d(TAG, "makeSpan()");
        int resID = R.drawable.nv_rtf_list_bullet;
        Drawable drawable = ct.getResources().getDrawable(resID);
        // ImageSpan measures the drawable by its bounds, so they are set to the intrinsic size;
        // otherwise the bullet would keep empty bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        return span;
    }    
}
