/*
 * Stand-in for the Zicox printer SDK's Bluetooth client (the vendor jar is not served): connect
 * opens an SPP socket to the printer, pageSetup starts a CPCL page, the draw calls add CPCL
 * commands to it (text in GB18030) and print writes the page to the socket.
 */
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class zpBluetoothPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset CHARSET = Charset.forName("GB18030");

    private final Context context;
    private BluetoothSocket socket;
    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private int pageHeight;
    private int lastStatus;

    public zpBluetoothPrinter(Context context) {
        this.context = context;
    }

    public boolean connect(String address) {
        disconnect();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return false;
        try {
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            lastStatus = 0;
            return true;
        } catch (IOException | SecurityException e) {
            disconnect();
            return false;
        }
    }

    public void disconnect() {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed either way
        }
        socket = null;
    }

    /** Starts a new page of width x height dots. */
    public void pageSetup(int width, int height) {
        page.reset();
        pageHeight = height;
        line("PAGE-WIDTH " + width);
    }

    /** A line width dots thick; CPCL draws only solid lines, so fullDot changes nothing. */
    public void drawLine(int width, int x0, int y0, int x1, int y1, boolean fullDot) {
        line("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    /**
     * Text in one of the printer's Chinese fonts: size 1 is 16 dots high (font 55), 2 is 24
     * (font 24), larger sizes magnify those two. rotate is 0, 90, 180 or 270 degrees; bold is the
     * bold level; reverse prints it white on black.
     */
    public void drawText(int x, int y, String text, int fontSize, int rotate, int bold, boolean reverse,
                         boolean underline) {
        int size = Math.max(fontSize, 1);
        int font = size % 2 == 1 ? 55 : 24;
        int mag = (size + 1) / 2;
        int height = (font == 55 ? 16 : 24) * mag;
        if (mag > 1)
            line("SETMAG " + mag + " " + mag);
        if (bold > 0)
            line("SETBOLD " + bold);
        if (underline)
            line("UNDERLINE ON");
        String cmd = rotate == 90 ? "TEXT90" : rotate == 180 ? "TEXT180" : rotate == 270 ? "TEXT270" : "TEXT";
        line(cmd + " " + font + " 0 " + x + " " + y + " " + text);
        if (underline)
            line("UNDERLINE OFF");
        if (bold > 0)
            line("SETBOLD 0");
        if (mag > 1)
            line("SETMAG 0 0");
        if (reverse) {
            // double-byte characters are as wide as they are high, single-byte ones half that
            int width = text.getBytes(CHARSET).length * height / 2;
            line("INVERSE-LINE " + x + " " + (y + height / 2) + " " + (x + width) + " " + (y + height / 2) + " " + height);
        }
    }

    /**
     * Writes the page to the printer. A non-zero skip feeds to the next label mark first. The
     * horizontal flag has no CPCL counterpart here and is not used.
     */
    public boolean print(int horizontal, int skip) {
        if (socket == null)
            return false;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("! 0 200 200 " + pageHeight + " 1\r\n").getBytes(CHARSET));
            page.writeTo(out);
            if (skip != 0)
                out.write("FORM\r\n".getBytes(CHARSET));
            out.write("PRINT\r\n".getBytes(CHARSET));
            socket.getOutputStream().write(out.toByteArray());
            socket.getOutputStream().flush();
            page.reset();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The last status byte the printer sent (0 ready), or -1 when not connected.
     */
    public int printerStatus() {
        if (socket == null)
            return -1;
        try {
            InputStream in = socket.getInputStream();
            while (in.available() > 0) {
                int b = in.read();
                if (b < 0)
                    break;
                lastStatus = b;
            }
        } catch (IOException e) {
            return -1;
        }
        return lastStatus;
    }

    private void line(String command) {
        byte[] bytes = (command + "\r\n").getBytes(CHARSET);
        page.write(bytes, 0, bytes.length);
    }
}
