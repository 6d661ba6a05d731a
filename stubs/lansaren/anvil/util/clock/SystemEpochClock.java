// Stand-in for lansaren.anvil.util, the maker's utility library that no registry serves.
package lansaren.anvil.util.clock;

public final class SystemEpochClock extends org.agrona.concurrent.SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

}
