/*
 * Sends 40 messages each way between logged-on sessions that have small buffers, cycling through
 * three send forms. It checks that both sides receive every message in order, and that the one
 * message refused by the acceptor's handler is offered again rather than lost.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.message.Header;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static lansaren.ebit.endpoint.session.TestSession.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SessionMessagesTest {

    /**
     * Writes the text as ASCII with no length prefix, so size is one byte per char and the body is
     * exactly the text.
     */
    private static final Encoder<String> TEXT = new Encoder<>() {
        @Override
        public int size(String text) {
            return text.length();
        }

        @Override
        public void encode(String text, MutableBuffer buffer, int offset) {
            buffer.putStringWithoutLengthAscii(offset, text);
        }
    };

    private final TestClock clock = new TestClock();

    @Test
    void messagesGoBothWaysInOrderThroughAllSendFormsAcrossTheRingEnd() throws Exception {
        int port = freePort();
        TestSession acceptor = new TestSession(small(context(true, port, clock)));
        TestSession initiator = new TestSession(small(context(false, port, clock)));
        logOn(acceptor, initiator);
        // The acceptor's handler refuses its first message, yet the test expects all 40 in order,
        // so a refused message must be offered again.
        acceptor.refusals = 1;

        List<String> expected = new ArrayList<>();
        UnsafeBuffer scratch = new UnsafeBuffer(ByteBuffer.allocate(64));
        for (int i = 0; i < 40; i++) {
            String text = "message " + i + "x".repeat(i % 10);
            int type = 5 + i % 3;
            expected.add(type + ":" + text);
            for (TestSession session : List.of(initiator, acceptor)) {
                boolean queued;
                do {
                    if (type == 5) {
                        queued = session.sendMessage(type, text, TEXT);
                    } else if (type == 6) {
                        // Starting at offset 3 checks that sendMessage takes the body from an
                        // unaligned offset.
                        scratch.putStringWithoutLengthAscii(3, text);
                        queued = session.sendMessage(type, scratch, 3, text.length());
                    } else {
                        // A whole frame built by hand: for i = 2 the text "message 2xx" is 11
                        // bytes, so the length is 8 + 11 = 19 and the block sent is align(19) =
                        // 24, padding included.
                        int length = Header.SIZE + text.length();
                        Header.length(length, scratch, 0);
                        Header.type(type, scratch, 0);
                        scratch.putStringWithoutLengthAscii(Header.SIZE, text);
                        queued = session.sendBlock(scratch, 0, Header.align(length));
                    }
                    // Polling both sides between tries drains the send buffers, so a send that
                    // found no room can succeed on a later round.
                    acceptor.poll();
                    initiator.poll();
                } while (!queued);
            }
        }
        pollUntil(() -> acceptor.messages.size() == 40 && initiator.messages.size() == 40, acceptor, initiator);

        assertEquals(expected, acceptor.messages);
        assertEquals(expected, initiator.messages);
        assertEquals(0, acceptor.refusals);
        assertEquals(List.of(), acceptor.exceptions);
    }

    private static SessionContext small(SessionContext context) {
        return context.sendBufferSize(512).receiveBufferSize(128).socketMtuSize(24);
    }

}
