/*
 * Listens on the configured address for one peer per connect cycle and hands that peer's
 * non-blocking socket to Session.
 */
package lansaren.ebit.endpoint.session;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.io.NioSelection;
import lansaren.anvil.util.io.NioSelector;

import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class SessionConnectorAcceptor extends SessionConnector {

    private final InetSocketAddress address;

    private NioSelector selector;
    private ServerSocketChannel acceptor;

    public SessionConnectorAcceptor(String host, int port) {
        // The address is resolved here, so an unknown host fails when the session is built.
        address = new InetSocketAddress(host, port);
        verifyAddress(address);
    }

    @Override
    public void initiateConnect() throws Throwable {
        selector = new NioSelector();
        acceptor = ServerSocketChannel.open();
        acceptor.configureBlocking(false);
        acceptor.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        // The backlog is 1, and SO_REUSEADDR lets later cycles rebind the port while earlier
        // connections linger.
        acceptor.bind(address, 1);
        acceptor.register(selector.selector(), SelectionKey.OP_ACCEPT);
    }

    @Override
    public SocketChannel finishConnect() throws Throwable {
        // selectNow never blocks. With no pending peer the method returns null, and Session keeps
        // polling.
        NioSelection keys = selector.selectNow();
        SocketChannel channel = null;
        if (!keys.isEmpty()) {
            channel = acceptor.accept();
            channel.configureBlocking(false);
            // The listener and selector close as soon as one peer is accepted, so another peer
            // can't connect until the next cycle reopens them.
            disconnect();
        }
        return channel;
    }

    @Override
    public void disconnect() {
        CloseHelper.close(selector);
        selector = null;
        CloseHelper.close(acceptor);
        acceptor = null;
    }

}
