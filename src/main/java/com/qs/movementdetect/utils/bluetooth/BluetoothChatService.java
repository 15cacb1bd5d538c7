/*
 * Keeps one RFCOMM serial link and reports every event to a Handler. start listens through an
 * AcceptThread and connect dials through a ConnectThread. Whichever succeeds first calls
 * connected, which tears down the other threads and runs a ConnectedThread that reads until its
 * socket fails. The thread fields and mState are guarded by the service's monitor, and each worker
 * checks under that lock that it is still current before acting, so a cancelled thread reports
 * nothing. A failed or lost link sends its message and falls back to listening.
 */
package com.qs.movementdetect.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth SPP link to one device: an accept thread listens for an incoming connection, a
 * connect thread opens an outgoing one, and a connected thread reads and writes. Every change is
 * reported to the handler (state -101 with the state in arg1, read -102, write -103, device name
 * -104, connect failed -106, disconnect -107).
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final String NAME = "BluetoothChatService";
    /**
     * Listening and connecting both use this UUID, so the peer must offer or seek the same service
     * record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final int MESSAGE_STATE_CHANGE = -101;
    private static final int MESSAGE_READ = -102;
    private static final int MESSAGE_WRITE = -103;
    private static final int MESSAGE_DEVICE_NAME = -104;
    private static final int MESSAGE_CONNECT_FAILED = -106;
    private static final int MESSAGE_DISCONNECT = -107;
    private static final String DEVICE_NAME = "device_name";

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Holds one of the STATE_ constants and is read and written only under the service's lock.
     */
    private int mState;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // The state goes in arg1, with arg2 set to -1 and no object.
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection and listens for an incoming one (STATE_LISTEN).
     */
    public synchronized void start() {
        // An existing AcceptThread is kept and goes on listening. A new one is created only when
        // none exists, as after connected or stop has cleared it.
        cancelConnect();
        cancelConnected();
        setState(STATE_LISTEN);
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * Opens a connection to the device (STATE_CONNECTING), dropping any other.
     */
    public synchronized void connect(BluetoothDevice device) {
        // A pending attempt is dropped only while CONNECTING. The accept thread keeps running, so
        // an incoming link can still win the race.
        if (mState == STATE_CONNECTING) cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // The state is posted after the thread starts, but that thread's result blocks wait on
        // this lock. So CONNECTING is always reported before that attempt's failure or success.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Runs while the caller holds the lock. A ConnectThread clears mConnectThread before
        // calling here, so cancelConnect does not close the socket that just connected.
        cancelConnect();
        cancelConnected();
        // Closing the server socket stops any second link from being accepted; the socket already
        // accepted stays open.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // The device name is sent before STATE_CONNECTED, so a handler sees the name first.
        setState(STATE_CONNECTED);
    }

    /**
     * Stops all threads (STATE_NONE).
     */
    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Writes to the connected device; nothing is sent unless connected.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // The thread is taken under the lock but written to outside it, so a slow write does
            // not block state changes.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * The failed thread calls this without the lock, after clearing its own field; start then goes
     * back to listening.
     */
    private void connectionFailed() {
        mHandler.obtainMessage(MESSAGE_CONNECT_FAILED).sendToTarget();
        start();
    }

    /**
     * Same order as connectionFailed: report the event first, then listen again.
     */
    private void connectionLost() {
        mHandler.obtainMessage(MESSAGE_DISCONNECT).sendToTarget();
        start();
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            // When listen failed and left no server socket, the thread ends without listening.
            if (mmServerSocket == null) return;
            while (true) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects, or until cancel closes the server socket,
                    // which throws and ends the loop.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                synchronized (BluetoothChatService.this) {
                    // A link is taken only while listening or dialling. In any other state the
                    // incoming socket is closed and listening goes on.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        connected(socket, socket.getRemoteDevice());
                        // connected has already closed this thread's server socket and cleared
                        // mAcceptThread, so the thread just ends.
                        return;
                    }
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close() of unwanted socket failed", e);
                    }
                }
            }
        }

        void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {
            // Discovery is stopped first because an ongoing scan slows the connect.
            mAdapter.cancelDiscovery();
            try {
                // Blocks until the link is made or fails. A null socket from a failed create also
                // throws here and takes the failure path, since the catch takes any Exception.
                mmSocket.connect();
            } catch (Exception e) {
                cancel();
                synchronized (BluetoothChatService.this) {
                    // A cancelled attempt was replaced or stopped and reports nothing.
                    if (mConnectThread != this) return;
                    mConnectThread = null;
                }
                connectionFailed();
                return;
            }
            synchronized (BluetoothChatService.this) {
                // connect or stop may have replaced this attempt while it was connecting; if so
                // its socket is closed and nothing is reported.
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                int bytes;
                try {
                    bytes = mmInStream.read(buffer);
                    // A return of -1 means the stream ended, and it is handled like a lost link.
                    if (bytes < 0) throw new IOException("end of stream");
                } catch (IOException e) {
                    synchronized (BluetoothChatService.this) {
                        // A thread that was cancelled on purpose reports no disconnect.
                        if (mConnectedThread != this) return;
                        mConnectedThread = null;
                    }
                    connectionLost();
                    return;
                }
                // The buffer is reused for every read, so each message carries its own copy of
                // just the bytes read. For example, a 10-byte read gives arg1 10 and a 10-byte
                // array.
                mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mmOutStream.flush();
                // arg1 is -1 after a successful write and 0 after a failed one; in both cases the
                // object is the caller's array.
                mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
                mHandler.obtainMessage(MESSAGE_WRITE, 0, -1, buffer).sendToTarget();
            }
        }

        void cancel() {
            try {
                // Closing the socket makes a blocked read throw. The read loop then finds it is no
                // longer current and reports no disconnect.
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connected socket failed", e);
            }
        }
    }
}
