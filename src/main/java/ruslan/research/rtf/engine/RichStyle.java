/*
 * Derives a bitmask of text styles from the spans an Editable holds over a selection, and mirrors
 * single bits onto a button's selected state. getEnabledStyles walks the spans in the range and
 * passes StyleSpans and UnderlineSpans to helpers that flip TEXT_* bits. isStyleEnabled tests the
 * resulting mask, and checkAndSetStyle applies that test to a View. No state is kept between
 * calls.
 */
package ruslan.research.rtf.engine;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;

public class RichStyle {
    public static final String TAG = RichStyle.class.getSimpleName();

    /**
     * Each constant is a distinct single bit, so styles combine with | and are tested with &;
     * getEnabledStyles only ever produces the three TEXT_* bits.
     */
    public static final int TEXT_BOLD = 0x0001;
    public static final int TEXT_ITALIC = 0x0002;
    public static final int TEXT_UNDERLINE = 0x0004;

    public static final int LIST_UNORDER = 0x0008;
    public static final int LIST_ORDER = 0x0010;
    public static final int LIST_CHECKBOX = 0x0020;

    public static final int ALIGN_LEFT = 0x0040;
    public static final int ALIGN_CENTER = 0x0080;
    public static final int ALIGN_RIGHT = 0x0100;
    public static final int ALIGN_FILL = 0x0200;

    public static int getEnabledStyles(Editable et, int selStart, int selEnd) {
        Log.d(TAG, "getEnabledStyles(" + selStart + ", " + selEnd + ")");
        int styles = 0;

        // getSpans with Object.class returns every span overlapping the range; spans of other
        // types are skipped, and the offsets and flags read below are only logged, so they never
        // affect the mask.
        for(Object span: et.getSpans(selStart, selEnd, Object.class)) {
            if(span instanceof StyleSpan) {
                StyleSpan ss = (StyleSpan)span;
                
                int ssStart = et.getSpanStart(ss);
                int ssEnd = et.getSpanEnd(ss);
                int ssFlags = et.getSpanFlags(ss);

                Log.d(TAG, "ssStart = " + ssStart + " ssEnd = " + ssEnd + " ssFlags = " + ssFlags);
                
                styles = checkTextStyle(styles, ss);
            } else if (span instanceof UnderlineSpan) {
                UnderlineSpan us = (UnderlineSpan)span;
                
                styles = checkUnderlineStyle(styles, us);

                int usStart = et.getSpanStart(us);
                int usEnd = et.getSpanEnd(us);
                int usFlags = et.getSpanFlags(us);

                Log.d(TAG, "usStart = " + usStart + " usEnd = " + usEnd + " usFlags = " + usFlags);
            }
        }

        Log.d(TAG, "styles = " + styles);
        return styles;
    }

    //BOLD_ITALIC toggles both BOLD and ITALIC
    private static int checkTextStyle(int styles, StyleSpan span) {
        // Each span flips its bits instead of setting them; e.g. starting from 0, a BOLD span
        // gives 1, then a BOLD_ITALIC span gives 1^1^2 = 2, leaving only TEXT_ITALIC set.
        int style = span.getStyle();
        
        switch(style) {
            // NORMAL and any style value not listed here leave the mask unchanged.
            case Typeface.NORMAL:
                break;
            case Typeface.BOLD:
                styles ^= TEXT_BOLD;
                break;
            case Typeface.ITALIC:
                styles ^= TEXT_ITALIC;
                break;
            case Typeface.BOLD_ITALIC:
                styles ^= TEXT_BOLD;
                styles ^= TEXT_ITALIC;
                break;
        }
        
        return styles;
    }
    
    private static int checkUnderlineStyle(int styles, UnderlineSpan span) {
        // As in checkTextStyle, each UnderlineSpan flips the bit, so an even count of them leaves
        // it clear.
        styles ^= TEXT_UNDERLINE;
        return styles;
    }

    public static void disableStyle(int styles, int style) {
        
    }
    
    public static void invertStyle(int style) {
        
    }
    
    public static boolean isStyleEnabled(int styles, int style) {
        // Any overlap counts as enabled; e.g. styles 0x0003 with style TEXT_ITALIC gives 2 > 0,
        // true, and a multi-bit style is true if any one of its bits is set.
        boolean result = (style & styles) > 0;
        Log.d(TAG, "isStyleEnabled style(" + style + ") = " + result);
        return result;
    }

    /**
     * Selects btn exactly when STYLE is present in styles, so a toolbar button can show the mask
     * returned by getEnabledStyles.
     */
    public static void checkAndSetStyle(int styles, int STYLE, View btn) {
        if (RichStyle.isStyleEnabled(styles, STYLE)) {
            btn.setSelected(true);
        } else {
            btn.setSelected(false);
        }
    }


    public static void printSpans() {
        Log.d(TAG, "printSpans");
        
    }
}
