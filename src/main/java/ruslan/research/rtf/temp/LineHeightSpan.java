package ruslan.research.rtf.temp;

import android.graphics.Paint;

/**
 * Gives the lines it covers a fixed height in pixels; the extra space goes above the text.
 */
public class LineHeightSpan implements android.text.style.LineHeightSpan {

    private final int height;

    public LineHeightSpan(int height) {
        this.height = height;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        // This only makes lines taller: a height of 48 on a 36-pixel line lifts ascent and top by
        // 12. Taller lines are left alone.
        int need = height - (fm.descent - fm.ascent);
        if (need > 0) {
            fm.ascent -= need;
            fm.top -= need;
        }
    }
}
