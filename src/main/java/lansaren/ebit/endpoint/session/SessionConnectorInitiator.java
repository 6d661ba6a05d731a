/*
 * Dials the configured host and port over a non-blocking channel and returns that channel once the
 * connection completes.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.CloseHelper;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SessionConnectorInitiator extends SessionConnector {

    private final String host;
    private final int port;

    private SocketChannel channel;

    public SessionConnectorInitiator(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void initiateConnect() throws Throwable {
        // The host is resolved afresh on each attempt, so an unresolved host fails only that
        // attempt and triggers backoff in Session.
        InetSocketAddress address = new InetSocketAddress(host, port);
        verifyAddress(address);
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.connect(address);
    }

    @Override
    public SocketChannel finishConnect() throws Throwable {
        SocketChannel connection = null;
        if (channel.finishConnect()) {
            connection = channel;
            // Clearing the field hands ownership to Session, so a later disconnect() closes only a
            // pending channel, never the live one.
            channel = null;
        }
        return connection;
    }

    @Override
    public void disconnect() {
        CloseHelper.close(channel);
        channel = null;
    }

}
