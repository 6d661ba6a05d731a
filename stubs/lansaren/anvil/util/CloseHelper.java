// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util;

/**
 * Closes quietly, so it may be called with null and from catch blocks.
 */
public final class CloseHelper {

    private CloseHelper() {
    }

    public static void close(AutoCloseable closeable) {
        org.agrona.CloseHelper.quietClose(closeable);
    }

}
