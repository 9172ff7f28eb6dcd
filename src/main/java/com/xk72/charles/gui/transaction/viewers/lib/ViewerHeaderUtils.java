package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.lib.HeaderUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.Locale;

/**
 * Header lookups for one direction of a transaction, chosen by a BaseTransactionViewer direction
 * mask.
 */
public final class ViewerHeaderUtils {

    private ViewerHeaderUtils() {
    }

    /**
     * The request or response headers, or null when there are none.
     */
    public static Fields getHeaders(Transaction transaction, int directionMask) {
        Fields headers = (directionMask & BaseTransactionViewer.REQUEST) != 0 ? transaction.getRequestHeader() : transaction.getResponseHeader();
        // An empty header set counts as none, so callers check only for null.
        return headers == null || headers.getFieldCount() == 0 ? null : headers;
    }

    /**
     * The bare lower-case media type of that direction's Content-Type, without parameters.
     */
    public static String getMimeType(Transaction transaction, int directionMask) {
        Fields headers = getHeaders(transaction, directionMask);
        String contentType = headers == null ? null : HeaderUtils.getContentType(headers);
        if (contentType == null)
            return null;
        // Parameters are cut and case is folded: "Application/JSON; charset=utf-8" gives
        // "application/json". Locale.ROOT keeps the result independent of the default locale.
        int semi = contentType.indexOf(';');
        return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

}
