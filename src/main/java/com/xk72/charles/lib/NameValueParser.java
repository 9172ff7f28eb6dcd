package com.xk72.charles.lib;

import com.xk72.charles.lib.AuthorizationUtils.NameValue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits URL-encoded text (a query string or a form body, a=1&amp;b=x%20y) into decoded name/value
 * pairs in their order. A part that does not decode is kept as written.
 */
public class NameValueParser {

    private final List<NameValue> pairs = new ArrayList<NameValue>();

    public NameValueParser(String text) {
        if (text == null) {
            return;
        }
        // Empty parts from "&&" or a leading "&" are skipped below.
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            // Only the first '=' splits: "a=b=c" gives name "a" and value "b=c", and a bare "a"
            // gives value "".
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new NameValue(decode(name), decode(value)));
        }
    }

    private static String decode(String s) {
        try {
            // '+' decodes to a space. A malformed %-escape throws IllegalArgumentException, and
            // the raw text is kept instead.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public int size() {
        return pairs.size();
    }

    public NameValue get(int index) {
        return pairs.get(index);
    }
}
