package ruslan.research.rtf.temp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * A leading padding of the lines it covers, painted in a fill colour with an edge line in a
 * second colour (a visual aid for laying out list markers).
 */
public class PaddingSpan implements LeadingMarginSpan {

    /**
     * In pixels, not scaled for screen density.
     */
    private static final int PADDING = 20;
    private final int fillColor;
    private final int edgeColor;

    public PaddingSpan(int fillColor, int edgeColor) {
        this.fillColor = fillColor;
        this.edgeColor = edgeColor;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return PADDING;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The paint is shared with the text, so its colour and style are saved here and restored
        // at the end.
        int color = p.getColor();
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        // dir is +1 or -1 for the paragraph direction, so in right-to-left text the strip grows
        // leftward from x.
        c.drawRect(x, top, x + dir * PADDING, bottom, p);
        p.setColor(edgeColor);
        c.drawLine(x + dir * PADDING, top, x + dir * PADDING, bottom, p);
        p.setColor(color);
        p.setStyle(style);
    }
}
