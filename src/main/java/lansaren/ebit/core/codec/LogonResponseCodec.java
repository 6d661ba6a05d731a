/*
 * Carries a LogonResponse's code as its enum ordinal in a 4-byte little-endian int, and turns that
 * int back into the code by indexing the cached values() array.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.message.LogonResponse;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

/**
 * Body layout: the code's ordinal as a little endian int.
 */
public final class LogonResponseCodec implements Encoder<LogonResponse> {

    public static final LogonResponseCodec INSTANCE = new LogonResponseCodec();

    /**
     * Cached once, since values() returns a new copy on each call; an int outside the array's
     * range makes decode throw ArrayIndexOutOfBoundsException.
     */
    private static final LogonResponse.Code[] CODES = LogonResponse.Code.values();

    @Override
    public int size(LogonResponse message) {
        return 4;
    }

    @Override
    public void encode(LogonResponse message, MutableBuffer buffer, int offset) {
        buffer.putInt(offset, message.getCode().ordinal(), LITTLE_ENDIAN);
    }

    public void decode(LogonResponse message, Buffer buffer, int offset) {
        message.setCode(CODES[buffer.getInt(offset, LITTLE_ENDIAN)]);
    }

}
