// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.io;

import java.io.IOException;
import java.nio.channels.Selector;

public final class NioSelector implements AutoCloseable {

    private final Selector selector;
    private final NioSelection selection;

    public NioSelector() throws IOException {
        selector = Selector.open();
        selection = new NioSelection(selector.selectedKeys());
    }

    public Selector selector() {
        return selector;
    }

    /**
     * Forgets the keys of the previous call before selecting again.
     */
    public NioSelection selectNow() throws IOException {
        selector.selectedKeys().clear();
        selector.selectNow();
        return selection;
    }

    @Override
    public void close() throws IOException {
        selector.close();
    }

}
