/*
 * Builds a fresh UsbChannel for the stored manager and device on each openConnection call and
 * connects it, reporting any IOException, such as a failed interface claim, as a
 * ConnectionException with a fixed message that drops the original text.
 */
package app.printer.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;

import printer.connection.ConnectionFactory;
import app.printer.connection.internal.StreamChannel;

public class UsbConnectionFactory implements ConnectionFactory {
    public UsbDevice device;
    public UsbManager manager;

    public UsbConnectionFactory(UsbManager usbManager, UsbDevice usbDevice) {
        this.manager = usbManager;
        this.device = usbDevice;
    }

    @Override
    public StreamChannel openConnection() throws ConnectionException {
        UsbChannel usbChannel = new UsbChannel(this.manager, this.device);
        try {
            usbChannel.connect();
            return usbChannel;
        } catch (IOException e) {
            throw new ConnectionException("Cannot open USB Connection");
        }
    }
}
