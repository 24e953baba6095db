/*
 * Exposes a USB device as a stream channel. connect takes the device's first interface, finds its
 * bulk out and in endpoints, opens the device and claims the interface, then wraps the endpoints
 * in UsbOutputStream and UsbInputStream. The streams stay null until connect succeeds.
 * readDeviceId sends a control request on the open connection and returns the reply as text.
 */
package app.printer.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.printer.connection.internal.StreamChannel;

public class UsbChannel implements StreamChannel {
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public InputStream inputStream;
    public UsbEndpoint inEndpoint;
    public UsbManager manager;
    public OutputStream outputStream;
    public UsbEndpoint outEndpoint;
    public UsbInterface usbInterface;

    public UsbChannel(UsbManager usbManager, UsbDevice usbDevice) {
        this.device = usbDevice;
        this.manager = usbManager;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public void connect() throws IOException {
        // Only interface 0 is used, so the device must expose at least one interface.
        this.usbInterface = this.device.getInterface(0);
        // Picks the bulk endpoints: direction 0 is host to device, 128 is device to host.
        for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == 0 && endpoint.getType() == 2) {
                this.outEndpoint = endpoint;
            } else if (endpoint.getDirection() == 128 && endpoint.getType() == 2) {
                this.inEndpoint = endpoint;
            }
        }
        this.connection = this.manager.openDevice(this.device);
        // Passing true as force disconnects any kernel driver bound to the interface; if claiming
        // still fails, the opened connection is closed before throwing.
        if (this.connection.claimInterface(this.usbInterface, true)) {
            this.outputStream = new UsbOutputStream(this.connection, this.outEndpoint);
            this.inputStream = new UsbInputStream(this.connection, this.inEndpoint);
            return;
        }
        this.connection.close();
        throw new IOException("Failed to claim USB interface");
    }

    @Override
    public void close() {
        this.connection.close();
        this.connection.releaseInterface(this.usbInterface);
    }

    public String readDeviceId() throws ConnectionException {
        byte[] buffer = new byte[256];
        // Reads up to 256 bytes with a 2000 ms timeout; a result of zero or less, including the -1
        // error, raises ConnectionException.
        int receivedBytes = this.connection.controlTransfer(161, 0, 0, 0, buffer, buffer.length, 2000);
        if (receivedBytes > 0) {
            // The first two bytes of the response are skipped.
            return new String(buffer, 2, receivedBytes - 2);
        }
        throw new ConnectionException("Unable to retrieve Device ID");
    }
}
