/*
 * Sends bytes to a printer in flushed blocks and collects its replies by polling how many bytes
 * the channel has waiting. open() must come before write or any read, since those throw without it
 * or use the channel the factory returned. close() resets the link, so a later open() asks the
 * factory again. transceive and transceiveUntil write first and then gather a reply through
 * readReply, which waitForData and isComplete drive.
 */
package app.printer.connection;

import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import printer.connection.ConnectionFactory;
import printer.filetransfer.Delay;

/**
 * A printer link over the stream channel that its factory opens. Replies are read until a
 * terminator or matcher accepts them, or until no byte has come for the completion timeout
 * (getAvailableBytes(), the retry delay).
 */
public abstract class AbstractConnection implements Connection {
    public ConnectionFactory factory;
    public printer.connection.Connection channel;
    public int timeout;
    public int retryDelay;
    public boolean opened = false;
    public int blockSize = 1024;

    @Override
    public void open() throws ConnectionException {
        // A second call while open keeps the existing channel instead of asking the factory for
        // another.
        if (opened) {
            return;
        }
        channel = factory.openConnection();
        opened = true;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public void close() {
        // The flag drops first, so isOpen() reports closed even if closing the channel fails;
        // errors from it are ignored and the reference is dropped either way.
        opened = false;
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception ignored) {
                // close() rethrows the socket's IOException unchecked
            }
            channel = null;
        }
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws ConnectionException {
        if (!opened) {
            throw new ConnectionException("Connection is not open.");
        }
        try {
            OutputStream out = channel.getOutputStream();
            // The data goes out in blockSize pieces, each flushed: 2500 bytes with the default
            // 1024 are sent as 1024, 1024 and 452.
            for (int sent = 0; sent < length; sent += blockSize) {
                out.write(data, offset + sent, Math.min(blockSize, length - sent));
                out.flush();
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    private int bytesAvailable() throws ConnectionException {
        if (!opened) {
            throw new ConnectionException("Connection is not open.");
        }
        try {
            return channel.getInputStream().available();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /** Reads up to count bytes that are already waiting. */
    public byte[] readBytes(int count) throws ConnectionException {
        try {
            InputStream in = channel.getInputStream();
            byte[] buffer = new byte[count];
            int read = in.read(buffer, 0, count);
            // A read may return fewer bytes than asked, or -1 at end of stream; nothing read gives
            // an empty array, and a short read is trimmed so callers get exactly what arrived.
            if (read <= 0) {
                return new byte[0];
            }
            byte[] result = new byte[read];
            System.arraycopy(buffer, 0, result, 0, read);
            return result;
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /** One waiting byte, or -1 when none has come. */
    @Override
    public int readChar() {
        if (bytesAvailable() <= 0) {
            return -1;
        }
        byte[] one = readBytes(1);
        // Masking with 0xff maps the signed byte to 0..255, so a 0xFF byte reads as 255 and is not
        // mistaken for the -1 of no data.
        return one.length == 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int getAvailableBytes() {
        return retryDelay;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    public byte[] readResponse() throws ConnectionException {
        // With no terminator or matcher, the reply ends only when nothing more arrives within
        // retryDelay, after a first wait of up to timeout.
        return readReply(timeout, retryDelay, null, null);
    }

    @Override
    public byte[] transceive(byte[] data, int initialTimeout, int completionTimeout, String terminator)
        throws ConnectionException {
        write(data);
        return readReply(initialTimeout, completionTimeout, terminator, null);
    }

    @Override
    public byte[] transceiveUntil(byte[] data, int initialTimeout, int completionTimeout, ResponseMatcher matcher)
        throws ConnectionException {
        write(data);
        return readReply(initialTimeout, completionTimeout, null, matcher);
    }

    private byte[] readReply(int initialTimeout, int completionTimeout, String terminator, ResponseMatcher matcher)
        throws ConnectionException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // If nothing arrives within initialTimeout the loop never runs and an empty array is
        // returned. Otherwise each pass takes every waiting byte, tests the whole reply so far,
        // and waits up to completionTimeout for more; with 5000 and 500, a reply in two bursts 200
        // ms apart is joined, and 500 ms of silence ends it.
        boolean waiting = waitForData(initialTimeout);
        while (waiting) {
            byte[] chunk = readBytes(bytesAvailable());
            reply.write(chunk, 0, chunk.length);
            byte[] received = reply.toByteArray();
            if (isComplete(received, terminator, matcher)) {
                break;
            }
            waiting = waitForData(completionTimeout);
        }
        return reply.toByteArray();
    }

    private boolean isComplete(byte[] received, String terminator, ResponseMatcher matcher) {
        if (received.length == 0) {
            return false;
        }
        // A matcher takes precedence over the terminator; with neither, or an empty terminator,
        // this never reports completion and only silence ends the read.
        if (matcher != null) {
            return matcher.matches(received);
        }
        // The bytes are decoded with the platform's default charset before the suffix test.
        return terminator != null && !terminator.isEmpty() && new String(received).endsWith(terminator);
    }

    private boolean waitForData(int millis) throws ConnectionException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms; with millis 0 it checks once and gives up if no byte is waiting. It
        // throws once the connection is closed.
        while (bytesAvailable() <= 0) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Delay.pause(10L);
        }
        return true;
    }
}
