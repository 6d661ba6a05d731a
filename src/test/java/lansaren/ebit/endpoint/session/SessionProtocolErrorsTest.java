/*
 * Starts an acceptor with a 128-byte receive buffer and connects a plain socket to it. Once the
 * acceptor is waiting for the logon, the socket writes one raw frame header or closes. Each case
 * then checks that the acceptor drops to SOCKET_DISCONNECTED with the expected first exception.
 */
package lansaren.ebit.endpoint.session;

import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static lansaren.ebit.endpoint.session.TestSession.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A plain socket plays the initiator and sends what an acceptor must not take.
 */
class SessionProtocolErrorsTest {

    @Test
    void malformedFramesDropTheConnection() throws Exception {
        // Length 4 is below the 8-byte header, type 0 is not positive, and both 136 and
        // Integer.MAX_VALUE exceed the 128-byte receive buffer.
        assertDropped(frame(4, 5, 8), "Message length is less than header size: 4");
        assertDropped(frame(8, 0, 8), "Message type is non positive: 0");
        assertDropped(frame(136, 5, 8), "Message length is more than buffer size: 136");
        assertDropped(frame(Integer.MAX_VALUE, 5, 8), "Message length is more than buffer size: " + Integer.MAX_VALUE);
    }

    @Test
    void messagesForTheOtherRoleOrStateDropTheConnection() throws Exception {
        // Type 2 with a 4-byte body, padded to a 16-byte slot, is refused because the acceptor may
        // not receive it; type 4 with no body is refused because the acceptor is still logging on.
        assertDropped(frame(12, 2, 16), "Role doesn't match. Acceptor: true. Expected: false");
        assertDropped(frame(8, 4, 8), "Status doesn't match. Actual: SESSION_LOGGING_ON. Expected: SESSION_CONNECTED or SESSION_LOGGING_OUT");
    }

    @Test
    void peerClosingItsSocketDropsTheConnection() throws Exception {
        assertDropped(new byte[0], "An existing connection was forcibly closed by the remote host");
    }

    private static byte[] frame(int length, int type, int size) {
        // Writes length and type little endian into a zeroed array of size bytes, so every byte
        // past the header is zero.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putInt(type).array();
    }

    /**
     * Sends the bytes, or closes the socket when there are none, and waits for the acceptor to
     * drop the connection.
     */
    private static void assertDropped(byte[] bytes, String message) throws Exception {
        int port = freePort();
        TestSession acceptor = new TestSession(context(true, port, new TestClock()).receiveBufferSize(128));
        acceptor.poll();
        try (Socket peer = new Socket(HOST, port)) {
            pollUntil(() -> acceptor.status == SessionStatus.SESSION_LOGGING_ON, acceptor);
            if (bytes.length > 0) {
                peer.getOutputStream().write(bytes);
            } else {
                peer.close();
            }
            pollUntil(() -> !acceptor.exceptions.isEmpty(), acceptor);
        }
        assertEquals(SessionStatus.SOCKET_DISCONNECTED, acceptor.status);
        assertEquals(message, acceptor.exceptions.get(0));
    }

}
