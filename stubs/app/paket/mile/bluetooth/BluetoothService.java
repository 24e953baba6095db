package app.paket.mile.bluetooth;

/**
 * The print preview compares the state of lib.mobile.common.printer.BluetoothService (the
 * private library's link, not served; stand-in in stubs/) with this name's constant: one service
 * under two names, so this one only hands on the state value.
 */
public final class BluetoothService {
    public static final int stateConnected = lib.mobile.common.printer.BluetoothService.STATE_CONNECTED;

    private BluetoothService() {
    }
}
