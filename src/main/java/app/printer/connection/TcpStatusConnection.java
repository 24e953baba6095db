/*
 * A TcpConnection that names itself TCP_STATUS and can serve as a status link; it prints as
 * TCP_STATUS:host:port.
 */
package app.printer.connection;

public class TcpStatusConnection extends TcpConnection implements StatusConnection {
    public TcpStatusConnection(String host, int port, int defaultTimeout, int defaultRetryDelay) {
        super(host, port, defaultTimeout, defaultRetryDelay);
    }

    public String getTypeName() {
        return "TCP_STATUS";
    }

    @Override
    public String toString() {
        return getTypeName() + ":" + getHost() + ":" + getPort();
    }
}
