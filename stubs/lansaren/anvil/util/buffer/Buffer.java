// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.buffer;

import org.agrona.DirectBuffer;

public interface Buffer extends DirectBuffer {
}
