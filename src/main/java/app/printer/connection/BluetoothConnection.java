/*
 * Wraps a Bluetooth printer link addressed by MAC, on the shared connection base, with a factory
 * that opens the printing channel. Opening stops adapter discovery, opens through the base class,
 * then caches the remote device's name. Closing waits five seconds if the link was open and clears
 * that name before the base close runs.
 */
package app.printer.connection;

import android.bluetooth.BluetoothAdapter;

import com.zebra.sdk.comm.ConnectionChannel;
import com.zebra.sdk.comm.ConnectionException;

import printer.connection.AddressFormatter;
import printer.connection.BluetoothConnectionFactory;
import printer.connection.ConnectionFactory;
import printer.filetransfer.Delay;

public class BluetoothConnection extends AbstractConnection {
    /**
     * Empty until open succeeds and reset to empty on close, so toString shows a blank name while
     * closed.
     */
    public String friendlyName = "";
    public String macAddress;

    public BluetoothConnection(String macAddress) {
        // Defaults to a timeout of 5000 and a retry delay of 500.
        this(macAddress, 5000, 500);
    }

    public BluetoothConnection(ConnectionFactory factory, String macAddress, int defaultTimeout, int defaultRetryDelay) {
        this.factory = factory;
        this.macAddress = macAddress;
        this.timeout = defaultTimeout;
        this.retryDelay = defaultRetryDelay;
    }

    public BluetoothConnection(String macAddress, int defaultTimeout, int defaultRetryDelay) {
        // The address is formatted separately for the factory and for the stored field, so both
        // hold the same formatted form.
        this(
            new BluetoothConnectionFactory(
                AddressFormatter.formatMacAddress(macAddress),
                ConnectionChannel.PRINTING_CHANNEL
            ),
            AddressFormatter.formatMacAddress(macAddress),
                defaultTimeout,
                defaultRetryDelay
        );
    }

    @Override
    public void open() throws ConnectionException {
        cancelDiscovery();
        super.open();
        // Runs only after super.open() returns; if the lookup throws, open fails even though the
        // base open completed.
        friendlyName = readFriendlyName();
    }

    @Override
    public void close() {
        if (opened) {
            // The pause comes before the base close, and only when the link is marked open.
            Delay.pause(5000L);
        }
        friendlyName = "";
        super.close();
    }

    // An ongoing discovery slows down the connection, so it is stopped first.
    public final void cancelDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public final String readFriendlyName() throws ConnectionException {
        String name;
        try {
            BluetoothAdapter blueToothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which is
            // rewrapped as ConnectionException; a null name from getName is returned as is.
            name = blueToothAdapter.getRemoteDevice(macAddress).getName();
        } catch (IllegalArgumentException e) {
            throw new ConnectionException("Error reading from connection: " + e.getMessage());
        }

        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String toString() {
        return "Bluetooth:" + getMacAddress() + ":" + getFriendlyName();
    }
}
