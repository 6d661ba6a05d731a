/*
 * Checks logon between two TestSessions on loopback, driven by polling and a test clock. It covers
 * a successful logon, including both sides' status paths and the fields the acceptor received. It
 * also covers rejection by application id before version, and the acceptor's logon timeout against
 * a raw socket that never sends a logon.
 */
package lansaren.ebit.endpoint.session;

import org.junit.jupiter.api.Test;

import java.net.Socket;
import java.net.StandardSocketOptions;
import java.util.List;

import static lansaren.ebit.endpoint.session.TestSession.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SessionLogonTest {

    private final TestClock clock = new TestClock();

    @Test
    void acceptorAndInitiatorLogOn() throws Exception {
        int port = freePort();
        TestSession acceptor = new TestSession(context(true, port, clock));
        // Overrides what the acceptor should see: flags 7, sender 0x5A5A, and TCP_NODELAY off, to
        // show that the option reaches the socket.
        TestSession initiator = new TestSession(context(false, port, clock).applicationFlags(7).senderId(0x5A5AL).socketTcpNoDelay(false));

        logOn(acceptor, initiator);

        List<String> expected = List.of(
            "SOCKET_DISCONNECTED -> SOCKET_CONNECTING",
            "SOCKET_CONNECTING -> SOCKET_CONNECTED",
            "SOCKET_CONNECTED -> SESSION_LOGGING_ON",
            "SESSION_LOGGING_ON -> SESSION_CONNECTED");
        assertEquals(expected, acceptor.transitions);
        assertEquals(expected, initiator.transitions);
        // Neither context sets protocol version 1; the other fields mirror the initiator's context
        // and the shared defaults.
        assertEquals(1, acceptor.logonRequest.getProtocolVersion());
        assertEquals(0x4142L, acceptor.logonRequest.getApplicationId());
        assertEquals(1, acceptor.logonRequest.getApplicationVersion());
        assertEquals(7, acceptor.logonRequest.getApplicationFlags());
        assertEquals(0x5A5AL, acceptor.logonRequest.getSenderId());
        assertFalse(initiator.channel.getOption(StandardSocketOptions.TCP_NODELAY));
    }

    @Test
    void logonIsRejectedOnApplicationIdThenVersion() throws Exception {
        // This context has both a wrong id and a wrong version, yet the code names the id, so the
        // id is checked first.
        assertRejected(context(false, freePort(), clock).applicationId(0x4143L).applicationVersion(2), "APPLICATION_ID_MISMATCH");
        assertRejected(context(false, freePort(), clock).applicationVersion(2), "APPLICATION_VERSION_MISMATCH");
    }

    private void assertRejected(SessionContext initiatorContext, String code) {
        TestSession acceptor = new TestSession(context(true, initiatorContext.port(), clock));
        TestSession initiator = new TestSession(initiatorContext);
        // Polled once first, so the acceptor is listening before the initiator connects.
        acceptor.poll();
        pollUntil(() -> !initiator.exceptions.isEmpty() && acceptor.status == SessionStatus.SOCKET_DISCONNECTED, acceptor, initiator);

        assertEquals(List.of("Can't log in. Cause: " + code), initiator.exceptions);
        assertEquals(SessionStatus.SOCKET_DISCONNECTED, initiator.status);
        // Index 3 follows the three transitions up to SESSION_LOGGING_ON; the acceptor starts
        // disconnecting after it rejects the logon, and records no exception.
        assertEquals("SESSION_LOGGING_ON -> SOCKET_DISCONNECTING", acceptor.transitions.get(3));
        assertEquals(List.of(), acceptor.exceptions);
    }

    @Test
    void logonTimerCountsFromTheAccept() throws Exception {
        clock.now = 1000;
        int port = freePort();
        TestSession acceptor = new TestSession(context(true, port, clock).logonTimeout(500));
        acceptor.poll();

        try (Socket peer = new Socket(HOST, port)) {
            pollUntil(() -> acceptor.status == SessionStatus.SESSION_LOGGING_ON, acceptor);
            acceptor.poll();
            assertEquals(SessionStatus.SESSION_LOGGING_ON, acceptor.status);
            // The accept happens at 1000 and the timeout is 500 ms, so the status holds at 1499
            // and the connection drops at 1500.
            assertDropsAt(acceptor, clock, 1500, "Logon timeout exceeded: 500");
        }
    }

}
