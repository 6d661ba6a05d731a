/*
 * Abstract socket setup used by Session. initiateConnect starts a connection, finishConnect is
 * polled until it returns a channel or throws, and disconnect releases whatever is still pending.
 */
package lansaren.ebit.endpoint.session;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public abstract class SessionConnector {

    public abstract void initiateConnect() throws Throwable;

    public abstract SocketChannel finishConnect() throws Throwable;

    public abstract void disconnect();

    protected static void verifyAddress(InetSocketAddress address) {
        if (address.isUnresolved()) {
            throw new SessionException("Host is not resolved");
        }
    }

}
