// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.buffer;

import org.agrona.MutableDirectBuffer;

public interface MutableBuffer extends Buffer, MutableDirectBuffer {
}
