/*
 * Queues outgoing messages in a ring buffer and writes them to a channel in chunks of at most one
 * MTU. The sendMessage and sendBlock methods append at tail and return false when space runs out,
 * so the caller drains with send and retries; send advances head by what the channel accepted.
 * head and tail only grow, and their difference is the queued byte count. setChannel resets both
 * and must precede any sending.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.message.Header;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public final class SessionSender {

    private final ByteBuffer byteBuffer;
    private final MutableBuffer buffer;

    private final int capacity;
    private final int mask;
    private final int mtuSize;
    /**
     * Largest message or block accepted, one eighth of capacity; anything larger throws rather
     * than returning false.
     */
    private final int maxSize;

    private WritableByteChannel channel;

    private long head;
    private long tail;
    /**
     * Bytes left unused at the ring end when an encoded message was moved to the start; send skips
     * them instead of writing them.
     */
    private int padding;

    public SessionSender(SessionContext context) {
        this.byteBuffer = BufferUtil.allocateDirectAlignedAndPadded(context.sendBufferSize(), 128);
        this.buffer = new UnsafeBuffer(byteBuffer);

        this.capacity = buffer.capacity();
        // Masking stands in for modulo, which holds only while capacity is a power of two.
        this.mask = capacity - 1;
        this.mtuSize = context.socketMtuSize();
        this.maxSize = capacity / 8;
    }

    public void setChannel(WritableByteChannel channel) {
        this.channel = channel;
        this.byteBuffer.clear();
        this.head = 0;
        this.tail = 0;
        this.padding = 0;
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public int size() {
        return (int) (tail - head);
    }

    public int free() {
        return capacity - (int) (tail - head);
    }

    public int send() {
        int bytes = 0;
        if (head < tail) {
            try {
                final int position = (int) (head & mask);
                // Writes only up to the ring end or tail, stopping before any padding. Example:
                // capacity 1024, head at 960, padding 24 gives 40 bytes; writing all 40 reaches
                // 1024 and head then skips the 24.
                final int available = Math.min(capacity - position, (int) (tail - head)) - padding;
                final int limit = position + Math.min(mtuSize, available);

                byteBuffer.limit(limit);
                byteBuffer.position(position);
                bytes = channel.write(byteBuffer);
                head += bytes;

                // skip the unused padding at the end of the ring once everything before it is written
                if (position + bytes + padding == capacity) {
                    head += padding;
                    padding = 0;
                }
            } catch (IOException e) {
                throw new SessionException("Can't send to socket. Cause: " + e.getMessage());
            }
        }
        return bytes;
    }

    public <M> boolean sendMessage(int type, M message, Encoder<M> encoder) {
        final int length = encoder.size(message) + Header.SIZE;
        final int aligned = Header.align(length);

        if (aligned > maxSize)
            throw new SessionException("Message length: " + aligned + " is more than max: " + maxSize);

        final int free = capacity - (int) (tail - head);
        final int continuous = capacity - (int) (tail & mask);

        // Returning false leaves the ring unchanged, so the caller can call send and retry.
        if (aligned > free) {
            return false;
        }

        // An encoder writes into one contiguous region, so a message that would cross the ring end
        // is placed at the start and the gap becomes padding, which needs aligned plus the gap
        // free. Example: capacity 1024, tail at 1000, aligned 64 needs 88 free.
        if (aligned > continuous) {

            if ((aligned + continuous) > free) {
                return false;
            }

            padding = continuous;
            tail += continuous;
        }

        final int offset = (int) tail & mask;

        Header.length(length, buffer, offset);
        Header.type(type, buffer, offset);

        encoder.encode(message, buffer, offset + Header.SIZE);

        tail += aligned;

        return true;
    }

    public boolean sendMessage(int type, Buffer body, int bodyOffset, int bodyLength) {
        final int length = bodyLength + Header.SIZE;
        final int aligned = Header.align(length);

        if (aligned > maxSize)
            throw new SessionException("Message length: " + aligned + " is more than max: " + maxSize);

        final int free = capacity - (int) (tail - head);
        if (aligned > free) {
            return false;
        }

        final int offset = (int) (tail & mask);
        final int continuous = capacity - offset;

        Header.length(length, buffer, offset);
        Header.type(type, buffer, offset);

        // Raw bytes can wrap: the header stays at offset and the rest of the body continues at
        // index 0, so no padding is needed.
        if (aligned <= continuous) {
            buffer.putBytes(
                offset + Header.SIZE, body, bodyOffset, bodyLength
            );
        } else {
            final int chunk = continuous - Header.SIZE;

            buffer.putBytes(
                offset + Header.SIZE, body, bodyOffset, chunk
            );

            buffer.putBytes(
                0, body, bodyOffset + chunk, bodyLength - chunk
            );
        }

        tail += aligned;

        return true;
    }

    public boolean sendBlock(Buffer block, int blockOffset, int blockLength) {
        if (!BitUtil.isAligned(blockLength, Header.ALIGNMENT)) {
            throw new SessionException("Block length is not aligned: " + blockLength);
        }

        if (blockLength > maxSize) {
            throw new SessionException("Block length: " + blockLength + " is more than max: " + maxSize);
        }

        final int free = capacity - (int) (tail - head);

        if (blockLength > free) {
            return false;
        }

        final int offset = (int) (tail & mask);
        final int continuous = capacity - offset;

        // The block is copied as is, with no header added, wrapping across the ring end when
        // needed.
        if (blockLength <= continuous) {
            buffer.putBytes(offset, block, blockOffset, blockLength);
        } else {
            buffer.putBytes(offset, block, blockOffset, continuous);
            buffer.putBytes(0, block, blockOffset + continuous, blockLength - continuous);
        }

        tail += blockLength;

        return true;
    }
}
