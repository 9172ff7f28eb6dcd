/*
 * Stand-in for the SWFMovie class of an SWF (Flash movie) library that is not available from any
 * package registry. It reads only the SWF file header: signature, version, frame size and rate.
 */
package org.swfx.swf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class SWFMovie {

    private int version;
    private Rect frameSize;
    private int frameRate;

    /** True if the stream starts with FWS, CWS or ZWS. Never throws on short or failing input. */
    public static boolean isSWF(InputStream in) {
        try {
            byte[] sig = in.readNBytes(3);
            return sig.length == 3 && (sig[0] == 'F' || sig[0] == 'C' || sig[0] == 'Z') && sig[1] == 'W' && sig[2] == 'S';
        } catch (IOException e) {
            return false;
        }
    }

    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[8];
        data.readFully(header);
        if (header[1] != 'W' || header[2] != 'S') {
            throw new IOException("Not an SWF file");
        }
        version = header[3] & 0xff;
        if (header[0] == 'C') {
            data = new DataInputStream(new InflaterInputStream(in));
        } else if (header[0] != 'F') {
            throw new IOException("Unsupported SWF compression: " + (char) header[0]);
        }
        int bits = data.readUnsignedByte();
        int n = bits >>> 3;
        int bitsLeft = 3;
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            int v = 0;
            for (int b = 0; b < n; b++) {
                if (bitsLeft == 0) {
                    bits = data.readUnsignedByte();
                    bitsLeft = 8;
                }
                v = v << 1 | (bits >>> --bitsLeft & 1);
            }
            values[i] = n > 0 ? v << (32 - n) >> (32 - n) : 0;
        }
        frameSize = new Rect(values[0], values[1], values[2], values[3]);
        data.readUnsignedByte();
        frameRate = data.readUnsignedByte();
    }

    public int getVersion() {
        return version;
    }

    /** In twips (1/20 pixel). */
    public Rect getFrameSize() {
        return frameSize;
    }

    /** Whole frames per second (the integer part of the 8.8 rate). */
    public int getFrameRate() {
        return frameRate;
    }

}
