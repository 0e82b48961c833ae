/*
 * Debug helper that logs every span over a text range with its offsets and readable flag names.
 * printSpans gathers the spans, splitFlags matches each span's flag int against the shared FLAGS
 * table, and flagsToNames turns the matched constants back into names. FLAGS is filled once in the
 * static initializer, and both helpers depend on it being populated.
 */
package ruslan.research.rtf.engine;

import android.text.Editable;
import android.text.Spanned;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpanInfo {
    public final static String TAG = SpanInfo.class.getSimpleName();

    /**
     * Keyed by constant value, so constants with equal values share one entry and the later put
     * wins.
     */
    public static Map<Integer, String> FLAGS = null;
    static {
        FLAGS = new HashMap<Integer, String>();
        FLAGS.put(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, "SPAN_EXCLUSIVE_EXCLUSIVE");
        FLAGS.put(Spanned.SPAN_EXCLUSIVE_INCLUSIVE, "SPAN_EXCLUSIVE_INCLUSIVE");
        FLAGS.put(Spanned.SPAN_INCLUSIVE_EXCLUSIVE, "SPAN_INCLUSIVE_EXCLUSIVE");
        FLAGS.put(Spanned.SPAN_INCLUSIVE_INCLUSIVE, "SPAN_INCLUSIVE_INCLUSIVE");
        FLAGS.put(Spanned.SPAN_COMPOSING, "SPAN_COMPOSING");
        FLAGS.put(Spanned.SPAN_INTERMEDIATE, "SPAN_INTERMEDIATE");
        FLAGS.put(Spanned.SPAN_PARAGRAPH, "SPAN_PARAGRAPH");
        FLAGS.put(Spanned.SPAN_POINT_MARK_MASK, "SPAN_POINT_MARK_MASK");
        FLAGS.put(Spanned.SPAN_PRIORITY, "SPAN_PRIORITY");
        FLAGS.put(Spanned.SPAN_PRIORITY_SHIFT, "SPAN_PRIORITY_SHIFT");
        FLAGS.put(Spanned.SPAN_USER, "SPAN_USER");
        FLAGS.put(Spanned.SPAN_USER_SHIFT, "SPAN_USER_SHIFT");
    }
    
    public static void printSpans(Editable et, int selStart, int selEnd) {
        Log.d(TAG, "printSpans(" + selStart + ", " + selEnd + ")");
        Object[] spans = et.getSpans(selStart, selEnd, Object.class);
        Log.d(TAG, "All spans: " + Arrays.toString(spans));
        
        for(Object span: spans) {
             int spanStart = et.getSpanStart(span);
             int spanEnd = et.getSpanEnd(span);
             int spanFlags = et.getSpanFlags(span);
             
             List<Integer> flags = splitFlags(spanFlags);
             List<String> flagNames = flagsToNames(flags);
             
             Log.d(TAG, "S: " + span.getClass().getSimpleName() + " (" + spanStart + ", " + spanEnd + ")");
             Log.d(TAG, "F(" + spanFlags + "): " + flagNames);
        }
    }

    public static List<Integer> splitFlags(int spanFlags) {
        List<Integer> flags = new ArrayList<Integer>();
        // A key is reported when it shares any bit with spanFlags, not only when all of its bits
        // are present, so overlapping point/mark constants can be reported together; output order
        // follows HashMap iteration, not insertion order.
        for(Map.Entry<Integer, String> e: FLAGS.entrySet()) {
            if((e.getKey() & spanFlags) > 0) {
                flags.add(e.getKey());
            }
        }
        return flags;
    }
    
    public static List<String> flagsToNames(List<Integer> flags) {
        List<String> names = new ArrayList<String>();
        for(Integer flag: flags) {
            // Values coming from splitFlags are always keys of FLAGS, so each name is found; any
            // other value would add null.
            names.add(FLAGS.get(flag));
        }
        return names;
    }
    
    
}
