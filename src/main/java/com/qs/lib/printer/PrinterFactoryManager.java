/*
 * Keeps up to four printer connections in a static array indexed by id. A Build collects the id,
 * MAC address and command mode, and registers the new manager in its slot. openPort connects a
 * Bluetooth RFCOMM socket; sendDataImmediately then writes raw command bytes, and closePort
 * releases the socket. The current mode is non-null only between a successful openPort and the
 * next close, and a main-thread toast reports the connection.
 */
package com.qs.lib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * One printer connection per id: Build makes it and puts it at printerFactoryManagers()[id].
 * openPort opens the Bluetooth SPP port to the printer's MAC address, after which the printer
 * takes commands in the mode it was built with.
 */
public class PrinterFactoryManager {
    private static final String TAG = "PrinterFactoryManager";
    /**
     * The Serial Port Profile UUID, which selects the printer's serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Four slots, so build() with an id outside 0–3 throws ArrayIndexOutOfBoundsException.
     */
    private static final PrinterFactoryManager[] managers = new PrinterFactoryManager[4];

    public enum CONN_METHOD {
        BLUETOOTH
    }

    private final int id;
    private final String macAddress;
    private final PrinterCommand mode;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private PrinterCommand currentPrinterCommand;

    private PrinterFactoryManager(Build build) {
        this.id = build.id;
        this.macAddress = build.macAddress;
        this.mode = build.mode;
    }

    public static PrinterFactoryManager[] printerFactoryManagers() {
        return managers;
    }

    /**
     * Connects to the printer; on success the printer's mode becomes current and is shown.
     */
    public boolean openPort() {
        // Drops any earlier socket first, so calling openPort again does not leave the old one
        // open.
        closePort(id);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        try {
            // Discovery slows an RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();
            // A malformed address throws IllegalArgumentException, which the catch below handles
            // like a failed connect.
            mSocket = adapter.getRemoteDevice(macAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until it succeeds or throws, holding the calling thread for that
            // time.
            mSocket.connect();
            mOutputStream = mSocket.getOutputStream();
        } catch (Exception e) {
            Log.e(TAG, "openPort " + macAddress + " failed", e);
            // Releases the half-made socket, so a failed open leaves the manager closed with a
            // null mode.
            closePort(id);
            return false;
        }
        currentPrinterCommand = mode;
        // Any mode other than ESC or TSC, null included, is shown as CPCL.
        showState(mode == PrinterCommand.ESC ? R.string.str_printer_printmode_esc
                : mode == PrinterCommand.TSC ? R.string.str_printer_printmode_tsc : R.string.str_printer_printmode_cpcl);
        return true;
    }

    /**
     * The command mode of the open port; null while it is closed.
     */
    public PrinterCommand getCurrentPrinterCommand() {
        return currentPrinterCommand;
    }

    public void sendDataImmediately(Vector<Byte> data) throws IOException {
        // Unboxes into a plain array so the whole job goes out in one write. Before openPort or
        // after closePort, mOutputStream is null and the write throws NullPointerException.
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        mOutputStream.write(bytes);
        mOutputStream.flush();
    }

    /**
     * Closes the port of this manager (the one built with that id); closing a closed port does
     * nothing.
     */
    public void closePort(int id) {
        // Clears the mode and stream before closing, so they read as closed even if close throws.
        // The id argument only labels the log line.
        currentPrinterCommand = null;
        mOutputStream = null;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "closePort " + id + " failed", e);
            }
            mSocket = null;
        }
    }

    private void showState(final int modeText) {
        final Context context = Utils.getContext();
        // Without a context there is no toast, but the open still succeeds.
        if (context == null) return;
        // Posted to the main looper because openPort may run on a worker thread, and a toast needs
        // a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Utils.toast(context, context.getString(R.string.str_printer_state) + ": "
                        + context.getString(R.string.str_printer_conn_normal) + "\n" + context.getString(modeText));
            }
        });
    }

    public static final class Build {
        private int id;
        private CONN_METHOD connMethod;
        private String macAddress;
        private PrinterCommand mode;

        public Build setId(int id) {
            this.id = id;
            return this;
        }

        public Build setConnMethod(CONN_METHOD connMethod) {
            this.connMethod = connMethod;
            return this;
        }

        public Build setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Build setMode(PrinterCommand mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Makes the manager and puts it at printerFactoryManagers()[id].
         */
        public PrinterFactoryManager build() {
            PrinterFactoryManager manager = new PrinterFactoryManager(this);
            // Replaces whatever manager held that slot without closing its port.
            managers[id] = manager;
            return manager;
        }
    }
}
