/*
 * Holds a host and port and, on each openConnection call, creates and connects a new TcpChannel,
 * turning any IOException from connecting into a ConnectionException.
 */
package app.printer.connection;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;

import printer.connection.ConnectionFactory;
import app.printer.connection.internal.StreamChannel;
import app.printer.connection.internal.TcpChannel;

public class TcpConnectionFactory implements ConnectionFactory {
    public String host;
    public int port;

    public TcpConnectionFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public StreamChannel openConnection() throws ConnectionException {
        try {
            StreamChannel tcpChannel = new TcpChannel(host, port);
            tcpChannel.connect();
            return tcpChannel;
        } catch (IOException e) {
            // Only the message is carried over; the IOException is not attached as a cause.
            throw new ConnectionException(e.getMessage());
        }
    }

    public int getPort() {
        return port;
    }
}
