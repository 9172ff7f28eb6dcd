/*
 * Persistent enum of the content types a viewer mapping can choose. Each constant carries a
 * display name, and toString returns that name, so combo boxes show 'Protocol Buffers' rather than
 * PROTOBUF.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.Persistent;

@Persistent
public enum TransactionViewer$ViewerContentType {

    HTML("HTML"),
    CSS("CSS"),
    IMAGE("Image"),
    XML("XML"),
    JAVASCRIPT("Javascript"),
    JSON("JSON"),
    SWF("SWF"),
    AMF("AMF"),
    PROTOBUF("Protocol Buffers");

    private final String displayName;

    private TransactionViewer$ViewerContentType(String displayName) {
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final String toString() {
        return getDisplayName();
    }

}
