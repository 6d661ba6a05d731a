/*
 * Receives framed messages from a readable channel into one direct buffer and hands each to a
 * Session. Each receive call reads at most one MTU of bytes, then parses every complete message
 * the buffer holds, each a header with length and type, padded to the header alignment. Unparsed
 * bytes sit between offset and the buffer position and are moved to the start once the buffer
 * fills. setChannel must be called before receive and resets that state.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.ebit.core.message.Header;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public final class SessionReceiver {

    private final ByteBuffer byteBuffer;
    private final MutableBuffer buffer;
    private final MutableBuffer message;
    private final int mtuSize;

    private int offset;

    private ReadableByteChannel channel;

    public SessionReceiver(SessionContext context) {
        this.byteBuffer = BufferUtil.allocateDirectAlignedAndPadded(context.receiveBufferSize(), 128);
        this.buffer = new UnsafeBuffer(byteBuffer);
        this.message = new UnsafeBuffer();
        this.mtuSize = context.socketMtuSize();
    }

    public void setChannel(ReadableByteChannel channel) {
        this.channel = channel;
        this.byteBuffer.clear();
        this.offset = 0;
    }

    /**
     * Returns the larger of bytes read and messages handled; both are negative only when the
     * channel hit end of stream and no complete message remained, which is treated as a closed
     * connection.
     */
    public int receive(Session session) {
        int bytes = readBytes();
        int messages = readMessages(session);
        if (bytes < 0 && messages < 0)
            throw new SessionException("An existing connection was forcibly closed by the remote host");
        return Math.max(bytes, messages);
    }

    private int readBytes() {
        final int limit = Math.min(mtuSize, byteBuffer.remaining());
        int read = 0;
        if (limit > 0) {
            // Caps the read at one MTU; the finally block restores the limit to capacity so the
            // parsing and compaction below see the whole buffer.
            this.byteBuffer.limit(this.byteBuffer.position() + limit);
            try {
                read = channel.read(byteBuffer);
            } catch (IOException e) {
                throw new SessionException("Can't read from socket. Cause: " + e.getMessage());
            } finally {
                this.byteBuffer.limit(this.byteBuffer.capacity());
            }
        }
        return read;
    }

    private int readMessages(final Session session) {
        int remaining = byteBuffer.position() - offset;

        int read = 0;
        int handled = 0;
        while (remaining >= Header.SIZE) {
            final int length = Header.length(buffer, offset);
            final int type = Header.type(buffer, offset);
            final int aligned = Header.align(length);

            if (length < Header.SIZE)
                throw new SessionException("Message length is less than header size: " + length);

            // A message larger than the whole buffer could never be completed, so waiting for it
            // would stall forever. A length near the int limit aligns past it to a negative value.
            if (aligned > byteBuffer.capacity() || aligned < 0)
                throw new SessionException("Message length is more than buffer size: " + length);

            if (type <= 0)
                throw new SessionException("Message type is non positive: " + type);

            // A partial message waits for more bytes; its header stays at offset and is parsed
            // again on the next call.
            if (aligned > remaining)
                break;

            read++;

            message.wrap(buffer, offset + Header.SIZE, length - Header.SIZE);

            // When the session declines a message, offset is not advanced, so the same message is
            // delivered again on the next call.
            if (!session.onMessage(type, message))
                break;

            handled++;
            offset += aligned;
            remaining -= aligned;
        }

        // compact: move the unread tail to the start once the buffer is full
        if (offset > 0) {
            if (remaining == 0) {
                offset = 0;
                byteBuffer.position(0);
            } else if (byteBuffer.position() == byteBuffer.capacity()) {
                // Compaction happens only if every parsed message was accepted; otherwise the
                // declined message stays in place for redelivery.
                if (read == handled) {
                    buffer.putBytes(0, buffer, offset, remaining);
                    offset = 0;
                    byteBuffer.position(remaining);
                }
            }
        }

        // Returns -1 when no complete message was found, even if some bytes are buffered.
        return read == 0 ? -1 : handled;
    }
}
