/*
 * Writes and reads the 32-byte LogonRequest body at a caller-given offset, field by field, in the
 * order and little-endian byte order that the class comment lists. Encode and decode use the same
 * fixed offsets, so a change to one must also be made to the other and to SIZE. The codec keeps no
 * state, so the shared INSTANCE can be reused by every caller.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.message.LogonRequest;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

/**
 * Body layout: protocolVersion, protocolFlags (ints), applicationId (long), applicationVersion,
 * applicationFlags (ints), senderId (long), all little endian.
 */
public final class LogonRequestCodec implements Encoder<LogonRequest> {

    public static final LogonRequestCodec INSTANCE = new LogonRequestCodec();

    /**
     * 4 + 4 + 8 + 4 + 4 + 8 = 32 bytes, which matches the last field's offset of 24 plus its 8
     * bytes.
     */
    private static final int SIZE = 32;

    @Override
    public int size(LogonRequest message) {
        return SIZE;
    }

    @Override
    public void encode(LogonRequest message, MutableBuffer buffer, int offset) {
        buffer.putInt(offset, message.getProtocolVersion(), LITTLE_ENDIAN);
        buffer.putInt(offset + 4, message.getProtocolFlags(), LITTLE_ENDIAN);
        buffer.putLong(offset + 8, message.getApplicationId(), LITTLE_ENDIAN);
        buffer.putInt(offset + 16, message.getApplicationVersion(), LITTLE_ENDIAN);
        buffer.putInt(offset + 20, message.getApplicationFlags(), LITTLE_ENDIAN);
        buffer.putLong(offset + 24, message.getSenderId(), LITTLE_ENDIAN);
    }

    /**
     * The buffer's length is not checked here, so the caller must supply 32 readable bytes from
     * offset.
     */
    public void decode(LogonRequest message, Buffer buffer, int offset) {
        message.setProtocolVersion(buffer.getInt(offset, LITTLE_ENDIAN));
        message.setProtocolFlags(buffer.getInt(offset + 4, LITTLE_ENDIAN));
        message.setApplicationId(buffer.getLong(offset + 8, LITTLE_ENDIAN));
        message.setApplicationVersion(buffer.getInt(offset + 16, LITTLE_ENDIAN));
        message.setApplicationFlags(buffer.getInt(offset + 20, LITTLE_ENDIAN));
        message.setSenderId(buffer.getLong(offset + 24, LITTLE_ENDIAN));
    }

}
