package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the Content-Type of a message and decodes its body as text.
 */
public final class HeaderUtils {

    private HeaderUtils() {
    }

    /** The whole Content-Type value, parameters included, or null. */
    public static String getContentType(Fields headers) {
        // Null headers count as having no Content-Type.
        String value = headers != null ? headers.getField("Content-Type") : null;
        return value != null ? value.trim() : null;
    }

    /**
     * The media type alone, lower case and without parameters, e.g. "text/html". A response without
     * a Content-Type is typed from the extension of its path; a request is not.
     */
    public static String getContentType(Fields headers, boolean isRequest, String path) {
        String value = getContentType(headers);
        // An empty header is treated like a missing one, so a response still falls back to the
        // guess from its path.
        if (value == null || value.isEmpty()) {
            // Returns null for a request, for a null path, and for an extension the guess does not
            // know.
            value = isRequest || path == null ? null : URLConnection.guessContentTypeFromName(path);
            if (value == null) {
                return null;
            }
        }
        int semi = value.indexOf(';');
        // For example "Text/HTML; charset=UTF-8" gives "text/html". Locale.ROOT keeps the
        // lower-casing independent of the default locale.
        return (semi == -1 ? value : value.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    /** The body as text in the charset the Content-Type names, else UTF-8. Never null. */
    public static String decodeText(Fields headers, byte[] body) throws IOException {
        if (body == null) {
            return "";
        }
        Charset charset = StandardCharsets.UTF_8;
        String type = getContentType(headers);
        if (type != null) {
            // The first segment is the media type and normally has no '=', so it is skipped. If
            // charset appears twice, the later one wins.
            for (String param : type.split(";")) {
                int eq = param.indexOf('=');
                if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                    // Quotes are stripped so that charset="utf-8" works.
                    String name = param.substring(eq + 1).trim().replace("\"", "");
                    try {
                        charset = Charset.forName(name);
                    } catch (IllegalArgumentException e) {
                        // Both illegal and unsupported names are IllegalArgumentExceptions and
                        // come out as an IOException.
                        throw new UnsupportedEncodingException(name);
                    }
                }
            }
        }
        return new String(body, charset);
    }

}
