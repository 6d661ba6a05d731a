/*
 * Names the socket and session states a connection can be in.
 */
package lansaren.ebit.endpoint.session;

public enum SessionStatus {
    SOCKET_DISCONNECTED,
    SOCKET_DISCONNECTING,
    SOCKET_CONNECTING,
    SOCKET_CONNECTED,
    SESSION_LOGGING_ON,
    SESSION_LOGGING_OUT,
    SESSION_CONNECTED
}
