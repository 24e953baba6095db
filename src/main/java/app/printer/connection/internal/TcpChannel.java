package app.printer.connection.internal;

import java.net.UnknownHostException;

import printer.connection.TcpConnection;

/**
 * The TCP socket transport (printer.connection.TcpConnection) as a StreamChannel.
 */
public class TcpChannel extends TcpConnection implements StreamChannel {
    public TcpChannel(String host, int port) throws UnknownHostException {
        super(host, port);
    }
}
