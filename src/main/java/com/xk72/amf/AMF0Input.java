/*
 * Parses an AMF envelope from a byte array. readMessage skips the headers and reads each body
 * through readSizedValue, which sets limit to the declared length before calling readValue.
 * readValue dispatches on a one-byte type marker and recurses into arrays and objects, registering
 * each in references for later 0x07 markers. Every read advances pos and checks it against limit,
 * so data that runs out gives EOFException.
 */
package com.xk72.amf;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an AMF envelope and its AMF0 values from a byte array. Truncated or malformed data gives an
 * IOException. A value switched to AMF3 is kept as its raw bytes when its length is known.
 */
public class AMF0Input {

    private final byte[] data;
    private final AMFObjectFactory factory;
    /**
     * Lists and maps in the order they began, indexed by 0x07 markers; cleared for each header or
     * body value.
     */
    private final List<Object> references = new ArrayList<Object>();
    private int pos;
    private int limit;

    public AMF0Input(byte[] data, AMFObjectFactory factory) {
        this.data = data;
        this.factory = factory;
        this.limit = data.length;
    }

    public AMFMessage readMessage() throws IOException {
        AMFMessage message = new AMFMessage(readU16());
        // Each header's name, flag byte and value are read only to move past them.
        for (int n = readU16(); n > 0; n--) {
            readUTF();
            readU8();
            readSizedValue();
        }
        for (int n = readU16(); n > 0; n--) {
            String target = readUTF();
            String response = readUTF();
            message.getBodies().add(new AMFMessage.Body(target, response, readSizedValue()));
        }
        return message;
    }

    /** A u32 length (0xFFFFFFFF for unknown) followed by one value. */
    private Object readSizedValue() throws IOException {
        long length = readU32();
        references.clear();
        if (length == 0xFFFFFFFFL) {
            return readValue();
        }
        need(length);
        // After the value, pos jumps to end, skipping any unread bytes, and the outer limit comes
        // back even on an exception.
        int end = pos + (int) length;
        int outer = limit;
        limit = end;
        try {
            // A leading 0x11 switches to AMF3, so the raw bytes, marker included, are returned;
            // with unknown length the 0x11 reaches readValue and fails.
            return pos < end && (data[pos] & 0xff) == 0x11 ? Arrays.copyOfRange(data, pos, end) : readValue();
        } finally {
            limit = outer;
            pos = end;
        }
    }

    public Object readValue() throws IOException {
        int marker = readU8();
        switch (marker) {
        case 0x00:
            // Big-endian IEEE double with the high word read first: 3F F0 00 00 00 00 00 00 gives
            // 1.0.
            return Double.longBitsToDouble(readU32() << 32 | readU32());
        case 0x01:
            return readU8() != 0;
        case 0x02:
            return readUTF();
        case 0x03:
            return readProperties(factory.createObject(null));
        case 0x05:
        case 0x06:
            return null;
        case 0x07:
            int ref = readU16();
            if (ref >= references.size()) {
                throw new IOException("Bad AMF0 reference " + ref);
            }
            return references.get(ref);
        case 0x08:
            readU32();
            // The u32 count is skipped; the entries end like an object's.
            return readProperties(new LinkedHashMap<String, Object>());
        case 0x0A:
            long count = readU32();
            // Each element needs at least a marker byte, so a count above the bytes left fails
            // before the loop.
            need(count);
            List<Object> list = new ArrayList<Object>();
            references.add(list);
            for (long i = 0; i < count; i++) {
                list.add(readValue());
            }
            return list;
        case 0x0B:
            Date date = new Date((long) Double.longBitsToDouble(readU32() << 32 | readU32()));
            readU16();
            return date;
        case 0x0C:
        case 0x0F:
            return readString(readU32());
        case 0x10:
            return readProperties(factory.createObject(readUTF()));
        default:
            throw new IOException("Unsupported AMF0 type marker 0x" + Integer.toHexString(marker));
        }
    }

    private Map<String, Object> readProperties(Map<String, Object> object) throws IOException {
        // Registered before its members, so a nested 0x07 can point back at it.
        references.add(object);
        for (String name = readUTF(); ; name = readUTF()) {
            if (name.isEmpty()) {
                if (readU8() != 0x09) {
                    throw new IOException("Missing AMF0 object end marker");
                }
                return object;
            }
            object.put(name, readValue());
        }
    }

    private void need(long n) throws EOFException {
        // n is a long, so 0xFFFFFFFF compares without overflow; an n that passes fits in an int.
        if (n > limit - pos) {
            throw new EOFException();
        }
    }

    private int readU8() throws EOFException {
        need(1);
        return data[pos++] & 0xff;
    }

    private int readU16() throws EOFException {
        return readU8() << 8 | readU8();
    }

    private long readU32() throws EOFException {
        return (long) readU16() << 16 | readU16();
    }

    private String readUTF() throws EOFException {
        return readString(readU16());
    }

    private String readString(long length) throws EOFException {
        need(length);
        String s = new String(data, pos, (int) length, StandardCharsets.UTF_8);
        pos += (int) length;
        return s;
    }

}
