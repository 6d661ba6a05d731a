// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util;

public final class BitUtil {

    private BitUtil() {
    }

    public static int align(int value, int alignment) {
        return org.agrona.BitUtil.align(value, alignment);
    }

    public static boolean isAligned(long value, int alignment) {
        return org.agrona.BitUtil.isAligned(value, alignment);
    }

}
