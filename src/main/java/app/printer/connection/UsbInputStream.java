/*
 * Reads from a bulk in endpoint, keeping a byte queue between calls. available and read() pull up
 * to 4096 bytes into the queue when it is empty. An array read drains queued bytes first and asks
 * the device only when the queue is empty, while skip discards bytes straight from the device.
 */
package app.printer.connection;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class UsbInputStream extends InputStream {
    public Queue<Byte> buffer;
    public UsbDeviceConnection connection;
    public UsbEndpoint endpoint;
    /**
     * Bulk transfer timeout in milliseconds for array reads; skip uses a fixed 500.
     */
    public int timeout = 500;

    public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        this.buffer = new LinkedList<>();
    }

    // Fills the queue from the device when it is empty.
    @Override
    public int available() {
        if (buffer.size() > 0) {
            return buffer.size();
        }

        byte[] newData = new byte[4096];
        int bytesRead = read(newData);
        for (int i = 0; i < bytesRead; i++) {
            buffer.add(newData[i]);
        }
        // A transfer error returns -1, which adds nothing to the queue and reports 0.
        return bytesRead < 0 ? 0 : bytesRead;
    }

    @Override
    public int read() {
        available();
        if (buffer.size() > 0) {
            return buffer.remove() & 0xff;
        }
        // Here -1 means nothing arrived within the timeout or the transfer failed.
        return -1;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (this.buffer.size() > 0) {
            // Queued bytes are served alone: with 3 queued and length 10, it returns 3 without
            // asking the device.
            int count = length;
            if (this.buffer.size() < length) {
                count = this.buffer.size();
            }
            for (int i = 0; i < count; i++) {
                buffer[offset + i] = this.buffer.remove();
            }
            return count;
        }
        byte[] newBuffer = new byte[length];
        // Reads into a scratch array, then copies the received bytes to the requested offset.
        int bytesRead = this.connection.bulkTransfer(this.endpoint, newBuffer, length, this.timeout);
        if (bytesRead == -1) {
            return -1;
        }
        for (int i2 = 0; i2 < bytesRead; i2++) {
            buffer[offset + i2] = newBuffer[i2];
        }
        return bytesRead;
    }

    @Override
    public long skip(long length) {
        byte[] buffer = new byte[((int) length)];
        int bytesRead = this.connection.bulkTransfer(this.endpoint, buffer, (int) length, 500);
        if (bytesRead < 0) {
            return 0;
        }
        return (long) bytesRead;
    }
}
