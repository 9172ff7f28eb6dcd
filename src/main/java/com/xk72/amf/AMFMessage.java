package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF envelope: its version and its bodies, each addressed to a target. Headers are skipped.
 */
public class AMFMessage {

    /**
     * The first u16 of the envelope, as read.
     */
    private final int version;
    /**
     * Bodies in message order. The list is mutable and is filled by AMF0Input.
     */
    private final List<Body> bodies = new ArrayList<Body>();

    public AMFMessage(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public List<Body> getBodies() {
        return bodies;
    }

    /**
     * value may be a byte[] holding raw AMF3 bytes when a body switched to AMF3.
     */
    public static class Body {
        public final String target;
        public final String response;
        public final Object value;

        public Body(String target, String response, Object value) {
            this.target = target;
            this.response = response;
            this.value = value;
        }
    }

}
