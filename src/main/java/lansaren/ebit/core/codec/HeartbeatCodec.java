/*
 * Encodes and decodes the Heartbeat body, which holds no bytes: size reports zero, so a heartbeat
 * frame is the header alone, and encode and decode leave the buffer and the message untouched.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.message.Heartbeat;

/**
 * The body is empty.
 */
public final class HeartbeatCodec implements Encoder<Heartbeat> {

    public static final HeartbeatCodec INSTANCE = new HeartbeatCodec();

    @Override
    public int size(Heartbeat message) {
        return 0;
    }

    @Override
    public void encode(Heartbeat message, MutableBuffer buffer, int offset) {
    }

    public void decode(Heartbeat message, Buffer buffer, int offset) {
    }

}
