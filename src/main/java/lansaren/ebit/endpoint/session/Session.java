/*
 * Runs one side of a framed TCP session as a state machine that its owner drives by calling poll()
 * repeatedly. Each poll flushes queued output through SessionSender, reads input through
 * SessionReceiver, checks timers against the shared clock, and then advances the connection
 * through connect, logon, heartbeat and logout, using a SessionConnector for the socket itself.
 * Every step reads the same status, channel and three timestamps. A failure in any step closes the
 * socket and returns the session to SOCKET_DISCONNECTED, and the next poll reconnects from there
 * unless signalToClose() was called. Subclasses hook in through onAppMessage, onHeartbeat,
 * onStatusUpdate and onException.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.Encoder;
import lansaren.ebit.core.codec.HeartbeatCodec;
import lansaren.ebit.core.codec.LogonRequestCodec;
import lansaren.ebit.core.codec.LogonResponseCodec;
import lansaren.ebit.core.codec.LogoutCodec;
import lansaren.ebit.core.message.Heartbeat;
import lansaren.ebit.core.message.LogonRequest;
import lansaren.ebit.core.message.LogonResponse;
import lansaren.ebit.core.message.Logout;

import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

public class Session {

    /**
     * Each message object is created once and reused for every encode and decode. For the logon
     * pair, the verifyRole checks keep each side to one direction: the acceptor only decodes
     * logonRequest and the initiator only encodes it.
     */
    protected final LogonRequest logonRequest = new LogonRequest();
    protected final LogonResponse logonResponse = new LogonResponse();
    protected final Logout logout = new Logout();
    protected final Heartbeat heartbeat = new Heartbeat();

    protected final EpochClock clock;
    protected final String host;
    protected final int port;
    /**
     * When true, this side listens for one peer and waits for its logon request; when false, it
     * dials out and sends the logon request itself.
     */
    protected final boolean acceptor;

    protected final SessionConnector connector;
    protected final SessionReceiver receiver;
    protected final SessionSender sender;

    @Alphanumeric
    protected final long applicationId;
    protected final int applicationVersion;
    protected final int applicationFlags;
    @Alphanumeric
    protected final long senderId;

    protected final int connectTimeout;
    protected final int disconnectTimeout;
    protected final int logonTimeout;
    protected final int logoutTimeout;
    protected final int heartbeatPeriod;
    protected final int heartbeatTimeout;

    protected final int socketMtuSize;
    protected final int socketReceiveBufferSize;
    protected final int socketSendBufferSize;
    protected final boolean socketTcpNoDelay;
    protected final int connectPeriodMin;
    protected final int connectPeriodMax;
    /**
     * Delay between connect attempts. It doubles on each failed attempt, up to connectPeriodMax,
     * and goes back to connectPeriodMin once a socket connects.
     */
    protected int connectPeriod;

    protected SessionStatus status = SessionStatus.SOCKET_DISCONNECTED;
    protected SocketChannel channel;

    /**
     * Long.MIN_VALUE makes the first connect attempt due at once, since MIN_VALUE plus any int
     * period stays far below the clock's time.
     */
    protected long timeOfLastConnect = Long.MIN_VALUE;
    protected long timeOfLastReceive = Long.MIN_VALUE;
    protected long timeOfLastSend = Long.MIN_VALUE;

    /**
     * Written by signalToClose(), possibly from another thread, and read on each poll through
     * canConnect(); volatile makes that write visible to the polling thread.
     */
    protected volatile boolean closing;

    public Session(SessionContext context) {
        clock = context.clock();
        host = context.host();
        port = context.port();
        acceptor = context.acceptor();
        applicationId  = context.applicationId();
        applicationVersion = context.applicationVersion();
        applicationFlags = context.applicationFlags();
        senderId = context.senderId();
        // The role fixes the connector for the session's whole lifetime: a listener for the
        // acceptor, an outbound dial for the initiator.
        connector = acceptor ? new SessionConnectorAcceptor(host, port) : new SessionConnectorInitiator(host, port);
        receiver = new SessionReceiver(context);
        sender = new SessionSender(context);
        connectTimeout = context.connectTimeout();
        disconnectTimeout = context.disconnectTimeout();
        logonTimeout = context.logonTimeout();
        logoutTimeout = context.logoutTimeout();
        heartbeatPeriod = context.heartbeatPeriod();
        heartbeatTimeout = context.heartbeatTimeout();
        socketMtuSize = context.socketMtuSize();
        socketReceiveBufferSize = context.socketReceiveBufferSize();
        socketSendBufferSize = context.socketSendBufferSize();
        socketTcpNoDelay = context.socketTcpNoDelay();
        connectPeriodMin = context.connectPeriodMin();
        connectPeriodMax = context.connectPeriodMax();
        connectPeriod = connectPeriodMin;
    }

    // IO

    public int poll() {
        // Outbound runs first, so a SOCKET_DISCONNECTING session whose queue empties in this pass
        // is closed by pollConnection in the same pass. The result is the sum of the work each
        // step reports, and 0 when nothing happened.
        return pollOutboundMessages() + pollInboundMessages() + pollTimers() + pollConnection();
    }

    public void signalToClose() {
        // Only sets the flag; the next poll sends a logout or disconnects, and repeated calls
        // change nothing further.
        closing = true;
    }

    public boolean isReadyToClose() {
        // A session that never connected is ready as soon as closing is requested, because status
        // starts as SOCKET_DISCONNECTED.
        return status == SessionStatus.SOCKET_DISCONNECTED && closing;
    }

    protected int pollConnection() {

        int work = 0;

        try {

            // While open, the checks below are separate ifs rather than else-ifs, so one poll can
            // walk several steps. For example, an initiator whose connect completes at once goes
            // DISCONNECTED, CONNECTING, CONNECTED, LOGGING_ON and returns 3.
            if (canConnect()) {

                if (status == SessionStatus.SESSION_CONNECTED) {
                    return work;
                }

                if (status == SessionStatus.SOCKET_DISCONNECTED) {
                    if (initiateConnect()) {
                        work++;
                    }
                }

                if (status == SessionStatus.SOCKET_CONNECTING) {
                    if (finishConnect()) {
                        work++;
                    }
                }

                if (status == SessionStatus.SOCKET_CONNECTED) {
                    // The acceptor sends nothing here and waits for the peer's request. The
                    // initiator moves on only if the sender accepts its request; otherwise it
                    // stays SOCKET_CONNECTED and retries on the next poll.
                    if (acceptor || sendLogonRequest()) {
                        updateStatus(SessionStatus.SESSION_LOGGING_ON);
                        work++;
                    }
                }

                // After a rejected logon or a logout reply, the socket stays open until the
                // sender's queue is empty, bounded by disconnectTimeout in pollTimers.
                if (status == SessionStatus.SOCKET_DISCONNECTING && sender.isEmpty()) {
                    disconnect();
                    work++;
                }

            } else {

                // Closing a logged-on session first sends a logout. If the sender refuses it,
                // status stays SESSION_CONNECTED and the next check drops the socket instead.
                if (status == SessionStatus.SESSION_CONNECTED) {
                    if (sendLogout()) {
                        updateStatus(SessionStatus.SESSION_LOGGING_OUT);
                        work++;
                    }
                }

                // SESSION_LOGGING_OUT is absent, so that state ends only with the peer's logout
                // reply or with logoutTimeout. Every other live state is closed now, and
                // SOCKET_DISCONNECTING only once its queue has drained.
                if (status == SessionStatus.SESSION_CONNECTED || status == SessionStatus.SESSION_LOGGING_ON || status == SessionStatus.SOCKET_CONNECTED || status == SessionStatus.SOCKET_CONNECTING || (status == SessionStatus.SOCKET_DISCONNECTING && sender.isEmpty())) {
                    disconnect();
                    work++;
                }

            }

        } catch (Throwable e) {
            // Any failure, including a SessionException from initiateConnect or finishConnect,
            // drops the socket and is reported to the hook. A later poll then retries from
            // SOCKET_DISCONNECTED after connectPeriod.
            disconnect();
            onException(e);
        }

        return work;
    }

    protected boolean canConnect() {
        return !closing;
    }

    protected boolean initiateConnect() {
        try {

            long now = clock.time();

            // Rate limit: with connectPeriod 15000 and the last attempt at time 100000, no new
            // attempt starts before 115000.
            if (now < timeOfLastConnect + connectPeriod) {
                return false;
            }

            // Time and status are set before the connector runs. A failed attempt therefore still
            // counts for the rate limit, and because status is no longer SOCKET_DISCONNECTED, the
            // caller's disconnect() releases the half-opened connector.
            timeOfLastConnect = now;
            updateStatus(SessionStatus.SOCKET_CONNECTING);
            connector.initiateConnect();
            return true;

        } catch (Throwable e) {
            // Backoff: with the defaults 15000 and 60000, successive failures give periods of
            // 30000, 60000, 60000.
            connectPeriod = Math.min(2 * connectPeriod, connectPeriodMax);
            throw new SessionException("Can't connect to " + host + ":" + port + ". Cause: " + e.getMessage());
        }
    }

    protected boolean finishConnect() {
        try {
            // A null result means the connection is still pending; status stays SOCKET_CONNECTING
            // and pollTimers applies connectTimeout for the initiator.
            channel = connector.finishConnect();
            if (channel != null) {
                channel.setOption(StandardSocketOptions.SO_KEEPALIVE, false);
                channel.setOption(StandardSocketOptions.TCP_NODELAY, socketTcpNoDelay);
                channel.setOption(StandardSocketOptions.SO_RCVBUF, socketReceiveBufferSize);
                channel.setOption(StandardSocketOptions.SO_SNDBUF, socketSendBufferSize);
                receiver.setChannel(channel);
                sender.setChannel(channel);
                // A successful connect ends the backoff.
                connectPeriod = connectPeriodMin;
                // The logon timer counts from here, as the acceptor sends nothing before the
                // peer's request.
                timeOfLastSend = clock.time();
                updateStatus(SessionStatus.SOCKET_CONNECTED);
            }
            return channel != null;
        } catch (Throwable e) {
            connectPeriod = Math.min(2 * connectPeriod, connectPeriodMax);
            throw new SessionException("Can't connect to " + host + ":" + port + ". Cause: " + e.getMessage());
        }
    }

    protected void disconnect() {
        // The guard makes repeated calls do nothing, since error paths and logout paths may both
        // reach this for the same socket.
        if (status != SessionStatus.SOCKET_DISCONNECTED) {
            // The connector first releases any pending connect or listener; then the live channel
            // is detached from receiver and sender before it is closed.
            connector.disconnect();
            receiver.setChannel(null);
            sender.setChannel(null);
            CloseHelper.close(channel);
            channel = null;
            updateStatus(SessionStatus.SOCKET_DISCONNECTED);
        }
    }

    // IO: inbound messages

    protected int pollInboundMessages() {

        int work = 0;

        // Any exception thrown while receiving, including a failed status or role check, drops the
        // socket and goes to onException.
        if (status == SessionStatus.SESSION_CONNECTED || status == SessionStatus.SESSION_LOGGING_ON || status == SessionStatus.SESSION_LOGGING_OUT || status == SessionStatus.SOCKET_CONNECTED) {

            try {

                work += receiver.receive(this);
                // No inbound messages are expected here on SessionStatus.SOCKET_DISCONNECTING

            } catch (Throwable e) {
                disconnect();
                onException(e);
            }

        }

        return  work;
    }

    protected boolean onMessage(int type, Buffer body) {

        // The time is stamped before any check, so every inbound message, application ones
        // included, restarts the heartbeat timeout.
        timeOfLastReceive = clock.time();

        switch (type) {

            // Logon messages are accepted only while SESSION_LOGGING_ON and only in the matching
            // role: requests on the acceptor, responses on the initiator. A mismatch throws
            // SessionException.
            case 1: // logon request
                verifyRole(true);
                verifyStatus(SessionStatus.SESSION_LOGGING_ON);
                LogonRequestCodec.INSTANCE.decode(logonRequest, body, 0);
                onLogonRequest(logonRequest);
                return true;

            case 2: // logon response
                verifyRole(false);
                verifyStatus(SessionStatus.SESSION_LOGGING_ON);
                LogonResponseCodec.INSTANCE.decode(logonResponse, body, 0);
                onLogonResponse(logonResponse);
                return true;

            case 3: // logout
                verifyStatus(SessionStatus.SESSION_CONNECTED, SessionStatus.SESSION_LOGGING_OUT);
                LogoutCodec.INSTANCE.decode(logout, body, 0);
                onLogout(logout);
                return true;

            case 4: // heartbeat
                verifyStatus(SessionStatus.SESSION_CONNECTED, SessionStatus.SESSION_LOGGING_OUT);
                HeartbeatCodec.INSTANCE.decode(heartbeat, body, 0);
                onHeartbeat(heartbeat);
                return true;

            default:
                // Any type other than 1 to 4 is an application message, allowed only after logon
                // or while logging out; the subclass's return value is passed back unchanged.
                verifyStatus(SessionStatus.SESSION_CONNECTED, SessionStatus.SESSION_LOGGING_OUT);
                return onAppMessage(type, body);

        }

    }

    protected void onLogonRequest(LogonRequest logon) {

        LogonResponse.Code code = LogonResponse.Code.OK;

        // The id is checked before the version, so a request wrong in both reports
        // APPLICATION_ID_MISMATCH; applicationFlags and senderId are not compared.
        if (applicationId != logon.getApplicationId()) {
            code = LogonResponse.Code.APPLICATION_ID_MISMATCH;
        } else
        if (applicationVersion != logon.getApplicationVersion()) {
            code = LogonResponse.Code.APPLICATION_VERSION_MISMATCH;
        }

        // If the response can't be queued, the socket drops at once. A rejection is queued and
        // then flushed through SOCKET_DISCONNECTING before the socket closes.
        if (!sendLogonResponse(code)) {
            disconnect();
        } else if (code == LogonResponse.Code.OK) {
            updateStatus(SessionStatus.SESSION_CONNECTED);
        } else {
            updateStatus(SessionStatus.SOCKET_DISCONNECTING);
        }

    }

    protected void onLogonResponse(LogonResponse logon) {

        LogonResponse.Code code = logon.getCode();

        if (code == LogonResponse.Code.OK) {
            updateStatus(SessionStatus.SESSION_CONNECTED);
        } else {
            // Throwing here makes the receive path drop the socket, so a rejected initiator tries
            // again after connectPeriod unless it is closing.
            throw new SessionException("Can't log in. Cause: " + code);
        }

    }

    protected void onLogout(Logout logout) {
        // A logout started by the peer is answered, and the reply is flushed via
        // SOCKET_DISCONNECTING. In SESSION_LOGGING_OUT, the peer's logout is the answer to ours,
        // so the socket drops at once. It also drops at once if the reply can't be queued.
        if (status != SessionStatus.SESSION_CONNECTED || !sendLogout()) {
            disconnect();
        } else {
            updateStatus(SessionStatus.SOCKET_DISCONNECTING);
        }
    }

    protected void onHeartbeat(Heartbeat heartbeat) {
    }

    /**
     * By default every application message is accepted and ignored; subclasses override this to
     * handle them.
     */
    protected boolean onAppMessage(int type, Buffer body) {
        return true;
    }

    // IO: outbound messages

    protected int pollOutboundMessages() {

        int work = 0;

        // SOCKET_DISCONNECTING is included so queued output, such as a logout reply or logon
        // rejection, keeps draining until pollConnection sees the sender empty.
        if (status == SessionStatus.SESSION_CONNECTED || status == SessionStatus.SESSION_LOGGING_ON || status == SessionStatus.SESSION_LOGGING_OUT || status == SessionStatus.SOCKET_CONNECTED || status == SessionStatus.SOCKET_DISCONNECTING) {

            try {

                work += sender.send();

            } catch (Throwable e) {
                disconnect();
                onException(e);
            }

        }

        return work;
    }

    protected boolean sendLogonRequest() {
        // Protocol version 1 and flags 0 are fixed; only the application fields come from the
        // context.
        logonRequest.setProtocolVersion(1);
        logonRequest.setProtocolFlags(0);
        logonRequest.setApplicationId(applicationId);
        logonRequest.setApplicationVersion(applicationVersion);
        logonRequest.setApplicationFlags(applicationFlags);
        logonRequest.setSenderId(senderId);
        return sendMessage(1, logonRequest, LogonRequestCodec.INSTANCE);
    }

    protected boolean sendLogonResponse(LogonResponse.Code code) {
        logonResponse.setCode(code);
        return sendMessage(2, logonResponse, LogonResponseCodec.INSTANCE);
    }

    protected boolean sendLogout() {
        return sendMessage(3, logout, LogoutCodec.INSTANCE);
    }

    protected boolean sendHeartbeat() {
        return sendMessage(4, heartbeat, HeartbeatCodec.INSTANCE);
    }

    /**
     * timeOfLastSend moves when the sender accepts the message, and when the socket connects. It
     * drives the heartbeat and the logon, logout and disconnect timers.
     */
    protected <M> boolean sendMessage(int type, M message, Encoder<M> encoder) {
        // Only an accepted message moves timeOfLastSend. A refused heartbeat is therefore tried
        // again on the next poll, because the period is still exceeded.
        if (sender.sendMessage(type, message, encoder)) {
            timeOfLastSend = clock.time();
            return true;
        } else {
            return false;
        }
    }

    protected boolean sendMessage(int type, Buffer body, int offset, int length) {
        // Same timer rule for a body the caller has already encoded.
        if (sender.sendMessage(type, body, offset, length)) {
            timeOfLastSend = clock.time();
            return true;
        } else {
            return false;
        }
    }

    protected boolean sendBlock(Buffer block, int offset, int length) {
        // Same timer rule for a block passed straight to the sender.
        if (sender.sendBlock(block, offset, length)) {
            timeOfLastSend = clock.time();
            return true;
        } else {
            return false;
        }
    }

    // IO: timers

    protected int pollTimers() {

        int work = 0;

        try {

            long now = clock.time();

            if (status == SessionStatus.SESSION_CONNECTED) {

                // With the default 45000 timeout and the last message received at time 0, the
                // session fails at time 45000 or later, and the catch below drops the socket.
                if (now >= timeOfLastReceive + heartbeatTimeout) {
                    throw new SessionException("Heartbeat timeout exceeded: " + heartbeatTimeout);
                }

                // A heartbeat goes out only after heartbeatPeriod with no accepted outbound
                // message, so steady application traffic suppresses heartbeats.
                if (now >= timeOfLastSend + heartbeatPeriod) {
                    if (sendHeartbeat()) {
                        work++;
                    }
                }

            } else if (status == SessionStatus.SESSION_LOGGING_ON || status == SessionStatus.SOCKET_CONNECTED) {

                // Counts from the logon request for the initiator and from the socket connect for
                // the acceptor.
                if (now >= timeOfLastSend + logonTimeout) {
                    throw new SessionException("Logon timeout exceeded: " + logonTimeout);
                }

            } else if (status == SessionStatus.SESSION_LOGGING_OUT) {

                // Counts from the last accepted send, normally our own logout.
                if (now >= timeOfLastSend + logoutTimeout) {
                    throw new SessionException("Logout timeout exceeded: " + logoutTimeout);
                }

            } else if (status == SessionStatus.SOCKET_CONNECTING) {

                // Only the initiator has a connect deadline; an acceptor listens in
                // SOCKET_CONNECTING for as long as it takes a peer to arrive.
                if (!acceptor) {
                    if (now >= timeOfLastConnect + connectTimeout) {
                        throw new SessionException("Connect timeout exceeded: " + connectTimeout);
                    }
                }

            } else if (status == SessionStatus.SOCKET_DISCONNECTING) {

                // Bounds how long the outbound queue may take to drain, counted from the last
                // accepted send.
                if (now >= timeOfLastSend + disconnectTimeout) {
                    throw new SessionException("Disconnect timeout exceeded: " + disconnectTimeout);
                }

            }

        } catch (Throwable e) {
            // Timeouts are thrown and caught here so they take the same drop-and-report path as
            // I/O failures.
            disconnect();
            onException(e);
        }

        return work;
    }

    // NOTE: This method is called from pollXxx() and currently may not throw an exception
    protected void onException(Throwable e) {

    }

    protected void updateStatus(SessionStatus next) {
        // Status changes before the hook runs, so onStatusUpdate sees the new value both in the
        // field and in next.
        SessionStatus previous = status;
        status = next;
        onStatusUpdate(previous, next);
    }

    protected void onStatusUpdate(SessionStatus previous, SessionStatus next) {

    }

    // Verification

    protected void verifyRole(boolean acceptor) {
        // Fires when a logon message arrives in the wrong direction, such as a logon request at an
        // initiator.
        if (this.acceptor != acceptor) {
            throw new SessionException("Role doesn't match. Acceptor: " + this.acceptor + ". Expected: " + acceptor);
        }
    }

    protected void verifyStatus(SessionStatus expected) {
        if (status != expected) {
            throw new SessionException("Status doesn't match. Actual: " + status + ". Expected: " + expected);
        }
    }

    protected void verifyStatus(SessionStatus expected1, SessionStatus expected2) {
        if (status != expected1 && status != expected2) {
            throw new SessionException("Status doesn't match. Actual: " + status + ". Expected: " + expected1 + " or " + expected2);
        }
    }

}
