// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.clock;

/**
 * time() is in milliseconds since the epoch.
 */
public interface EpochClock extends org.agrona.concurrent.EpochClock {
}
