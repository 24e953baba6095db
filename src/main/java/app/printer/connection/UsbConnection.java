/*
 * USB printer connection that, while being constructed, opens the device to gather identity
 * details and settles on a serial number. queryDeviceInfo collects address, product and vendor ids
 * and the parsed device id; loadDeviceInfo stores that map; resolveSerialNumber takes
 * SERIAL_NUMBER from it, then the printer's unique id, then the model. Card printers skip the
 * unique-id query and get a 16384 block size on writes.
 */
package app.printer.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import printer.connection.PrinterInfoParser;
import printer.filetransfer.StringUtils;

public class UsbConnection extends AbstractConnection implements Connection {
    /**
     * Stays null if loading in the constructor failed.
     */
    public Map<String, String> deviceInfo;
    public UsbDevice device = null;
    public String serialNumber = "";

    public UsbConnection(UsbManager manager, UsbDevice device) {
        this(manager, device, 5000, 500);
    }

    public UsbConnection(UsbManager manager, UsbDevice device, int defaultTimeout, int defaultRetryDelay) {
        this.device = device;
        this.factory = new UsbConnectionFactory(manager, device);
        this.timeout = defaultTimeout;
        this.retryDelay = defaultRetryDelay;
        try {
            // Failures are swallowed, so construction always completes; deviceInfo then stays null
            // and serialNumber stays empty.
            loadDeviceInfo();
        } catch (ConnectionException ignored) {
        }
    }

    @Override
    public byte[] readBytes(int count) throws ConnectionException {
        // A count above one fills a new array with one stream read, which may return fewer bytes
        // than asked, leaving the tail zero; smaller counts use the base implementation.
        if (count > 1) {
            byte[] responseBuffer = new byte[count];
            try {
                ((UsbChannel) this.channel).getInputStream().read(responseBuffer);
            } catch (IOException e) {
                throw new ConnectionException(e.getLocalizedMessage(), e);
            }
            return responseBuffer;
        } else {
            return super.readBytes(count);
        }
    }

    public String getDeviceName() {
        return this.device.getDeviceName();
    }

    // Asks the printer for its unique id; card printers are not queried.
    public final String queryUniqueId() {
        String uniqueId = "";
        if (!PrinterInfoParser.isCardPrinter(this.deviceInfo)) {
            try {
                open();
                write("! U1 getvar \"device.unique_id\"\r\n".getBytes());
                // An empty reply leaves the id empty; a ConnectionException is dropped and close
                // still runs.
                String str = new String(readResponse());
                if (!str.isEmpty()) {
                    uniqueId = StringUtils.stripQuotes(str);
                }
            } catch (ConnectionException ignored) {
            } finally {
                close();
            }
        }
        return uniqueId;
    }

    public final Map<String, String> queryDeviceInfo(String deviceAddress) throws ConnectionException {
        Map<String, String> info = new LinkedHashMap<>();
        PrinterInfoParser.putAddressInfo(deviceAddress, info);
        info.put("pid", Integer.toString(this.device.getProductId()));
        info.put("vid", Integer.toString(this.device.getVendorId()));
        try {
            open();
            PrinterInfoParser.parseDeviceInfo(info, ((UsbChannel) channel).readDeviceId());
            if (PrinterInfoParser.isZebraCardPrinter(info)) {
                // For card printers the SERIAL_NUMBER entry is replaced by what decodeModel
                // returns for it.
                info.put("SERIAL_NUMBER", PrinterInfoParser.decodeModel(info.get("SERIAL_NUMBER")));
            }
        } finally {
            // The channel is closed even when reading or parsing throws, and the exception still
            // reaches the caller.
            close();
        }
        return info;
    }

    public final void loadDeviceInfo() throws ConnectionException {
        this.deviceInfo = queryDeviceInfo(getDeviceName());
        resolveSerialNumber();
    }

    // Falls back to the unique id, then to the model, when no serial number is reported.
    public final void resolveSerialNumber() {
        this.serialNumber = this.deviceInfo.get("SERIAL_NUMBER");
        if (this.serialNumber == null || this.serialNumber.isEmpty()) {
            this.serialNumber = queryUniqueId();
            if (this.serialNumber.isEmpty()) {
                this.serialNumber = this.deviceInfo.get("MODEL");
            }
            // The fallback is written back so the map and field agree; it is null if MODEL is
            // absent.
            this.deviceInfo.put("SERIAL_NUMBER", this.serialNumber);
        }
    }

    @Override
    public String toString() {
        return "USB:" + getDeviceName();
    }

    @Override
    public void write(byte[] data, int offset, int length) throws ConnectionException {
        if (PrinterInfoParser.isCardPrinter(this.deviceInfo)) {
            // Set before every write to a card printer; other printers keep the block size the
            // base class holds.
            setBlockSize(16384);
        }
        super.write(data, offset, length);
    }
}
