/* Stand-in for the MD hybrid engine's type (the engine can't be had); not the real engine. */
package com.pelronor.hybird.md.engine.util;

public class MDTextUtil {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
