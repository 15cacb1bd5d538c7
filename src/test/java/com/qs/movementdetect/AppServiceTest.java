/*
 * Exercises the AppService that signing in starts. It moves queued photo files to the server's
 * file store, including after the upload token is revoked or a token request goes unanswered. It
 * also sends files left in the upload folder at start, runs in the foreground with a wake lock,
 * and keeps the device location in AppService.sLocation. setUp gives each test a fresh static
 * upload queue and no stored location; startService builds the service from the exact intent that
 * login fired.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.BaseService;
import com.qs.baseframe.model.UploadInfo;
import com.qs.baseframe.utils.HttpRequest;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.utils.UtilCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;

import standin.ApiServer;

/** Issue 18: the background service's upload queue, location and notification. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private ApiServer server;
    private AppApplication app;
    private ServiceController<AppService> service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        app = TestSupport.login();
        // A location from an earlier test would otherwise make the location test's first check
        // pass without the service doing anything.
        AppService.sLocation = null;
        // The queue is static: upload threads of services from earlier tests stay parked on the old one.
        Field queue = BaseService.class.getDeclaredField("Upload_queue");
        queue.setAccessible(true);
        // The new queue holds up to 1000 pending uploads.
        queue.set(null, new ArrayBlockingQueue<UploadInfo>(1000));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** The service as signing in starts it. */
    private AppService startService() {
        // login() leaves the AppService start in the application's started-service list, and the
        // intent is taken from there instead of being built anew.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and start id 1, the calls Android makes for a
        // first start.
        service = Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private static File file(String dir, String name) throws IOException {
        File file = new File(dir, name);
        // Parent folders are created first, because the tmpPic and upload folders may not exist
        // yet in a fresh sandbox.
        file.getParentFile().mkdirs();
        // The file's bytes are its name, so the store's copy can be checked against the name.
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void queuedPhotosReachTheStoreAlsoAfterTheTokenIsRefused() throws Exception {
        startService();
        File photo = file(AppApplication.tmpPic + "7", "a.jpg");
        // The remote key uses slashes. The file waiting in uploadPath is named with those slashes
        // turned into plus signs, as the copy checked below shows.
        UtilCamera.startFtpUpload(photo.getPath(), "zhangsan/7/a.jpg", new Picture(7, ""));
        File copy = new File(BaseApplication.uploadPath, "zhangsan+7+a.jpg");
        // The waiting copy disappears once the upload finished; only then is the stored content
        // compared.
        waitFor(() -> !copy.exists());
        assertArrayEquals("a.jpg".getBytes(StandardCharsets.UTF_8), server.files.get("zhangsan/7/a.jpg"));

        // With every issued token refused, the next upload has to get a fresh token and still
        // arrive.
        server.revokeTokens();
        photo = file(AppApplication.tmpPic + "7", "b.jpg");
        UtilCamera.startFtpUpload(photo.getPath(), "zhangsan/7/b.jpg", new Picture(7, ""));
        waitFor(() -> server.files.containsKey("zhangsan/7/b.jpg"));
        waitFor(() -> !new File(BaseApplication.uploadPath, "zhangsan+7+b.jpg").exists());
    }

    @Test
    public void tokenRequestKeepsItsQueryAndAMissedTokenOnlyDelaysTheUpload() throws Exception {
        String url = BaseApplication.qiniuUploadTokenURL;
        // a scope holding &, = and # reaches the token service whole
        String token = HttpRequest.getRequest(url.substring(0, url.indexOf('?')), Collections.singletonMap("scope", "a&b=c#d"), null);
        assertTrue(token, token.startsWith("a&b=c#d:"));

        startService();
        // Port 0 binds any free port. The socket accepts one connection and never answers on it.
        try (ServerSocket down = new ServerSocket(0)) {
            // the token service is briefly down: the first token request gets no answer
            down.setSoTimeout(60000);
            // Only the port after the host is swapped, so the token request reaches the silent
            // socket.
            BaseApplication.qiniuUploadTokenURL = url.replace(":6688/", ":" + down.getLocalPort() + "/");
            File photo = file(AppApplication.tmpPic + "7", "c.jpg");
            UtilCamera.startFtpUpload(photo.getPath(), "zhangsan/7/c.jpg", new Picture(7, ""));
            // accept blocks until the service's token request connects, for at most 60 s. Closing
            // the connection gives that request no token.
            down.accept().close();
        } finally {
            // The URL is restored before the wait, so the retried token request reaches the real
            // service.
            BaseApplication.qiniuUploadTokenURL = url;
        }
        waitFor(() -> server.files.containsKey("zhangsan/7/c.jpg"));
    }

    @Test
    public void filesLeftInUploadPathAreSentWhenTheServiceStarts() throws Exception {
        File left = file(BaseApplication.uploadPath, "zhangsan+8+left.jpg");
        AppService appService = startService();
        // The foreground notification carries the text the service sets for background transfers.
        Notification notification = shadowOf(appService).getLastForegroundNotification();
        assertEquals("后台作业传输", notification.extras.getString(Notification.EXTRA_TEXT));
        // The service holds a wake lock while it runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> server.files.containsKey("zhangsan/8/left.jpg"));
        waitFor(() -> !left.exists());
    }

    @Test
    public void deviceLocationReachesSLocationWithItsAddress() throws Exception {
        // A non-null value placed before start, to show that starting the service clears it.
        AppService.sLocation = new BDLocation();
        AppService appService = startService();
        shadowOf(Looper.getMainLooper()).idle();
        // no fix yet: an old location is not kept
        assertNull(AppService.sLocation);

        // TestSupport.locate delivers a fix at the user's site to the running service.
        TestSupport.locate(appService);
        assertEquals(30.6571, AppService.sLocation.getLatitude(), 1e-6);
        assertEquals(104.0817, AppService.sLocation.getLongitude(), 1e-6);
        assertEquals("成华区", AppService.sLocation.getDistrict());
        assertEquals("建设路", AppService.sLocation.getStreet());
        // bearings from the fix to points due south and south-west of it
        assertEquals(180, Utils.gps2d(104.0817, 30.6571, 104.0817, 30.6471), 1e-6);
        // The result is -139.29 rather than -135 for equal degree offsets, because at 30.66° N a
        // degree of longitude spans cos 30.66° ≈ 0.86 of a degree of latitude. 180° − atan(0.86) ≈
        // 139.3°, and the west side gives the minus sign.
        assertEquals(-139.29, Utils.gps2d(104.0817, 30.6571, 104.0717, 30.6471), 0.01);
    }
}
