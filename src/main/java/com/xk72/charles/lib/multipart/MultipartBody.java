/*
 * Reads the whole stream as ISO-8859-1, then walks it from one boundary delimiter to the next,
 * passing each part's text to parsePart. That method reads the part's Content-Disposition and
 * Content-Type lines and yields a MultipartNameValue holding either the field text or a
 * MultipartAttachment with only a name, type and length. One regex-based parameter method serves
 * both the outer header and the per-part headers.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.HeaderUtils;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a multipart body (RFC 2046), split at the boundary named in its Content-Type. A part
 * whose Content-Disposition has a filename, or that has its own Content-Type, is an attachment.
 */
public class MultipartBody {

    /**
     * Group 3 is the inside of a quoted value and group 2 the whole value, so both ; boundary="ab"
     * and ; boundary=ab yield ab.
     */
    private static final Pattern PARAM = Pattern.compile(";\\s*([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)");

    private final List<MultipartNameValue> parts = new ArrayList<MultipartNameValue>();

    public MultipartBody(InputStream in, String contentType) throws IOException {
        String boundary = contentType == null ? null : parameter(contentType, "boundary");
        if (boundary == null || boundary.isEmpty())
            throw new IOException("No multipart boundary in Content-Type: " + contentType);
        String charset = parameter(contentType, "charset");
        // An unsupported or absent charset falls back to UTF-8; it is used only to decode text
        // fields.
        Charset cs = charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.UTF_8;
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = body.indexOf(delimiter);
        if (pos < 0)
            throw new IOException("Multipart boundary not found in body");
        while (true) {
            pos += delimiter.length();
            if (body.startsWith("--", pos))
                break;
            // If no further delimiter follows, the constructor throws and no parts are kept.
            int next = body.indexOf("\r\n" + delimiter, pos);
            if (next < 0)
                throw new IOException("Multipart body is truncated");
            // Content starts after the end of the delimiter line and stops before the CRLF that
            // precedes the next delimiter.
            parts.add(parsePart(body.substring(body.indexOf("\r\n", pos) + 2, next), cs));
            // Skipping only the CRLF leaves pos on the next delimiter, which the next pass steps
            // over.
            pos = next + 2;
        }
    }

    private static MultipartNameValue parsePart(String part, Charset cs) {
        int end = part.indexOf("\r\n\r\n");
        String headers = end < 0 ? part : part.substring(0, end);
        String content = end < 0 ? "" : part.substring(end + 4);
        String disposition = null, type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (name.equals("content-disposition"))
                disposition = line.substring(colon + 1).trim();
            else if (name.equals("content-type"))
                type = line.substring(colon + 1).trim();
        }
        String name = disposition == null ? null : parameter(disposition, "name");
        String fileName = disposition == null ? null : parameter(disposition, "filename");
        // The attachment length counts ISO-8859-1 chars, so it equals the part's size in bytes.
        if (fileName != null || type != null)
            return new MultipartNameValue(name, new MultipartAttachment(fileName, type, content.length()));
        // Re-encoding as ISO-8859-1 restores the original bytes, which are then decoded in the
        // body's charset.
        return new MultipartNameValue(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), cs));
    }

    private static String parameter(String header, String name) {
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name))
                return m.group(3) != null ? m.group(3) : m.group(2);
        }
        return null;
    }

    public static boolean isMultipart(Fields headers) {
        String contentType = HeaderUtils.getContentType(headers);
        return contentType != null && contentType.trim().toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    public List<MultipartNameValue> getParts() {
        return Collections.unmodifiableList(parts);
    }

    public int getPartCount() {
        return parts.size();
    }

}
