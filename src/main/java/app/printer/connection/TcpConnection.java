/*
 * Plain TCP printer connection whose channel comes from a TcpConnectionFactory for a host and
 * port, with defaults of 5000 for timeout and 500 for retry delay.
 */
package app.printer.connection;

import printer.connection.ConnectionFactory;

public class TcpConnection extends AbstractConnection implements Connection {
    public TcpConnection(String host, int port) {
        this(host, port, 5000, 500);
    }

    public TcpConnection(String host, int port, int defaultTimeout, int defaultRetryDelay) {
        this(new TcpConnectionFactory(host, port), defaultTimeout, defaultRetryDelay);
    }

    public TcpConnection(ConnectionFactory factory, int defaultTimeout, int defaultRetryDelay) {
        this.factory = factory;
        this.timeout = defaultTimeout;
        this.retryDelay = defaultRetryDelay;
    }

    public String getHost() {
        // The cast requires a TcpConnectionFactory, which the host-and-port constructors supply;
        // another factory given to the third constructor makes getHost and getPort throw
        // ClassCastException.
        return ((TcpConnectionFactory) factory).getHost();
    }

    public String getPort() {
        return String.valueOf(((TcpConnectionFactory) factory).getPort());
    }

    @Override
    public String toString() {
        return "TCP:" + getHost() + ":" + getPort();
    }
}
