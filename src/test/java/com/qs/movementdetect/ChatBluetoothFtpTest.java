/*
 * Exercises three separate parts of the app under Robolectric: chat messages received by
 * AppService and kept through the chat content provider, the Bluetooth chat link driven from a
 * BaseBluetoothActivity subclass, and FtpUpload against an in-process Apache FtpServer. The chat
 * tests share only the static BaseService.username, which is set before each receive so that later
 * lookups are made under that user. The Bluetooth test plays the meter's side of a shadow RFCOMM
 * socket. It reads what the app writes from the socket's output sink and feeds replies into its
 * input. The FTP test starts a real server on a loopback port the system picks, and stops it in a
 * finally block.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.grantPermissions;
import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.qs.baseframe.BaseService;
import com.qs.baseframe.database.AppDatabase;
import com.qs.baseframe.model.ChatMessageLocal;
import com.qs.baseframe.model.ChatRoom;
import com.qs.baseframe.utils.FtpUpload;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.ui.BaseBluetoothActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Issue 19: the chat database provider, the Bluetooth chat service and the FTP upload. */
@RunWith(RobolectricTestRunner.class)
public class ChatBluetoothFtpTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards; the FTP test uses it for the
     * server's home and for the file it uploads.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the XML that receiveChatMessage parses; only serialid and retry_count vary, so two
     * calls with one serialid describe the same message at a later retry.
     */
    private static String message(String serialid, int retries) {
        return "<ChatMessageLocal><fromUser>lisi</fromUser><toUser>room1</toUser><isGroup>1</isGroup>"
                + "<type>0</type><serialid>" + serialid + "</serialid><content>到达检测点</content>"
                + "<timeSend>2024-05-01 10:00:00</timeSend><retry_count>" + retries + "</retry_count></ChatMessageLocal>";
    }

    @Test
    public void chatXmlIsStoredUpdatedAndDeletedThroughTheProvider() {
        // setupService runs the service's create and start, so it can receive and store messages
        // before the first call.
        BaseService service = Robolectric.setupService(AppService.class);
        // The stored row is looked up under this user name, so it must be set before the message
        // arrives.
        BaseService.username = "zhangsan";
        assertTrue(service.receiveChatMessage("room1", message("s1", 0), "李四"));
        // fromLocalDB finds the row by user, room and serialid; the third argument given to
        // receiveChatMessage ends up in sendername.
        ChatMessageLocal stored = ChatMessageLocal.fromLocalDB(service, "zhangsan", "room1", "s1");
        assertEquals("到达检测点", stored.getContent());
        assertEquals(210, stored.status);
        assertEquals("李四", stored.sendername);

        // the same message again updates the stored row instead of adding one
        assertTrue(service.receiveChatMessage("room1", message("s1", 2), "李四"));
        ChatMessageLocal again = ChatMessageLocal.fromLocalDB(service, "zhangsan", "room1", "s1");
        // An unchanged id proves the second receipt updated the row in place: status moves from
        // 210 to 120, and retry_count takes the 2 from the new XML.
        assertEquals(stored.id, again.id);
        assertEquals(120, again.status);
        assertEquals(2, again.retry_count);

        // The delete goes through the content resolver with a serialid selection and must report
        // exactly one row, so the update above added no duplicate.
        assertEquals(1, service.getContentResolver().delete(AppDatabase.TABLE_CHAT_MESSAGE.base.URI, "serialid=?", new String[]{"s1"}));
        assertNull(ChatMessageLocal.fromLocalDB(service, "zhangsan", "room1", "s1"));
        // a message arriving already delivered (120) is neither stored nor refused
        assertTrue(service.receiveChatMessage("room1", message("s2", 0).replace("<type>", "<status>120</status><type>"), "李四"));
        // The null lookup confirms the status-120 message left no row, even though
        // receiveChatMessage still returned true.
        assertNull(ChatMessageLocal.fromLocalDB(service, "zhangsan", "room1", "s2"));
    }

    @Test
    public void chatMessageIsNotifiedOnTheChannelAndItsRoomIsStoredAsGiven() throws Exception {
        BaseService service = Robolectric.setupService(AppService.class);
        BaseService.username = "zhangsan";
        assertTrue(service.receiveChatMessage("room1", message("s1", 0), "李四"));
        Notification shown = shadowOf(service.getNotificationManager()).getAllNotifications().get(0);
        assertEquals(service.CHANNEL_ID, shown.getChannelId());
        // The PendingIntent behind the notification must be immutable.
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // The icon is compared with the id that Utils.getMipmapId resolves from the launcher
        // icon's name, so the icon is looked up by name and not by a fixed resource.
        assertEquals(Utils.getMipmapId("ic_launcher", 0), shown.getSmallIcon().getResId());

        // the room as loaded with its members: no name stays null, and the whole room serializes
        ChatRoom room = ChatRoom.fromLocalDB(service, "zhangsan", "room1");
        assertNull(room.roomname);
        // The roster member's nickname comes from the sender name passed with the message, while
        // the room itself gets no name.
        assertEquals("李四", room.roomRosters.get(0).nickname);
        // writeObject throws NotSerializableException if anything reachable from the room is not
        // Serializable, so this line fails the test on such a field.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(room);
    }

    /** The one screen that uses the chat service, as a meter screen would extend it. */
    public static class MeterScreen extends BaseBluetoothActivity {
        /**
         * Every payload handed to didReceiveDataFromBluetooth, kept in arrival order; the test
         * polls it from its own thread.
         */
        final List<byte[]> received = new ArrayList<>();
        /**
         * Set only by the connect callback, which the test shows fires after the meter answers the
         * opening request, not when the socket comes up.
         */
        boolean connected;

        @Override
        protected void bluetoothDidConnected() {
            connected = true;
        }

        @Override
        protected void bluetoothDidDisconnected() {
            super.bluetoothDidDisconnected();
            connected = false;
        }

        @Override
        protected void didReceiveDataFromBluetooth(byte[] receiveData) {
            received.add(receiveData);
        }

        /**
         * Send results go unchecked; the test reads the written bytes from the socket's sink
         * instead.
         */
        @Override
        protected void didSendDataToBluetooth(boolean isSuccess, byte[] writeBuf) {
        }

        /**
         * Exposes the protected startConnectToBluetooth; the name must match the name of a bonded
         * device.
         */
        void connect(String name) {
            startConnectToBluetooth(name);
        }
    }

    /**
     * Waits until at least n bytes are buffered, so that a single read returns them all; the
     * assert catches a short read.
     */
    private static byte[] read(InputStream in, int n) throws Exception {
        waitFor(() -> available(in) >= n);
        byte[] bytes = new byte[n];
        assertEquals(n, in.read(bytes));
        return bytes;
    }

    /**
     * Wraps the IOException that available() can throw, so the call fits inside a BooleanSupplier
     * lambda.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void bluetoothChatServiceConnectsToThePairedMeterAndPassesBytesBothWays() throws Exception {
        grantPermissions();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled, the device is named and made the only bonded device, so a
        // connect by name can find it.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName("AVL480BT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        // the meter's end of the RFCOMM link that the service opens
        BluetoothSocket far = meter.createRfcommSocketToServiceRecord(UUID.randomUUID());

        // setup takes the screen through create, start and resume before the connect.
        ActivityController<MeterScreen> controller = Robolectric.buildActivity(MeterScreen.class).setup();
        MeterScreen screen = controller.get();
        screen.connect("AVL480BT");
        // isDeviceConnected turns true once the socket is up, before any reply has come.
        waitFor(screen::isDeviceConnected);
        // the screen first asks the meter for its version, voltage and temperature
        InputStream fromApp = shadowOf(far).getOutputStreamSink();
        // The opening request must be exactly these four bytes, and connected is still false here:
        // the connect callback waits for the meter's answer.
        assertArrayEquals(new byte[]{-91, 9, -63, -54}, read(fromApp, 4));
        assertFalse(screen.connected);
        // A seven-byte reply fed into the app's input stream; only after it arrives does
        // bluetoothDidConnected set connected.
        shadowOf(far).getInputStreamFeeder().write(new byte[]{9, 0x01, 0x2C, 0x04, (byte) 0xB0, 0x0A, 0x28});
        waitFor(() -> screen.connected);

        // Bytes sent from the screen must reach the meter's side unchanged.
        screen.sendDataToBluetooth(new byte[]{-91, 5, -87, 1});
        assertArrayEquals(new byte[]{-91, 5, -87, 1}, read(fromApp, 4));
        // The meter's reply reaches didReceiveDataFromBluetooth as one array, unchanged.
        shadowOf(far).getInputStreamFeeder().write(new byte[]{5, 0x12, 0x34});
        waitFor(() -> !screen.received.isEmpty());
        assertArrayEquals(new byte[]{5, 0x12, 0x34}, screen.received.get(0));

        // Stopping closes the link, which isDeviceConnected then reports.
        screen.stopBluetoothConnect();
        waitFor(() -> !screen.isDeviceConnected());

        // connecting again opens a new link, and leaving the screen closes it
        ShadowBluetoothDevice.reset();
        // Resetting the shadow before this create lets the new socket stand for the second link,
        // rather than the one closed above.
        BluetoothSocket again = meter.createRfcommSocketToServiceRecord(UUID.randomUUID());
        screen.connect("AVL480BT");
        waitFor(() -> screen.connected);
        // Taking the screen through pause, stop and destroy must close the second link.
        controller.pause().stop().destroy();
        assertFalse(again.isConnected());
    }

    @Test
    public void ftpUploadStoresTheFileAndReportsABadPassword() throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; it is read back from the listener once the
        // server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("meter");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the upload store files and create the img/a directories under the
        // home folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            String port = String.valueOf(factory.getListener("default").getPort());
            // The local name holds an '=', and the upload stores the file under the part after it:
            // photo=A12345.jpg becomes img/a/A12345.jpg, as the read-back below checks.
            File local = tmp.newFile("photo=A12345.jpg");
            Files.write(local.toPath(), new byte[]{1, 2, 3});

            // A rejected login gives "-2" and leaves the local file in place.
            assertEquals("-2", FtpUpload.ftpUpload("127.0.0.1", port, "meter", "wrong", "/img/a/", local.getPath()));
            assertTrue(local.exists());
            // A successful upload gives "1", stores the same three bytes and deletes the local
            // file.
            assertEquals("1", FtpUpload.ftpUpload("127.0.0.1", port, "meter", "secret", "/img/a/", local.getPath()));
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(home, "img/a/A12345.jpg").toPath()));
            assertFalse(local.exists());
        } finally {
            // The server stops in finally even when an assert fails, so its port is released.
            server.stop();
        }
    }
}
