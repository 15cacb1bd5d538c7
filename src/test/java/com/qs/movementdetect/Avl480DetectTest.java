/*
 * Runs the opacity smoke test screen against a Meter thread that answers at the far end of a
 * Robolectric Bluetooth socket. It also checks Bt480Bluetooth's reconnect and polling directly,
 * and the order in which AvlFileUtils sorts files. setUp clears the driver's static state, starts
 * the server, signs in and calls open(). open() selects the AVL 480 in settings, gets a location
 * fix and opens the screen on a freshly created record. Meter reads each command frame the app
 * writes, records its hex and queues a reply. Its writer thread sends queued replies, or readings
 * while streaming, on 100 ms polls. runClock moves the test clock until a screen condition holds.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.login;
import static com.qs.movementdetect.TestSupport.server;
import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorlanor.avl480btlibrary.AvlFileUtils;
import com.lorlanor.avl480btlibrary.Bluetooth;
import com.lorlanor.avl480btlibrary.Bt480Bluetooth;
import com.lorlanor.avl480btlibrary.Bt480Imp;
import com.lorlanor.avl480btlibrary.Util;
import com.lorlanor.avl480btlibrary._Return;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.model.UserInitInfo;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;
import com.qs.movementdetect.ui.ActivityExhaustOpaqueDetect;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The smoke test on the AVL DiSmoke 480 over its own Bluetooth socket. The driver times
 * its phases with System.currentTimeMillis(), so its package runs on the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qs.movementdetect.exhdetect")
public class Avl480DetectTest {
    /**
     * open() saves this address as the paired opacity device, and ConnectBT is given the same
     * address.
     */
    private static final String MAC = "00:11:22:33:44:80";
    private ServiceController<AppService> service;
    private ActivityExhaustOpaqueDetect activity;
    private Meter meter;
    private int did;

    @Before
    public void setUp() throws Exception {
        // Each connector's event loop holds a computation thread while it lives; the screens of the tests before would starve the small pool.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.newThread());
        ShadowChoreographer.setPaused(true);
        // The driver keeps its socket, client and flags in static fields. Left over from an
        // earlier test, they would look connected or mid-transfer.
        Bluetooth.isSmokeConnect = false;
        Bluetooth.socketSmoke = null;
        Bt480Bluetooth.Client = null;
        Bt480Bluetooth.returnStatus = _Return.enumfirst;
        Util.clear();
        server();
        login();
        open();
    }

    @After
    public void tearDown() {
        // Interrupting the Meter ends its read loop, which in turn interrupts its writer.
        if (meter != null) meter.interrupt();
        service.destroy();
        AppService.sLocation = null;
        // Restores the normal computation pool for the test classes that follow.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    @Test
    public void fullTestGivesTheReadingsSent() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The Meter is started before Start is tapped, so it is already waiting for the socket to
        // connect.
        meter = new Meter();
        meter.start();
        click(R.id.btn_start);
        // Warm-up runs on the moved clock until the tips show the prompt checked here; Next then
        // starts the measurement.
        runClock(() -> text(R.id.tv_operate_tips).startsWith("请插入探头"));
        click(R.id.btn_next);
        // The screen finishes with RESULT_OK once the readings are taken and saved.
        runClock(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        // commands() folds repeats that come one after another, so the repeated temperature
        // queries count once in this list.
        assertEquals(Arrays.asList("86000086", "87000087", "8886017E71", "A41003012E0E96", "A20400A6", "A58E002B",
                "86000086", "8886017679", "88050134B8"), meter.commands());
        // warm-up asks until the chamber is above 70 °C (60, 65, 70, 75), then the white check once
        assertEquals(5, Collections.frequency(meter.commands, "87000087"));
        // The highest streamed K is 123, shown as 1.23.
        assertEquals("1.23", text(R.id.tv_absorption_1));
        assertEquals("1.23", text(R.id.tv_absorption_avg));
        // 1.23 is above the 1.20 limit that open() waited for, and the screen reports the vehicle
        // as failing; the stored con is 2.
        assertEquals("不合格", text(R.id.tv_con));
        DetectResultFaopasmoke result = AppApplication.instance().apiDetect().readBasic(did).blockingFirst().result_faopasmoke;
        assertEquals(1.23f, result.vopa1, 0.001f);
        assertEquals(1.23f, result.vopa2, 0.001f);
        assertEquals(1.23f, result.vopa3, 0.001f);
        assertEquals(2, result.con);
        assertTrue(result.detect_device.endsWith("-480A"));
    }

    @Test
    public void deviceThatDoesNotAnswerEndsTheTestWithItsMessage() {
        // Bluetooth off: the socket to the meter never opens
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_operate_tips).equals("正在连接设备..."));
        // after 10 s without a connection the test stops and the link is reported down
        runClock(() -> text(R.id.tv_operate_tips).equals("连接已断开"));
        // The Start button shows its idle label again.
        assertEquals("开始检测", text(R.id.btn_start));
        assertEquals("", text(R.id.tv_absorption_1));
    }

    @Test
    public void reconnectClosesTheSocketBeforeAndKeepsOneWatchdog() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        meter = new Meter();
        meter.start();
        // Driven without the screen, so the reconnect path is checked on its own.
        Bt480Bluetooth bt = new Bt480Bluetooth(RuntimeEnvironment.getApplication());
        // ConnectBT returns 0 when the socket to the Meter opens.
        assertEquals(0, bt.ConnectBT(MAC));
        BluetoothSocket first = Bt480Bluetooth.Client;
        // warm-up still asks for the chamber temperature (60, 65 °C) after transmission has started
        Util.start_trans = true;
        Util.start_trans_final = true;
        bt.TimedEvent();
        // The watchdog timer the first TimedEvent created.
        Timer watchdog = bt.judgeTimer;
        // The second TimedEvent must cancel the first watchdog before making its own; a cancelled
        // java.util.Timer throws IllegalStateException on schedule.
        bt.TimedEvent();
        Util.start_trans = false;
        try {
            watchdog.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the watchdog before still runs");
        } catch (IllegalStateException cancelled) {
            // cancelled
        }
        // stopTrans before the second connect, which must close the first socket.
        bt.stopTrans();
        assertEquals(0, bt.ConnectBT(MAC));
        assertFalse(first.isConnected());
        bt.exit();
    }

    @Test
    public void pollStoresFiveSamplesAndRestartsItsCount() throws Exception {
        Bt480Bluetooth bt = new Bt480Bluetooth(RuntimeEnvironment.getApplication());
        // A bare Bt480Imp with a 10-byte receive buffer and its own timer, so TimedEvent's polling
        // can run without a connection.
        bt.bt480Imp = new Bt480Imp();
        bt.bt480Imp.mReceData = new byte[10];
        bt.bTimer = new Timer();
        // start_trans_once is set only for the one TimedEvent call that starts polling.
        Util.start_trans_once = true;
        bt.TimedEvent();
        Util.start_trans_once = false;
        // from 10 s on a sample each 100 ms tick; the fifth lets the check run and count again
        long end = System.currentTimeMillis() + 15000;
        // Waits until five samples are stored and num has dropped below 100 again, giving up after
        // 15 s.
        while (bt.bt480Imp.maopao.size() < 5 || bt.num >= 100) {
            assertTrue("samples: " + bt.bt480Imp.maopao.size(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Stops the sampling timer so it does not keep ticking into later tests.
        bt.getDataTime.cancel();
    }

    @Test
    public void filesWithTheSameTimeSortOldestFirst() {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Even indices get time 0 and odd ones 1000, sixteen of each.
            long time = i % 2 * 1000L;
            // Overriding lastModified means no file has to exist on disk.
            files.add(new File("log" + i) {
                @Override
                public long lastModified() {
                    return time;
                }
            });
        }
        AvlFileUtils.fileSortByTime(files);
        // Positions 0 to 15 holding time 0 and 16 onward holding 1000 show an ascending sort.
        assertEquals(0, files.get(15).lastModified());
        assertEquals(1000, files.get(16).lastModified());
    }

    /** Chooses the AVL 480 in settings, takes a fix at the user's site and opens the screen on a new record. */
    private void open() {
        Context app = RuntimeEnvironment.getApplication();
        // Device 0 with comm mode 0 over Bluetooth selects the AVL 480 at MAC. saveConfig returns
        // the application, so the calls chain.
        AppApplication.instance().saveConfig("PREF_EXH_OPAQUE_DEVICE", 0).saveConfig("PREF_EXH_COMM_MODE", 0)
                .saveConfig("PREF_BLUETOOTH_DEVICE_EXH_OPAQUE", new SavedBluetoothDevice("SMC480A", MAC));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled for the shadow LocationManager to deliver the simulated fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only created, not started: creating it is what makes the service listen for locations
        // here.
        service = Robolectric.buildService(AppService.class).create();
        UserInitInfo user = AppApplication.instance().userInitInfo();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // gpsx goes to latitude and gpsy to longitude, so the fix lands at the user's site.
        fix.setLatitude(user.gpsx);
        fix.setLongitude(user.gpsy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor(() -> AppService.sLocation != null);

        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A48000", 2, 2, ""));
        basic.getVeh().platecolor = 1;
        basic.simple_detecttype = 1;
        // The record is created on the server, then read back, so the screen gets the record in
        // its stored form with its id.
        did = AppApplication.instance().apiDetect().createBasic(basic).blockingFirst().id;
        basic = AppApplication.instance().apiDetect().readBasic(did).blockingFirst();
        Intent intent = new Intent(app, ActivityExhaustOpaqueDetect.class).putExtra("detectBasic", basic);
        activity = Robolectric.buildActivity(ActivityExhaustOpaqueDetect.class, intent).setup().get();
        // The limit text appears once the screen has loaded its standard for the record; Start is
        // usable after that.
        runClock(() -> text(R.id.tv_absorption_limit).equals("1.20"));
    }

    private void runClock(BooleanSupplier condition) {
        // TestSupport also receives a supplier of the current tips text.
        TestSupport.runClock(condition, () -> text(R.id.tv_operate_tips));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs what the click posted before the next step reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stand-in for the AVL DiSmoke 480 at the far end of the app's Bluetooth socket: answers each
     * command frame (header, byte, length, payload, XOR), warms its chamber by 5 °C a query from
     * 60 °C, and after A58E002B streams readings every 100 ms, of which the highest K is 1.23.
     */
    private static class Meter extends Thread {
        /**
         * K readings times 100, taken in turn by the writer's poll counter, so 123 comes every
         * third poll.
         */
        private static final int[] K = {85, 123, 40};
        /**
         * Synchronized because the reader thread appends while the test thread copies.
         */
        private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
        private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        /**
         * Volatile because it is set by the reading thread and read by the writer thread.
         */
        private volatile boolean streaming;
        /**
         * Starts at 55 so that the first temperature reply is 60.
         */
        private volatile int temperature = 55;

        Meter() {
            // As a daemon thread it cannot keep the JVM alive if a test ends without interrupting
            // it.
            setDaemon(true);
        }

        /** The commands received, repeats of one command in a row counted once. */
        List<String> commands() {
            List<String> distinct = new ArrayList<>();
            // The list is copied first so the reader thread can keep appending while it is walked.
            // For example A, A, B, A gives A, B, A.
            for (String command : new ArrayList<>(commands))
                if (distinct.isEmpty() || !distinct.get(distinct.size() - 1).equals(command)) distinct.add(command);
            return distinct;
        }

        @Override
        public void run() {
            try {
                while (Bluetooth.socketSmoke == null || !Bluetooth.socketSmoke.isConnected()) Thread.sleep(10);
                BluetoothSocket socket = Bluetooth.socketSmoke;
                Thread writer = new Thread(() -> write(socket));
                writer.setDaemon(true);
                writer.start();
                // The sink holds the bytes the app wrote to the socket.
                DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
                while (!isInterrupted()) {
                    byte[] c = new byte[260];
                    try {
                        c[0] = in.readByte();
                        in.readFully(c, 1, 2);
                        // After the header and two bytes, byte 2 is the payload length. The
                        // payload and one checksum byte follow, so 86 00 00 86 reads four bytes in
                        // all.
                        in.readFully(c, 3, (c[2] & 0xFF) + 1);
                    } catch (InterruptedIOException e) {
                        break;
                    } catch (IOException e) {
                        // the app thread that wrote last has ended; the next write comes from another
                        Thread.sleep(10);
                        continue;
                    }
                    StringBuilder hex = new StringBuilder();
                    // The hex covers header, second byte, length byte, payload and checksum:
                    // length + 4 bytes.
                    for (int i = 0; i < (c[2] & 0xFF) + 4; i++) hex.append(String.format("%02X", c[i]));
                    commands.add(hex.toString());
                    // Headers not listed here are recorded but get no reply.
                    switch (c[0] & 0xFF) {
                        case 0x86:
                            streaming = false;
                            // Stopping resets streaming, so no readings follow until the next A5.
                            replies.add(frame(0x06, 0, 0));
                            break;
                        case 0x87:
                            temperature += 5;
                            replies.add(frame(0x07, 0, temperature, 0));
                            break;
                        case 0x88:
                            replies.add(frame(0x08, c[1], 0, 0, 0));
                            break;
                        case 0xA4:
                            replies.add(frame(0x24, 0, 0, 0, 0));
                            break;
                        case 0xA2:
                            replies.add(frame(0x22, 0, 0, 0, 0, 0, 0, 0));
                            break;
                        // Streaming starts with no reply of its own; the writer then sends
                        // readings.
                        case 0xA5:
                            streaming = true;
                            break;
                    }
                }
                // Reached only when the loop is left through interruption, so the writer stops as
                // well.
                writer.interrupt();
            } catch (InterruptedException e) {
                // test over
            }
        }

        /** One long-lived writer, so the app's reads never see the writing side gone. */
        private void write(BluetoothSocket socket) {
            try {
                // The feeder is what the app reads from the socket's input stream; appIn is that
                // input stream's reading end.
                PipedOutputStream toApp = shadowOf(socket).getInputStreamFeeder();
                PipedInputStream appIn = (PipedInputStream) socket.getInputStream();
                Field readSide = PipedInputStream.class.getDeclaredField("readSide");
                readSide.setAccessible(true);
                for (int n = 0; ; n++) {
                    // Waiting up to 100 ms for a queued reply sets the reading rate. A queued
                    // reply always goes before a reading.
                    byte[] f = replies.poll(100, TimeUnit.MILLISECONDS);
                    // N x100, K x100, ambient 21 °C and chamber temperature, little-endian
                    int k = K[n % K.length];
                    // For k = 123 the two bytes before it are 1230 % 256 = 206 and 1230 / 256 = 4,
                    // since 206 + 4·256 = 1230.
                    if (f == null && streaming) f = frame(0x67, 0, 0, 0, k * 10 % 256, k * 10 / 256, k, 0, 21, 0, temperature, 0, 0, 0, 0);
                    // The counter still advances on an idle poll, so the next K is the next one in
                    // turn.
                    if (f == null) continue;
                    // the pipe refuses a write once the app thread that read last has ended
                    readSide.set(appIn, Thread.currentThread());
                    toApp.write(f);
                    toApp.flush();
                }
            } catch (InterruptedException | IOException | ReflectiveOperationException e) {
                // test over
            }
        }

        private static byte[] frame(int header, int b1, int... payload) {
            // Four bytes besides the payload: header, second byte, length and checksum.
            byte[] f = new byte[payload.length + 4];
            f[0] = (byte) header;
            f[1] = (byte) b1;
            f[2] = (byte) payload.length;
            for (int i = 0; i < payload.length; i++) f[3 + i] = (byte) payload[i];
            // The last byte starts at 0 and becomes the XOR of all bytes before it. For
            // frame(0x06, 0, 0) that is 06 ^ 00 ^ 01 ^ 00 = 07.
            for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
            return f;
        }
    }
}
