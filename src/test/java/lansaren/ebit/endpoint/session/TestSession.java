/*
 * Wraps Session for the tests. Its hooks record status transitions as text, exception messages,
 * and received messages as "type:text", and it can refuse a set number of messages. Static helpers
 * build matching loopback contexts, find a port, poll sessions until a condition holds, and log a
 * pair on. Another helper checks that a timer drops a connection exactly at its due time.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A caller's Session that records what its hooks see, with the helpers the tests share.
 */
class TestSession extends Session {

    static final String HOST = "127.0.0.1";

    /**
     * A clock that only the test moves.
     */
    static final class TestClock implements EpochClock {

        long now;

        @Override
        public long time() {
            return now;
        }

    }

    final List<String> transitions = new ArrayList<>();
    final List<String> exceptions = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    /**
     * The number of upcoming messages that onAppMessage will refuse; each refusal uses one up.
     */
    int refusals;

    TestSession(SessionContext context) {
        super(context);
    }

    static SessionContext context(boolean acceptor, int port, EpochClock clock) {
        // Both roles get the same id and version, so a logon succeeds unless a test overrides one
        // of them.
        return new SessionContext().clock(clock).host(HOST).port(port).acceptor(acceptor)
            .applicationId(0x4142L).applicationVersion(1);
    }

    static int freePort() throws IOException {
        // Binds port 0 to get a free ephemeral port, then closes it so that a session can bind or
        // connect there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls the sessions in turn until done; the deadline only guards against a hang.
     */
    static void pollUntil(BooleanSupplier done, Session... sessions) {
        // 10 s, in nanoseconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "Timed out");
            for (Session session : sessions) {
                session.poll();
            }
        }
    }

    static void logOn(TestSession acceptor, TestSession initiator) {
        // Polling the acceptor once first makes it listen before the initiator's first connect.
        acceptor.poll();
        pollUntil(() -> acceptor.status == SessionStatus.SESSION_CONNECTED && initiator.status == SessionStatus.SESSION_CONNECTED, acceptor, initiator);
    }

    /**
     * Polls at due - 1, where the status must hold, then at due, where the connection must drop
     * with the message.
     */
    static void assertDropsAt(TestSession session, TestClock clock, long due, String message) {
        SessionStatus status = session.status;
        clock.now = due - 1;
        session.poll();
        assertEquals(status, session.status);
        clock.now = due;
        session.poll();
        assertEquals(SessionStatus.SOCKET_DISCONNECTED, session.status);
        assertEquals(List.of(message), session.exceptions);
    }

    @Override
    protected boolean onAppMessage(int type, Buffer body) {
        if (refusals > 0) {
            refusals--;
            // Returns false without recording anything; the message is offered again later, as
            // SessionMessagesTest's in-order check relies on.
            return false;
        }
        messages.add(type + ":" + body.getStringWithoutLengthAscii(0, body.capacity()));
        return true;
    }

    @Override
    protected void onException(Throwable e) {
        exceptions.add(e.getMessage());
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus next) {
        transitions.add(previous + " -> " + next);
    }

}
