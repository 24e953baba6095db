/*
 * Defines the operations every printer link offers: open and close, raw writes, single-byte and
 * availability reads, and request/response exchanges that stop at an expected ending or when a
 * ResponseMatcher accepts the received buffer.
 */
package app.printer.connection;

import com.zebra.sdk.comm.ConnectionException;

public interface Connection {
    void open() throws ConnectionException;

    boolean isOpen();

    void close();

    void write(byte[] data) throws ConnectionException;

    void write(byte[] data, int offset, int length) throws ConnectionException;

    int readChar();

    int getAvailableBytes();

    byte[] transceive(byte[] data, int offset, int length, final String expectedEnding)
        throws ConnectionException;

    byte[] transceiveUntil(
        byte[] data,
        int offset,
        int length,
        final ResponseMatcher responseMatcher
    ) throws ConnectionException;

    int getTimeout();
}
