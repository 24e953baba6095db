/*
 * Combines two printer links behind the single Connection interface, so callers open, use and
 * close them as one. open() and close() act on both links. Every I/O and timing call asks
 * ConnectionResolver for the link on each call, so the choice is made afresh each time rather than
 * fixed at open(). Both fields must be set before open(), as every method dereferences them.
 */
package app.printer.connection;

import com.zebra.sdk.comm.ConnectionException;

import app.settings.parse.ConnectionResolver;

/**
 * A data link and a status link to one printer. Both are opened, and it counts as open while
 * either is; I/O goes to the data link while it is open, else to the status link.
 */
public abstract class DualConnection implements Connection {
    public Connection primary;
    public Connection status;

    public Connection getPrimary() {
        return primary;
    }

    public Connection getSecondary() {
        return status;
    }

    @Override
    public void open() throws ConnectionException {
        // Both links are tried even when the first fails. The exception kept is the last one
        // caught, and it is thrown only when neither link ended up open, so a failed data link
        // with a working status link opens without error.
        ConnectionException failure = null;
        for (Connection link : new Connection[]{primary, status}) {
            try {
                link.open();
            } catch (ConnectionException e) {
                failure = e;
            }
        }
        if (!isOpen()) {
            throw failure;
        }
    }

    @Override
    public boolean isOpen() {
        return primary.isOpen() || status.isOpen();
    }

    @Override
    public void close() {
        primary.close();
        status.close();
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        ConnectionResolver.resolve(this).write(data);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws ConnectionException {
        ConnectionResolver.resolve(this).write(data, offset, length);
    }

    @Override
    public int readChar() {
        return ConnectionResolver.resolve(this).readChar();
    }

    @Override
    public int getAvailableBytes() {
        return ConnectionResolver.resolve(this).getAvailableBytes();
    }

    @Override
    public byte[] transceive(byte[] data, int offset, int length, String expectedEnding) throws ConnectionException {
        return ConnectionResolver.resolve(this).transceive(data, offset, length, expectedEnding);
    }

    @Override
    public byte[] transceiveUntil(byte[] data, int offset, int length, ResponseMatcher responseMatcher)
        throws ConnectionException {
        return ConnectionResolver.resolve(this).transceiveUntil(data, offset, length, responseMatcher);
    }

    @Override
    public int getTimeout() {
        return ConnectionResolver.resolve(this).getTimeout();
    }
}
