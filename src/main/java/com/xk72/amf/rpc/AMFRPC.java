package com.xk72.amf.rpc;

import com.xk72.amf.AMF0Input;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFObjectFactory;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AMF remoting: reading a message and listing the methods it calls.
 */
public final class AMFRPC {

    /**
     * Static methods only.
     */
    private AMFRPC() {
    }

    /**
     * Null data gives an IOException, so callers handle it with the other read errors.
     */
    public static AMFMessage readMessage(byte[] data, AMFObjectFactory factory) throws IOException {
        if (data == null) {
            throw new IOException("No AMF data");
        }
        return new AMF0Input(data, factory).readMessage();
    }

    /** One method per body, named by the body's target. The transaction and options are not needed. */
    public static AMFMethodList getMethodList(Transaction transaction, AMFMessage message, Object options) {
        AMFMethodList list = new AMFMethodList();
        // Methods follow body order. A message with no bodies gives an empty list.
        for (AMFMessage.Body body : message.getBodies()) {
            list.methods.add(new AMFMethod(body.target));
        }
        return list;
    }

    /**
     * Can only be iterated. Methods are added only by getMethodList.
     */
    public static class AMFMethodList implements Iterable<AMFMethod> {
        private final List<AMFMethod> methods = new ArrayList<AMFMethod>();

        @Override
        public Iterator<AMFMethod> iterator() {
            return methods.iterator();
        }
    }

}
