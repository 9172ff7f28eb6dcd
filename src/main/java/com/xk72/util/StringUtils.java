package com.xk72.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** Replaces every occurrence of find in src with repl. */
    public static String replace(String src, String find, String repl) {
        // String.replace matches literally, so find is not read as a regular expression.
        return src.replace(find, repl);
    }

}
