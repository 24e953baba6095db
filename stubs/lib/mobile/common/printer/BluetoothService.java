/*
 * Keeps one RFCOMM socket: connect closes any old link and starts a worker thread that opens the
 * socket, posts the device name and STATE_CONNECTED, then reads until the stream ends. write and
 * close share the socket under the object's lock. The end of the input stream or an I/O failure
 * while connecting, reading or writing closes the socket and posts STATE_NONE; a failed connect
 * also posts MESSAGE_CONNECTION_FAILED first.
 */
package lib.mobile.common.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the private printing library's Bluetooth link (not served): one RFCOMM (serial
 * port profile) socket to an ESC/POS printer. connect runs on its own thread and reports through
 * the handler: MESSAGE_STATE_CHANGE (arg1 = the new state), MESSAGE_DEVICE_NAME (data keys
 * BLUETOOTH_DEVICE_NAME, BLUETOOTH_DEVICE_MAC_ADDRESS), MESSAGE_READ (obj = bytes, arg1 = count)
 * and MESSAGE_CONNECTION_FAILED.
 */
public class BluetoothService {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_CONNECTION_FAILED = 5;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private volatile int state = STATE_NONE;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    @SuppressLint("MissingPermission")
    public synchronized void connect(BluetoothDevice device) {
        close();
        setState(STATE_CONNECTING);
        new Thread(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) adapter.cancelDiscovery();
            try {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                synchronized (this) {
                    socket = s;
                    out = s.getOutputStream();
                }
                Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
                Bundle data = new Bundle();
                data.putString("BLUETOOTH_DEVICE_NAME", device.getName());
                data.putString("BLUETOOTH_DEVICE_MAC_ADDRESS", device.getAddress());
                msg.setData(data);
                handler.sendMessage(msg);
                setState(STATE_CONNECTED);
                read(s.getInputStream());
            } catch (IOException e) {
                close();
                handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
                setState(STATE_NONE);
            }
        }, "BluetoothService").start();
    }

    private void read(InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                handler.obtainMessage(MESSAGE_READ, n, -1, java.util.Arrays.copyOf(buffer, n)).sendToTarget();
            }
        } catch (IOException ignored) {
        }
        close();
        setState(STATE_NONE);
    }

    /** Sends the bytes over the open link; without one they are dropped. */
    public synchronized void write(byte[] bytes) {
        if (out == null) return;
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            close();
            setState(STATE_NONE);
        }
    }

    private synchronized void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
