/*
 * Maps tag names to integers, with NONE (-1) as a sentinel, and offers start and end hooks that
 * receive a tag and an Editable.
 */
package ruslan.research.rtf.engine;

import android.text.Editable;

import java.util.HashMap;
import java.util.Map;

public class SPTagEngine {
    
    Map<String, Integer> tags = new HashMap<String, Integer>();
    
    public void start(String tag, Editable out) {
    }

    public void end(String tag, Editable out) {
    }
    
    final public static Integer NONE = -1;
}
