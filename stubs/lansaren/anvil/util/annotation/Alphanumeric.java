// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.annotation;

/**
 * Marks a long that holds a short alphanumeric code.
 */
public @interface Alphanumeric {
}
