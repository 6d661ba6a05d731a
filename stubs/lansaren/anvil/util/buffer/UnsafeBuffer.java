// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public class UnsafeBuffer extends org.agrona.concurrent.UnsafeBuffer implements MutableBuffer {

    /**
     * Empty, to be wrapped later.
     */
    public UnsafeBuffer() {
    }

    public UnsafeBuffer(ByteBuffer buffer) {
        super(buffer);
    }

}
