/*
 * Tests TransactionSummary.getSummary, which gives a short text for an exchange. That text is the
 * pixel size for images, the size, version and frame rate for Flash movies, the target names for
 * AMF requests and the method of a JSON call. The static helpers build each kind of body in
 * memory, and summary records it as a POST exchange and turns the result into text. Bad or
 * truncated bodies must give null rather than throw.
 */
package com.xk72.charles.gui.session;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.model.TestExchanges;
import com.xk72.charles.model.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class TransactionSummaryTest {

    /**
     * A blank image of the given size, so only the dimensions in its header matter.
     */
    static byte[] image(String format, int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** FWS or CWS header: RECT with 15-bit fields 0, 12800, 0, 9600 twips; 24.0 fps; 1 frame. */
    static byte[] swf(char compression) throws Exception {
        byte[] tail = { 0x78, 0x00, 0x06, 0x40, 0x00, 0x00, 0x12, (byte) 0xC0, 0x00, 0, 24, 1, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first byte is the compression letter, followed by WS and version 10, which the
        // summary shows as v10.
        out.write(new byte[] { (byte) compression, 'W', 'S', 10, 0, 0, 0, 0 });
        // For 'C', only the bytes after the eight-byte prefix go through a zlib deflater, and
        // closing finishes it. For 'F', the stream is out itself, and closing a
        // ByteArrayOutputStream does nothing.
        try (OutputStream z = compression == 'C' ? new DeflaterOutputStream(out) : out) {
            z.write(tail);
        }
        return out.toByteArray();
    }

    /** A header with an object value, then one body per target holding [42.0, typed object]. */
    static byte[] amf(String... targets) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF("Credentials");
        out.write(new byte[] { 0, -1, -1, -1, -1, 0x03 });
        out.writeUTF("userid");
        out.writeByte(0x02);
        out.writeUTF("bob");
        out.write(new byte[] { 0, 0, 0x09 });
        // The body count is the number of targets, and each body's response URI is its 1-based
        // index.
        out.writeShort(targets.length);
        for (int i = 0; i < targets.length; i++) {
            out.writeUTF(targets[i]);
            out.writeUTF("/" + (i + 1));
            out.writeInt(i == 0 ? -1 : 42);
            out.write(new byte[] { 0x0A, 0, 0, 0, 2, 0x00 });
            out.writeDouble(42);
            out.writeByte(0x10);
            out.writeUTF("com.example.User");
            out.writeUTF("id");
            out.write(new byte[] { 0x01, 1, 0, 0, 0x09 });
        }
        return bytes.toByteArray();
    }

    /**
     * Request and response are each optional; a null from getSummary stays null instead of
     * becoming text.
     */
    static String summary(String reqType, byte[] req, String respType, byte[] resp) throws Exception {
        Transaction t = TestExchanges.record("POST", "http://127.0.0.1/gateway", reqType, req, 200, respType, resp);
        Object s = TransactionSummary.getSummary(t);
        return s == null ? null : s.toString();
    }

    @Test
    void summarisesImagesFlashAmfAndJson() throws Exception {
        assertEquals("3x2", summary(null, null, "image/png", image("png", 3, 2)));
        assertEquals("4x5", summary(null, null, "image/gif", image("gif", 4, 5)));
        // The content type is matched ignoring case and parameters.
        assertEquals("7x3", summary(null, null, "IMAGE/JPEG; q=1", image("jpg", 7, 3)));
        // 12800 by 9600 twips at 20 twips to a pixel gives 640x480.
        assertEquals("640x480 v10 24fps", summary(null, null, "application/x-shockwave-flash", swf('F')));
        // sniffed without a Flash content type, and zlib-compressed
        assertEquals("640x480 v10 24fps", summary(null, null, "application/octet-stream", swf('C')));
        // The summary comes from the request's AMF targets, joined with commas in body order; the
        // text/plain response adds nothing.
        assertEquals("Users.get, Users.save", summary("application/x-amf", amf("Users.get", "Users.save"), "text/plain", new byte[] { 1 }));
        // The method member of a JSON request body becomes the summary.
        assertEquals("getUser", summary("application/json; charset=UTF-8", "{\"method\":\"getUser\",\"id\":1}".getBytes(StandardCharsets.UTF_8), null, null));
        // Plain text and HTML have no summary.
        assertNull(summary("text/plain", "hello".getBytes(StandardCharsets.UTF_8), "text/html", "<p>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void badDataGivesNoSummaryAndNoException() throws Exception {
        byte[] amf = amf("Users.get");
        // Cutting five bytes off the AMF body ends the read early and gives null.
        assertNull(summary("application/x-amf", Arrays.copyOf(amf, amf.length - 5), null, null));
        assertNull(summary("application/x-amf", new byte[] { 0, 0, 0, 0, 0, 1, 0, 1, 'x', 0, 0, 0, 0, 0, 1, 0x42 }, null, null));
        // JSON without a method member gives null.
        assertNull(summary("application/json", "{\"id\":1}".getBytes(StandardCharsets.UTF_8), null, null));
        // The start of a PNG signature followed by junk gives no size.
        assertNull(summary(null, null, "image/png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2 }));
        byte[] swf = swf('F');
        // A Flash header cut to ten bytes and an unknown signature both give null, even with the
        // Flash content type.
        assertNull(summary(null, null, "application/x-shockwave-flash", Arrays.copyOf(swf, 10)));
        assertNull(summary(null, null, "application/x-shockwave-flash", "ZWS\t....".getBytes(StandardCharsets.ISO_8859_1)));
    }

}
