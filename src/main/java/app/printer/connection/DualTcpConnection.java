/*
 * Pairs two TCP links to one host: a primary connection on one port and a status connection on
 * another, held in the inherited primary and status fields. Each constructor ends in configure.
 * The status link takes the main timeout and retry delay unless it is given its own.
 */
package app.printer.connection;

public class DualTcpConnection extends DualConnection {
    public DualTcpConnection(String host, int port, int statusPort) {
        this(host, port, statusPort, 5000, 500);
    }

    public DualTcpConnection(String host, int port, int statusPort, int defaultTimeout, int defaultRetryDelay) {
        this(host, port, statusPort, defaultTimeout, defaultRetryDelay, defaultTimeout, defaultRetryDelay);
    }

    public DualTcpConnection(String host, int port, int statusPort, int defaultTimeout, int defaultRetryDelay, int defaultStatusTimeout, int defaultStatusRetryDelay) {
        configure(host, port, statusPort, defaultTimeout, defaultRetryDelay, defaultStatusTimeout, defaultStatusRetryDelay);
    }

    public String getTypeName() {
        return "TCP_MULTI";
    }

    public void configure(String host, int port, int statusPort, int defaultTimeout, int defaultRetryDelay, int defaultStatusTimeout, int defaultStatusRetryDelay) {
        primary = new TcpConnection(host, port, defaultTimeout, defaultRetryDelay);
        status = new TcpStatusConnection(host, statusPort, defaultStatusTimeout, defaultStatusRetryDelay);
    }

    @Override
    public String toString() {
        // The casts hold because configure sets both fields to TCP types; host printer with ports
        // 9100 and 9200 gives TCP_MULTI:printer:9100:9200.
        return getTypeName() + ":" + ((TcpConnection) primary).getHost() +
               ":" + ((TcpConnection) primary).getPort() +
               ":" + ((TcpStatusConnection) status).getPort();
    }
}
