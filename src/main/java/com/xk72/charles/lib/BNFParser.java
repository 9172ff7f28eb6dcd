package com.xk72.charles.lib;

import java.text.ParseException;

/**
 * Reads the auth-param lists of RFC 7235 headers: tokens, quoted strings, "=" and commas, with
 * optional white space between them.
 */
public class BNFParser {

    /**
     * The separator set of the HTTP token grammar. Together with control characters (c <= 32) and
     * non-ASCII (c >= 127), any of these ends a token.
     */
    private static final String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    private final String text;
    /**
     * Index of the next unread character. It only moves forward and stays within 0..text.length().
     */
    private int pos;

    public BNFParser(String text) {
        // Null reads as empty text, so every method sees the end at once.
        this.text = text != null ? text : "";
    }

    private void skipWhiteSpace() {
        while (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
            pos++;
        }
    }

    /** The next token, or "" if none starts here. */
    public String parseToken() {
        skipWhiteSpace();
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c <= 32 || c >= 127 || SEPARATORS.indexOf(c) != -1) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    /** Skips white space, then the given text if it comes next. */
    public boolean consume(String s) {
        skipWhiteSpace();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    /** A token, or a quoted string with its quotes removed and backslash escapes undone. */
    public String parseValue() throws BNFParseException {
        skipWhiteSpace();
        if (pos < text.length() && text.charAt(pos) == '"') {
            StringBuilder sb = new StringBuilder();
            for (pos++; pos < text.length(); pos++) {
                char c = text.charAt(pos);
                if (c == '"') {
                    pos++;
                    return sb.toString();
                }
                // A backslash in the last position has nothing to escape and is appended as is;
                // the quoted string is then unterminated.
                if (c == '\\' && pos + 1 < text.length()) {
                    c = text.charAt(++pos);
                }
                sb.append(c);
            }
            // Here pos equals text.length(), so the reported offset is the end of the text.
            throw new BNFParseException("Unterminated quoted string", pos);
        }
        String token = parseToken();
        if (token.isEmpty()) {
            throw new BNFParseException("Expected a token or quoted string", pos);
        }
        return token;
    }

    /** Skips to the next parameter after one or more commas; false at the end of the text. */
    public boolean nextParameter() throws BNFParseException {
        skipWhiteSpace();
        if (pos >= text.length()) {
            return false;
        }
        if (text.charAt(pos) != ',') {
            throw new BNFParseException("Expected ',' but found '" + text.charAt(pos) + "'", pos);
        }
        // Runs of commas, as in "a=1,, b=2", collapse into one separator.
        while (consume(",")) {
            // empty list elements are allowed
        }
        // A trailing comma ends the list; false is returned when nothing follows it.
        return pos < text.length();
    }

    public static class BNFParseException extends ParseException {

        public BNFParseException(String message, int offset) {
            super(message, offset);
        }

    }

}
