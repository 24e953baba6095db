/*
 * Sends bytes to a bulk out endpoint with a 500 ms timeout; each write is one bulkTransfer whose
 * result is discarded, and close and flush do nothing.
 */
package app.printer.connection;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.OutputStream;
import java.util.Arrays;

public class UsbOutputStream extends OutputStream {
    public UsbDeviceConnection connection;
    public UsbEndpoint endpoint;

    public UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(int oneByte) {
        this.connection.bulkTransfer(this.endpoint, new byte[]{(byte) oneByte}, 1, 500);
    }

    @Override
    public void write(byte[] buffer) {
        this.connection.bulkTransfer(this.endpoint, buffer, buffer.length, 500);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        // Copies the slice so the transfer starts at index zero; offset 4 and count 6 send bytes 4
        // to 9.
        write(Arrays.copyOfRange(buffer, offset, count + offset));
    }
}
