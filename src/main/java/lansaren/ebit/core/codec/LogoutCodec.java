/*
 * Encodes and decodes the Logout body, which has no bytes: size is zero, so the frame is the
 * header alone, and encode and decode change nothing.
 */
package lansaren.ebit.core.codec;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.message.Logout;

/**
 * The body is empty.
 */
public final class LogoutCodec implements Encoder<Logout> {

    public static final LogoutCodec INSTANCE = new LogoutCodec();

    @Override
    public int size(Logout message) {
        return 0;
    }

    @Override
    public void encode(Logout message, MutableBuffer buffer, int offset) {
    }

    public void decode(Logout message, Buffer buffer, int offset) {
    }

}
