/*
 * Groups transactions under a session by protocol, host and port, and asks that session to drop it
 * once it has no children.
 */
package com.xk72.charles.model;

/**
 * The transactions to one protocol, host and port. It leaves its session when its last child goes.
 */
public class Host extends ModelNode {

    private final String protocol;
    private final String hostName;
    private final int port;

    public Host(String protocol, String hostName, int port) {
        this.protocol = protocol;
        this.hostName = hostName;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    protected void removeChild(ModelNode child) {
        // The child is removed and its events are fired first; removeIfEmpty acts only at zero
        // children, so a host with children left stays.
        super.removeChild(child);
        ModelNode parent = getParent();
        if (parent instanceof Session) {
            ((Session) parent).removeIfEmpty(this);
        }
    }

    /** protocol://host:port */
    @Override
    public String toString() {
        return protocol + "://" + hostName + ":" + port;
    }

}
