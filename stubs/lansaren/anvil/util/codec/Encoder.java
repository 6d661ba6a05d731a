// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.MutableBuffer;

public interface Encoder<M> {

    int size(M message);

    void encode(M message, MutableBuffer buffer, int offset);

}
