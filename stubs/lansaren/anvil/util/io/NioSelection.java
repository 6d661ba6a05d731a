// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.io;

import java.nio.channels.SelectionKey;
import java.util.Set;

/**
 * The keys found by the last NioSelector.selectNow().
 */
public final class NioSelection {

    private final Set<SelectionKey> keys;

    NioSelection(Set<SelectionKey> keys) {
        this.keys = keys;
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

}
