/*
 * Tests the session timers with a clock that only the test moves. The cases cover heartbeat
 * sending and timeout, the logout echo and listening again, the logout and disconnect timeouts,
 * the connect timeout and the connect retry backoff. Most cases move the clock to just before a
 * due time and check that the status holds, then move it to the due time and check that the
 * connection drops with the expected message.
 */
package lansaren.ebit.endpoint.session;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import static lansaren.ebit.endpoint.session.TestSession.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTimersTest {

    private final TestClock clock = new TestClock();

    @Test
    void idleLinkSendsHeartbeatsAndDropsWhenTheyStop() throws Exception {
        int port = freePort();
        TestSession acceptor = new TestSession(context(true, port, clock).heartbeatTimeout(250));
        TestSession initiator = new TestSession(context(false, port, clock).heartbeatPeriod(100));
        logOn(acceptor, initiator);

        // At 100 the initiator's 100 ms heartbeat period is due, so it sends a heartbeat and the
        // acceptor records the time it received it.
        clock.now = 100;
        pollUntil(() -> acceptor.timeOfLastReceive == 100, acceptor, initiator);

        // Only the acceptor is polled from here, so no more heartbeats arrive, and it drops at 100
        // + 250 = 350.
        assertDropsAt(acceptor, clock, 350, "Heartbeat timeout exceeded: 250");
    }

    @Test
    void logoutIsEchoedThenTheAcceptorListensAgain() throws Exception {
        int port = freePort();
        TestSession acceptor = new TestSession(context(true, port, clock).connectPeriodMin(100));
        TestSession initiator = new TestSession(context(false, port, clock));
        logOn(acceptor, initiator);

        initiator.signalToClose();
        pollUntil(() -> initiator.isReadyToClose() && acceptor.status == SessionStatus.SOCKET_DISCONNECTED, acceptor, initiator);
        assertTrue(initiator.transitions.contains("SESSION_CONNECTED -> SESSION_LOGGING_OUT"));
        // The acceptor answers the logout and goes straight from SESSION_CONNECTED to
        // disconnecting.
        assertTrue(acceptor.transitions.contains("SESSION_CONNECTED -> SOCKET_DISCONNECTING"));
        assertEquals(List.of(), acceptor.exceptions);
        assertEquals(List.of(), initiator.exceptions);

        // The acceptor dropped at 0; moving the clock to 100, its connectPeriodMin, lets it listen
        // again for a fresh initiator.
        clock.now = 100;
        logOn(acceptor, new TestSession(context(false, port, clock)));
    }

    @Test
    void logoutAndDisconnectTimeoutsDropTheConnection() throws Exception {
        int port = freePort();
        TestSession acceptor = new TestSession(context(true, port, clock).disconnectTimeout(300)) {
            @Override
            protected void onStatusUpdate(SessionStatus previous, SessionStatus next) {
                super.onStatusUpdate(previous, next);
                // The echo is queued, and the time to drain it passes before the timers run.
                if (next == SessionStatus.SOCKET_DISCONNECTING) {
                    SessionTimersTest.this.clock.now += 300;
                }
            }
        };
        TestSession initiator = new TestSession(context(false, port, clock).logoutTimeout(200));
        logOn(acceptor, initiator);

        initiator.signalToClose();
        // Sends the logout at 0; the acceptor is not polled, so no echo arrives and the logout
        // times out at 200.
        initiator.poll();
        assertDropsAt(initiator, clock, 200, "Logout timeout exceeded: 200");

        // The acceptor reads the logout only now, at 200, and the hook's 300 ms jump makes its
        // disconnect timer due.
        pollUntil(() -> !acceptor.exceptions.isEmpty(), acceptor);
        assertEquals(List.of("Disconnect timeout exceeded: 300"), acceptor.exceptions);
        assertEquals(SessionStatus.SOCKET_DISCONNECTED, acceptor.status);
    }

    @Test
    void pendingConnectTimesOut() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1); Socket first = new Socket(HOST, listener.getLocalPort()); Socket second = new Socket(HOST, listener.getLocalPort())) {
            // The listener never accepts, and its backlog is full, so the connect stays pending.
            TestSession initiator = new TestSession(context(false, listener.getLocalPort(), clock).connectTimeout(100));
            initiator.poll();
            assertDropsAt(initiator, clock, 100, "Connect timeout exceeded: 100");
        }
    }

    @Test
    void refusedConnectsBackOffUpToTheMaxAndResetOnSuccess() throws Exception {
        int port = freePort();
        TestSession initiator = new TestSession(context(false, port, clock).connectPeriodMin(100).connectPeriodMax(300));

        // Nothing listens on the port, so each attempt is refused and reported as an exception.
        assertAttemptAt(initiator, 0, 1);
        pollUntil(() -> initiator.exceptions.size() == 1, initiator);
        assertTrue(initiator.exceptions.get(0).startsWith("Can't connect to 127.0.0.1:" + port + ". Cause: "));
        // The gaps between attempts go 200, then 300, then 300, once they reach connectPeriodMax.
        assertAttemptAt(initiator, 199, 1);
        assertAttemptAt(initiator, 200, 2);
        pollUntil(() -> initiator.exceptions.size() == 2, initiator);
        assertAttemptAt(initiator, 499, 2);
        assertAttemptAt(initiator, 500, 3);
        pollUntil(() -> initiator.exceptions.size() == 3, initiator);

        // The fourth attempt, at 800, connects; the listener then closes that connection, which
        // gives the fourth exception while the clock is still at 800.
        try (ServerSocket listener = new ServerSocket(port)) {
            assertAttemptAt(initiator, 800, 4);
            pollUntil(() -> initiator.status == SessionStatus.SESSION_LOGGING_ON, initiator);
            listener.accept().close();
            pollUntil(() -> initiator.exceptions.size() == 4, initiator);
        }
        // After a successful connect the gap returns to connectPeriodMin: there is no attempt at
        // 899, and one at 900.
        assertAttemptAt(initiator, 899, 4);
        assertAttemptAt(initiator, 900, 5);
    }

    private void assertAttemptAt(TestSession initiator, long now, int attempts) {
        clock.now = now;
        initiator.poll();
        // Each attempt shows up as one DISCONNECTED to CONNECTING transition.
        assertEquals(attempts, Collections.frequency(initiator.transitions, "SOCKET_DISCONNECTED -> SOCKET_CONNECTING"));
    }

}
