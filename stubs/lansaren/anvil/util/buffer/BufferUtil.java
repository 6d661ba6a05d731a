// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    /**
     * The capacity is exactly size; the start address is aligned.
     */
    public static ByteBuffer allocateDirectAlignedAndPadded(int size, int alignment) {
        return org.agrona.BufferUtil.allocateDirectAligned(size, alignment);
    }

}
