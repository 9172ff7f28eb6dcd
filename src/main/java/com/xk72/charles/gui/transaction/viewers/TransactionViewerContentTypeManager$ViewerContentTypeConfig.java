/*
 * Persistent bean for one side of a viewer mapping: the content type to use and, for Protocol
 * Buffers, the descriptor, message type and payload mode. ContentTypeSelector builds one from its
 * widgets and reads one back, and a null config stands for no type chosen.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.Persistent;
import com.xk72.util.PersistentMembers;

@Persistent
@PersistentMembers
public class TransactionViewerContentTypeManager$ViewerContentTypeConfig implements Cloneable {

    private TransactionViewer$ViewerContentType type;

    private String protobufDescriptor;
    private String protobufMessageType;
    /**
     * Boolean rather than boolean so that null can mean the payload mode is unknown; TRUE means a
     * delimited list and FALSE a single message.
     */
    private Boolean protobufDelimited;

    /**
     * Leaves every field null.
     */
    public TransactionViewerContentTypeManager$ViewerContentTypeConfig() {
    }

    public TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType type, String protobufDescriptor, String protobufMessageType, Boolean protobufDelimited) {
        this.type = type;
        this.protobufDescriptor = protobufDescriptor;
        this.protobufMessageType = protobufMessageType;
        this.protobufDelimited = protobufDelimited;
    }

    public TransactionViewer$ViewerContentType getType() {
        return type;
    }

    public void setType(TransactionViewer$ViewerContentType type) {
        this.type = type;
    }

    public String getProtobufDescriptor() {
        return protobufDescriptor;
    }

    public void setProtobufDescriptor(String protobufDescriptor) {
        this.protobufDescriptor = protobufDescriptor;
    }

    public String getProtobufMessageType() {
        return protobufMessageType;
    }

    public void setProtobufMessageType(String protobufMessageType) {
        this.protobufMessageType = protobufMessageType;
    }

    public Boolean isProtobufDelimited() {
        return protobufDelimited;
    }

    public void setProtobufDelimited(Boolean protobufDelimited) {
        this.protobufDelimited = protobufDelimited;
    }

}
