/*
 * Stand-in for the smoke meter (opacimeter) that the app reaches over TCP/Wi-Fi. It answers the
 * Nanhua T6 framing (2-byte commands: opcode + two's-complement checksum; also ChiDa 5000 and,
 * with its own opcodes, MingQuan 200) and LaoYing 7004's "LY" frames (60-byte replies, checksum =
 * sum of bytes 2..58), including the calibration ratio and the zero run, and the Ringelmann
 * handheld's text commands (APP_START_CORRECT, APP_START_COLLECT, APP_STOP_COLLECT), to which it
 * streams "max@grade@VAL" every 200 ms while collecting. After a clear-max its readings rise
 * during the acceleration to the next peak and fall after it; it keeps the maximum. The app
 * computes every result from these readings. A test can have it lose, garble or split a reply.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

public final class MeterServer implements Closeable {
    /** Answer every command busy (0x15 / "LY 05"). */
    public volatile boolean busy;
    /** State the zero run ends in (once it has given 10 readings): 2 done, 3 done but failed. */
    public volatile int zeroResult = 2;
    /** Length of the read-max reply: 8 (Nanhua T6, MingQuan 200) or 10 (ChiDa 5000). */
    public volatile int maxLength = 8;
    /** Peak absorption k (m-1) of each acceleration, in turn. */
    public volatile float[] peaks = {1.0f, 1.2f, 1.4f};
    /** Opacity (%) the inserted filter gives at ratio 1. */
    public volatile float filter = 40f;
    /** Calibration ratio the meter holds. */
    public volatile float ratio = 1f;
    /** Command (first byte, or LaoYing's code) whose next reply is lost; -1 none. */
    public volatile int mute = -1;
    /** Replies still to be sent with a wrong checksum (last byte). */
    public volatile int garble;
    /** LaoYing readings (0x11) still to go out in two parts, 100 ms apart. */
    public volatile int split;

    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private char mode = 'I'; // I idle, A acceleration, F filter in (calibration), Z zero run
    private int cycle = -1, reads, zeroReads;
    private boolean mingQuan;
    private float max;

    public MeterServer(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread serve = new Thread(() -> serve(client), "stand-in meter");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stand-in meter accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Links the app has opened. */
    public int links() {
        return clients.size();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (!server.isClosed()) {
                int first = in.readUnsignedByte(), command = first, part = 0;
                byte[] reply;
                if (first == 'A') {
                    ringelmann(in, out);
                    continue;
                } else if (first == 'L') {
                    byte[] head = new byte[5];
                    in.readFully(head, 1, 4);
                    byte[] rest = new byte[head[4] - 2];
                    in.readFully(rest);
                    reply = laoYing(command = head[3], rest);
                    if (split > 0 && command == 0x11) {
                        split--;
                        part = 30;
                    }
                } else {
                    in.readUnsignedByte();
                    reply = nanhua(first);
                }
                if (command == mute) {
                    mute = -1;
                    continue;
                }
                if (garble > 0) {
                    garble--;
                    reply[reply.length - 1]++;
                }
                out.write(reply, 0, part);
                if (part > 0) LockSupport.parkNanos(100_000_000);
                out.write(reply, part, reply.length - part);
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /**
     * Reads one Ringelmann text command after its first byte and answers it. Each collection
     * grades the smoke at the next peak and streams it until the stop.
     */
    private void ringelmann(DataInputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder("A");
        while (!command.toString().matches("APP_(START_CORRECT|START_COLLECT|STOP_COLLECT)"))
            command.append((char) in.readUnsignedByte());
        synchronized (this) {
            if (command.toString().equals("APP_START_CORRECT")) {
                out.write("STOP_CORRECT".getBytes());
                return;
            }
            boolean streaming = mode == 'A';
            clear(command.toString().equals("APP_START_COLLECT") ? 'A' : 'I');
            // the stop is answered with the collection's grade
            if (mode == 'I' && streaming) grade(out);
            if (mode == 'I' || streaming) return;
            cycle++;
        }
        Thread stream = new Thread(() -> {
            try {
                while (true) {
                    synchronized (this) {
                        if (mode != 'A' || server.isClosed()) return;
                        grade(out);
                    }
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                // the link closed
            }
        }, "stand-in meter stream");
        stream.setDaemon(true);
        stream.start();
    }

    private void grade(OutputStream out) throws IOException {
        float grade = peaks[cycle % peaks.length];
        out.write(String.format(Locale.ROOT, "%.1f@%.1f@VAL", grade, grade).getBytes());
    }

    /** Next reading k in the current mode: rises for 5 reads after a clear, then falls. */
    private float reading() {
        if (mode != 'A') return mode == 'F' ? k(filter * ratio) : 0f;
        if (reads++ == 0) cycle++;
        float peak = peaks[cycle % peaks.length], k = reads <= 5 ? peak * reads / 5f : peak * Math.max(0.1f, 1f - (reads - 5) * 0.05f);
        max = Math.max(max, k);
        return k;
    }

    private static float k(float opacity) {
        return (float) (-Math.log(1 - opacity / 100) / 0.43);
    }

    private static float opacity(float k) {
        return (float) (100 * (1 - Math.exp(-k * 0.43)));
    }

    private void clear(char newMode) {
        mode = newMode;
        reads = 0;
        max = 0;
    }

    private synchronized byte[] nanhua(int op) {
        if (busy) return new byte[]{0x15, (byte) 0xEB};
        if (op == 0xA2 || op == 0xA8 || op == 0xA9) mingQuan = true;
        else if (op == 0xA4 || op == 0xA5 || op == 0xA7) mingQuan = false;
        if (op == 0xA7 || op == 0xA8) clear('A');
        if (op == 0xA5 || op == 0xA6 && mingQuan) {
            float k = reading();
            return t6(op, 10, k, 800 + (int) (1000 * k));
        }
        if (op == 0xA6 || op == 0xA9) return t6(op, maxLength, max, 2400);
        return new byte[]{(byte) op, (byte) -op};
    }

    /** op ?? ?? AH AL RH RL [?? ??] CS: k in hundredths, sum of all bytes 0. */
    private static byte[] t6(int op, int length, float k, int rpm) {
        int v = Math.round(k * 100);
        byte[] f = new byte[length];
        f[0] = (byte) op;
        f[3] = (byte) (v >> 8);
        f[4] = (byte) v;
        f[5] = (byte) (rpm >> 8);
        f[6] = (byte) rpm;
        int sum = 0;
        for (int i = 0; i < length - 1; i++) sum += f[i];
        f[length - 1] = (byte) -sum;
        return f;
    }

    private synchronized byte[] laoYing(int cmd, byte[] data) {
        if (busy) return new byte[]{0x4C, 0x59, 0x05};
        ByteBuffer f = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        f.put(0, (byte) 0x4C).put(1, (byte) 0x59).put(2, (byte) 0x01).put(3, (byte) cmd).put(4, (byte) 56);
        switch (cmd) {
            case 0x11: // read data
                float k = reading();
                if (mode == 'Z') zeroReads++;
                f.putFloat(9, opacity(k)).putFloat(17, k);
                break;
            case 0x2E: // clear max
                clear('A');
                break;
            case 0x20: // calibrate / start calibration: the filter is in
                clear('F');
                break;
            case 0x22: // start the zero run
                clear('Z');
                zeroReads = 0;
                break;
            case 0x21: // stop
                clear('I');
                break;
            case 0x23: // zero-run state
                f.put(5, (byte) (zeroReads < 10 ? 1 : zeroResult));
                break;
            case 0x13: // ratio (old 7004)
            case 0x15: // ratio
                f.putFloat(cmd == 0x13 ? 17 : 21, ratio);
                break;
            case 0x03: // write ratio
                ratio = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                break;
        }
        byte[] frame = f.array();
        for (int i = 2; i < 59; i++) frame[59] += frame[i];
        return frame;
    }
}
