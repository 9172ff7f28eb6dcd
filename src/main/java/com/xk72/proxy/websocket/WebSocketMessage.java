package com.xk72.proxy.websocket;

/**
 * One WebSocket message passed to listeners.
 */
public class WebSocketMessage {
}
