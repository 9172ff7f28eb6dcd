package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.lib.HeaderUtils;
import com.xk72.proxy.Fields;

/**
 * Decides whether a body is JSON, from its content type or, failing that, from its first character.
 */
public final class JSONContent {

    private JSONContent() {
    }

    /**
     * @param contentType the bare media type, or null to read it from the headers
     * @param body the body to sniff when the type is missing or plain text; may be null
     */
    public static boolean isJSON(String contentType, Fields headers, byte[] body) {
        if (contentType == null) {
            contentType = HeaderUtils.getContentType(headers, true, null);
        }
        if (contentType != null) {
            // Matched exactly and case-sensitively; any "+json" suffix counts, such as
            // "application/problem+json".
            if (contentType.equals("application/json") || contentType.equals("text/json") || contentType.equals("application/x-json")
                    || contentType.endsWith("+json")) {
                return true;
            }
            // Only text/plain or a missing type falls through to sniffing; every other declared
            // type is not JSON.
            if (!contentType.equals("text/plain")) {
                return false;
            }
        }
        if (body != null) {
            for (byte b : body) {
                // The first byte that is not a space, tab, CR or LF decides. An empty or
                // all-whitespace body is not JSON.
                if (b != ' ' && b != '\t' && b != '\r' && b != '\n') {
                    return b == '{' || b == '[';
                }
            }
        }
        return false;
    }

}
