package lansaren.ebit.core.message;

import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

/**
 * Frame header: the whole frame's unaligned length, header included, then the type, both little
 * endian ints. Frames take 8-byte aligned slots, so the next header starts at align(length).
 */
public final class Header {

    public static final int SIZE = 8;
    public static final int ALIGNMENT = 8;

    private static final int LENGTH_OFFSET = 0;
    private static final int TYPE_OFFSET = 4;

    private Header() {
    }

    public static int length(Buffer buffer, int offset) {
        return buffer.getInt(offset + LENGTH_OFFSET, LITTLE_ENDIAN);
    }

    public static int type(Buffer buffer, int offset) {
        return buffer.getInt(offset + TYPE_OFFSET, LITTLE_ENDIAN);
    }

    public static void length(int length, MutableBuffer buffer, int offset) {
        buffer.putInt(offset + LENGTH_OFFSET, length, LITTLE_ENDIAN);
    }

    public static void type(int type, MutableBuffer buffer, int offset) {
        buffer.putInt(offset + TYPE_OFFSET, type, LITTLE_ENDIAN);
    }

    public static int align(int length) {
        return BitUtil.align(length, ALIGNMENT);
    }

}
