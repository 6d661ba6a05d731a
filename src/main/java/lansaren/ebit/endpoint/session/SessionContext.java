/*
 * Mutable settings for one Session, set through chained setters. The Session constructor copies
 * most values and also passes the whole context to SessionReceiver and SessionSender. Nothing is
 * validated: host stays null, port 0 and the identity fields 0 until they are set, and every time
 * value uses the unit of the chosen clock.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;

public final class SessionContext {

    /**
     * Defaults to the system clock; supplying a different EpochClock moves every session timer
     * together.
     */
    private EpochClock clock = SystemEpochClock.INSTANCE;
    private String host;
    private int port;
    private boolean acceptor;

    @Alphanumeric
    private long applicationId;
    private int applicationVersion;
    private int applicationFlags;
    @Alphanumeric
    private long senderId;

    /**
     * Session itself never reads these two, unlike the socket sizes below; they are available to
     * SessionReceiver and SessionSender through the context they receive.
     */
    private int receiveBufferSize = 1048576;
    private int sendBufferSize = 1048576;

    /**
     * Session compares each of these against differences of clock.time(), and each applies to
     * specific statuses in Session.pollTimers.
     */
    private int connectTimeout = 10000;
    private int disconnectTimeout = 10000;
    private int logonTimeout = 10000;
    private int logoutTimeout = 10000;
    /**
     * With these defaults, a peer that sends a heartbeat every 30000 leaves 15000 of slack before
     * the 45000 receive timeout fires.
     */
    private int heartbeatPeriod = 30000;
    private int heartbeatTimeout = 45000;

    private int socketMtuSize = 16 * 1024;
    /**
     * 1048576 is 1024 * 1024 bytes. It is applied as SO_RCVBUF, and the next value as SO_SNDBUF,
     * when a socket connects; the operating system may adjust the sizes it actually uses.
     */
    private int socketReceiveBufferSize = 1048576;
    private int socketSendBufferSize = 1048576;
    /**
     * Applied as TCP_NODELAY, so by default small messages go out without Nagle batching.
     */
    private boolean socketTcpNoDelay = true;
    /**
     * Retry bounds: attempts start 15000 apart and double after each failure, to at most 60000.
     */
    private int connectPeriodMin = 15000;
    private int connectPeriodMax = 60000;

    /**
     * Starts from the field defaults above.
     */
    public SessionContext() {

    }

    public EpochClock clock() {
        return clock;
    }

    /**
     * Like every setter here, stores the value as given, null included, and returns this for
     * chaining.
     */
    public SessionContext clock(EpochClock clock) {
        this.clock = clock;
        return this;
    }

    public String host() {
        return host;
    }

    public SessionContext host(String host) {
        this.host = host;
        return this;
    }

    public int port() {
        return port;
    }

    public SessionContext port(int port) {
        this.port = port;
        return this;
    }

    public boolean acceptor() {
        return acceptor;
    }

    public SessionContext acceptor(boolean acceptor) {
        this.acceptor = acceptor;
        return this;
    }

    public long applicationId() {
        return applicationId;
    }

    public SessionContext applicationId(long applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public int applicationVersion() {
        return applicationVersion;
    }

    public SessionContext applicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
        return this;
    }

    public int applicationFlags() {
        return applicationFlags;
    }

    public SessionContext applicationFlags(int applicationFlags) {
        this.applicationFlags = applicationFlags;
        return this;
    }

    public long senderId() {
        return senderId;
    }

    public SessionContext senderId(long senderId) {
        this.senderId = senderId;
        return this;
    }

    public int receiveBufferSize() {
        return receiveBufferSize;
    }

    public SessionContext receiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
        return this;
    }

    public int sendBufferSize() {
        return sendBufferSize;
    }

    public SessionContext sendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
        return this;
    }

    public int connectTimeout() {
        return connectTimeout;
    }

    public SessionContext connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public int disconnectTimeout() {
        return disconnectTimeout;
    }

    public SessionContext disconnectTimeout(int disconnectTimeout) {
        this.disconnectTimeout = disconnectTimeout;
        return this;
    }

    public int logonTimeout() {
        return logonTimeout;
    }

    public SessionContext logonTimeout(int logonTimeout) {
        this.logonTimeout = logonTimeout;
        return this;
    }

    public int logoutTimeout() {
        return logoutTimeout;
    }

    public SessionContext logoutTimeout(int logoutTimeout) {
        this.logoutTimeout = logoutTimeout;
        return this;
    }

    public int heartbeatPeriod() {
        return heartbeatPeriod;
    }

    public SessionContext heartbeatPeriod(int heartbeatPeriod) {
        this.heartbeatPeriod = heartbeatPeriod;
        return this;
    }

    public int heartbeatTimeout() {
        return heartbeatTimeout;
    }

    public SessionContext heartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
        return this;
    }

    public int socketMtuSize() {
        return socketMtuSize;
    }

    public SessionContext socketMtuSize(int socketMtuSize) {
        this.socketMtuSize = socketMtuSize;
        return this;
    }

    public int socketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public SessionContext socketReceiveBufferSize(int socketReceiveBufferSize) {
        this.socketReceiveBufferSize = socketReceiveBufferSize;
        return this;
    }

    public int socketSendBufferSize() {
        return socketSendBufferSize;
    }

    public SessionContext socketSendBufferSize(int socketSendBufferSize) {
        this.socketSendBufferSize = socketSendBufferSize;
        return this;
    }

    public boolean socketTcpNoDelay() {
        return socketTcpNoDelay;
    }

    public SessionContext socketTcpNoDelay(boolean socketTcpNoDelay) {
        this.socketTcpNoDelay = socketTcpNoDelay;
        return this;
    }

    public int connectPeriodMin() {
        return connectPeriodMin;
    }

    public SessionContext connectPeriodMin(int connectPeriodMin) {
        this.connectPeriodMin = connectPeriodMin;
        return this;
    }

    public int connectPeriodMax() {
        return connectPeriodMax;
    }

    public SessionContext connectPeriodMax(int connectPeriodMax) {
        this.connectPeriodMax = connectPeriodMax;
        return this;
    }

}
