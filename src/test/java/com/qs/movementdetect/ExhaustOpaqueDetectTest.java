/*
 * Runs the free-acceleration opacity screen end to end against MeterServer, the TestSupport server
 * and an AppService that supplies the GPS fix. Each test signs in, writes the meter's model and
 * TCP address to preferences, creates a detection record on the server and opens
 * ActivityExhaustOpaqueDetect with it. It then steps the paused clock through start, probe,
 * acceleration and save. Results are checked on screen and as the server stores them under the
 * record id kept in did. Several tests replace MeterServer with bare ServerSockets to produce
 * timeouts, full accept queues and dropped links, and reach into the screen's RemoteConnector by
 * reflection.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.login;
import static com.qs.movementdetect.TestSupport.server;
import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectKaiEn;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.UserInitInfo;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;
import com.qs.movementdetect.remote.RemoteConnector;
import com.qs.movementdetect.ui.ActivityExhaustOpaqueDetect;
import com.qs.movementdetect.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import standin.MeterServer;

/**
 * Free-acceleration smoke test against the stand-in meter and server. The drivers time their
 * acceleration phases with System.currentTimeMillis(), so their package runs on the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qs.movementdetect.exhdetect")
public class ExhaustOpaqueDetectTest {
    /**
     * The model ids are the values stored under PREF_EXH_OPAQUE_DEVICE; the manual-entry test
     * passes 0, which hides the start button.
     */
    private static final int PORT = 9700, NANHUA_T6 = 1, KAIEN = 4, RINGELMANN = 10, LAOYING_7004 = 12;
    private MeterServer meter;
    /**
     * Created by locateAtSite and destroyed in tearDown.
     */
    private ServiceController<AppService> service;
    /**
     * Kept so a test can drive the screen's lifecycle, as pause().resume() does.
     */
    private ActivityController<ActivityExhaustOpaqueDetect> screen;
    private ActivityExhaustOpaqueDetect activity;
    /**
     * The server id of the record that open() created; stored() and the bus check read back by it.
     */
    private int did;
    /**
     * A non-empty name makes the screen prompt for Wi-Fi settings, which runDetection then
     * answers.
     */
    private String wifiName = "";

    @Before
    public void setUp() {
        // Each connector's event loop holds a computation thread while it lives; screens left open would starve the small pool.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.newThread());
    }

    @After
    public void tearDown() throws Exception {
        try {
            // Back leaves the screen once its link is closed, which ends the connector's threads.
            if (activity != null) runClock(() -> {
                // Back is pressed again on each step until the screen finishes, since it only
                // leaves once the link is closed.
                if (!activity.isFinishing()) activity.onBackPressed();
                return activity.isFinishing();
            });
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
            // The null checks cover tests that use bare sockets and never create a MeterServer or
            // service.
            if (meter != null) meter.close();
            if (service != null) service.destroy();
            // Cleared so that the next test's locateAtSite waits for its own fix instead of
            // passing on this one.
            AppService.sLocation = null;
        }
    }

    @Test
    public void nanhuaT6RunPostsAverageAndVerdict() throws Exception {
        // The peaks 0.85, 1.10 and 1.30 average 3.25 / 3 = 1.083, shown as 1.08; that is under the
        // 1.2 limit stored() checks, hence a pass with con 1.
        start(NANHUA_T6, 0.85f, 1.10f, 1.30f);
        List<MsgEvent> events = new ArrayList<>();
        // Subscribed before the run, so the event posted on save is caught; it is disposed right
        // after.
        Disposable bus = RxBus.getInstance().register(MsgEvent.class).subscribe(events::add);
        runDetection();
        bus.dispose();
        assertShown("0.85", "1.10", "1.30", "1.08", "合格");
        DetectResultFaopasmoke result = stored(0.85f, 1.10f, 1.30f, 1);
        assertEquals(1.08f, result.avopa, 0.005f);
        assertEquals("南华 NHT-6", result.detect_device);
        // The first bus event carries the saved DetectRecord, whose id must be the one open()
        // created.
        assertEquals(101, events.get(0).getRequest());
        assertEquals(102, events.get(0).getType());
        assertEquals(did, ((DetectRecord) events.get(0).getData()).id);
    }

    @Test
    public void laoYing7004RunPostsAverageAndVerdict() throws Exception {
        // The peaks 1.30, 1.50 and 1.40 average 4.20 / 3 = 1.40, over the 1.2 limit, so the run
        // fails with con 2.
        start(LAOYING_7004, 1.30f, 1.50f, 1.40f);
        runDetection();
        // Waiting for the screen to finish gives the late answer to the stop time to arrive.
        runClock(activity::isFinishing);
        // the stop sent with the last reading is answered after the run ended: no second save
        assertNotEquals("检测已完成，不能修改。", ShadowToast.getTextOfLatestToast());
        assertShown("1.30", "1.50", "1.40", "1.40", "不合格");
        assertEquals(1.40f, stored(1.30f, 1.50f, 1.40f, 2).avopa, 0.005f);
    }

    @Test
    public void busyReplyStopsTheTest() throws Exception {
        start(NANHUA_T6, 1f);
        // busy is set after open, so it affects only the run's commands.
        meter.busy = true;
        click(R.id.btn_start);
        // While a run is going the start button shows the stop label.
        assertEquals("中止检测", text(R.id.btn_start));
        runClock(() -> "设备繁忙，无法完成指令".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("开始检测", text(R.id.btn_start));
        // After the busy toast the button is back to its start label and no reading was shown.
        assertEquals("", text(R.id.tv_absorption_1));
        // the settings shortcut is back once the run has stopped
        click(R.id.btn_config);
        assertEquals(Constant.INTENT_ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void meterThatNeverAnswersEndsTheRun() throws Exception {
        server();
        login();
        // a meter that takes the link and never answers: the fourth 10 s timeout stops the run
        try (ServerSocket silent = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress())) {
            open(NANHUA_T6);
            click(R.id.btn_start);
            // runClock moves the clock through the reply timeouts; the run has ended once the
            // button shows its start label again.
            runClock(() -> "开始检测".equals(text(R.id.btn_start)));
            assertEquals("检测已取消", text(R.id.tv_operate_tips));
        }
    }

    @Test
    public void lostAndBadReadingsLeaveTheAccelerationItsTime() throws Exception {
        start(NANHUA_T6, 1f);
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_operate_tips).startsWith("请插入探头"));
        click(R.id.btn_next);
        runClock(() -> text(R.id.tv_operate_tips).startsWith("请迅速将油门踩到底"));
        // Uptime when the acceleration prompt appeared.
        long begun = SystemClock.uptimeMillis();
        // the first reading is lost (a 10 s timeout), the next one fails its checksum
        meter.mute = 0xA5;
        meter.garble = 1;
        runClock(() -> text(R.id.tv_operate_tips).startsWith("请松开油门踏板"));
        // At least 13000 ms between that prompt and the release prompt shows that neither the lost
        // reading nor the bad one cut the acceleration short.
        assertTrue(SystemClock.uptimeMillis() - begun >= 13000);
    }

    @Test
    public void portOutOfRangeEndsTheRunWithoutCrashing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // The old default handler is kept and restored in finally, so later tests keep their own
        // crash handling.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are collected here instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            server();
            login();
            open(NANHUA_T6);
            // a port typed over 65535: the connect throws IllegalArgumentException, which the app's RxJava handler makes a crash
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("PREF_EXH_WIFI_PORT", 70000).commit();
            // Called after the edit, so the screen's device is set up again with the port now
            // stored.
            activity.initDevice(false);
            click(R.id.btn_start);
            // The run ends with the link reported lost instead.
            runClock(() -> "连接已断开".equals(text(R.id.tv_operate_tips)));
            assertEquals("开始检测", text(R.id.btn_start));
            // Comparing with an empty list prints any collected crash in the failure message.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void linkIsRetriedAfterATimeoutAndClosedWhenTheMeterEndsIt() throws Exception {
        server();
        login();
        // the meter's accept queue is full (backlog 1): the app's first connect times out
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The test's own first and second sockets connect before the app, filling the accept
        // queue.
        try (ServerSocket slow = new ServerSocket(PORT, 1, loopback);
             Socket first = new Socket(loopback, PORT); Socket second = new Socket(loopback, PORT)) {
            open(NANHUA_T6);
            click(R.id.btn_start);
            // Thread.sleep waits real time, giving the app's first connect time to fail against
            // the full queue.
            Thread.sleep(1500);
            // Accepting and closing the test's two queued sockets leaves the accept inside
            // dropLink to the app's retried connection.
            slow.accept().close();
            slow.accept().close();
            // false: the meter ends the link with FIN.
            dropLink(slow, false);
        }
    }

    @Test
    public void linkResetByTheMeterIsClosed() throws Exception {
        server();
        login();
        try (ServerSocket meter = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress())) {
            open(NANHUA_T6);
            click(R.id.btn_start);
            dropLink(meter, true);
        }
    }

    @Test
    public void zeroReadingAsksToRetestOrSubmitAnyway() throws Exception {
        start(NANHUA_T6, 0f, 1.10f, 1.30f);
        // A zero among the readings makes the screen ask before it saves, so the run is stepped
        // only until a dialog appears.
        runDetection(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测数据存在为 0 的情况，是否需要重新检测？", shadowOf(asked).getMessage());
        // the run's link is closed, its closer run to the end, before the user can start again
        runClock(() -> text(R.id.tv_operate_tips).equals("连接已断开")
                && ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mRemote"), "closer_dispose") == null);
        // The negative button chooses a retest: the dialog closes and the readings are cleared.
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runClock(() -> !asked.isShowing());
        assertEquals("", text(R.id.tv_absorption_1));

        // A second run, stepped until a dialog other than the first is showing.
        runDetection(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        // The positive button submits anyway, and the zero stays in the average: (0 + 1.10 + 1.30)
        // / 3 = 0.80.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runClock(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertEquals(0.80f, stored(0f, 1.10f, 1.30f, 1).avopa, 0.005f);
    }

    @Test
    public void meterPickedAfterARingelmannShowsItsOwnLimit() {
        server();
        login();
        open(RINGELMANN);
        // The Ringelmann model shows a limit of 1.00.
        assertEquals("1.00", text(R.id.tv_absorption_limit));
        // another meter picked in settings opened from this screen
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("PREF_EXH_OPAQUE_DEVICE", NANHUA_T6).commit();
        // The screen picks up the new model on resume, so its name and its limit of 1.20 replace
        // the Ringelmann ones.
        screen.pause().resume();
        runClock(() -> text(R.id.tv_device_name).equals("南华 NHT-6"));
        assertEquals("1.20", text(R.id.tv_absorption_limit));
    }

    @Test
    public void ringelmannRunAsksWhetherSmokeIsVisible() throws Exception {
        // the meter's network is named without its password: the user joins it by hand for the run and leaves it after
        wifiName = "SMOKE-METER";
        // A single peak of 1: all three readings come back as 1.0 below.
        start(RINGELMANN, 1f);
        runDetection(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否有明显可见烟？", shadowOf(asked).getMessage());
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The second settings prompt, for leaving the meter network after the run.
        backFromWifiSettings();
        runClock(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        // a grade of 1 is under the limit of 2, but visible smoke fails the vehicle
        assertEquals("不合格", text(R.id.tv_con));
        // Read directly rather than through stored(), since this run's limit is 2.0, not the 1.2
        // that stored() expects.
        DetectResultFaopasmoke result = AppApplication.instance().apiDetect().readBasic(did).blockingFirst().result_faopasmoke;
        assertEquals("1.0|1.0|1.0|2.0", result.vopa1 + "|" + result.vopa2 + "|" + result.vopa3 + "|" + result.lopa);
        assertEquals("1|2|1", result.has_smoke + "|" + result.con + "|" + result.sub_type);
    }

    @Test
    public void kaienRunTakesTheReadingsTheExternalAppReturns() throws Exception {
        server();
        login();
        // Makes the external app resolvable, so the screen can start it for the run.
        TestSupport.installKaiEn();
        open(KAIEN);
        click(R.id.btn_start);
        ShadowActivity.IntentForResult run = shadowOf(activity).getNextStartedActivityForResult();
        // The result is routed back under this request code by receiveResult below.
        assertEquals(300, run.requestCode);
        assertEquals(ExhOpaqueDetectKaiEn.KAIAN_CLASS_UI, run.intent.getComponent().getClassName());
        Bundle readings = new Bundle();
        readings.putFloat("FirstNumb", 1.10f);
        readings.putFloat("SecondNumb", 1.30f);
        readings.putFloat("ThirdNumb", 1.60f);
        // The mean is passed as 1.33, and the stored average matches it within 0.001, while 4.00 /
        // 3 = 1.333 would not: the screen keeps the app's mean instead of computing one.
        readings.putFloat("Mean", 1.33f);
        readings.putString("SN", "KE2207-031");
        shadowOf(activity).receiveResult(run.intent, Activity.RESULT_OK, new Intent().putExtras(readings));
        runClock(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        DetectResultFaopasmoke result = stored(1.10f, 1.30f, 1.60f, 2);
        assertEquals(1.33f, result.avopa, 0.001f);
        // The stored device name is the shown name with " - " and the serial number the app
        // returned.
        assertEquals(text(R.id.tv_device_name) + " - KE2207-031", result.detect_device);
    }

    @Test
    public void manualEntrySubmitsTypedValues() throws Exception {
        server();
        login("wangwu", "ww123456");
        // Model 0 hides the start button, so the readings are typed by hand.
        open(0);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_start).getVisibility());
        ((TextView) activity.findViewById(R.id.tv_absorption_1)).setText("1.10");
        ((TextView) activity.findViewById(R.id.tv_absorption_2)).setText("1.30");
        ((TextView) activity.findViewById(R.id.tv_absorption_3)).setText("1.60");
        click(R.id.btn_save);
        runClock(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        // 4.00 / 3 = 1.333 is shown to two places, while the server stores 1.333.
        assertEquals("1.33", text(R.id.tv_absorption_avg));
        assertEquals(1.333f, stored(1.10f, 1.30f, 1.60f, 2).avopa, 0.001f);
    }

    /** Signs in, points the app at a meter of the given model and opens the screen. */
    private void start(int model, float... peaks) throws Exception {
        server();
        login();
        // The meter listens before open, so the screen's first connect finds it; peaks are the
        // readings it gives, in order.
        meter = new MeterServer(PORT);
        meter.peaks = peaks;
        open(model);
    }

    private void open(int model) {
        // The loading dialog spins forever: unpaused, each frame would advance the clock and idle() never end.
        // Paused, frames (and the messages a layout pass holds back) wait for runClock().
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("PREF_EXH_OPAQUE_DEVICE", model).putInt("PREF_EXH_COMM_MODE", 1)
                .putString("PREF_EXH_WIFI_IP", "127.0.0.1").putInt("PREF_EXH_WIFI_PORT", PORT)
                .putString("PREF_EXH_WIFI_NAME", wifiName).putInt("PREF_DETECT_READY_TIME", 1).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        locateAtSite(app);
        // The vehicle record is created on the server and read back, so the screen gets the
        // server's copy with its id.
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A12345", 1, 2, "LVIN0000000000001"));
        basic.getVeh().platecolor = 2;
        basic.simple_detecttype = 1;
        did = AppApplication.instance().apiDetect().createBasic(basic).blockingFirst().id;
        basic = AppApplication.instance().apiDetect().readBasic(did).blockingFirst();
        Intent intent = new Intent(app, ActivityExhaustOpaqueDetect.class).putExtra("detectBasic", basic);
        screen = Robolectric.buildActivity(ActivityExhaustOpaqueDetect.class, intent).setup();
        activity = screen.get();
        // A non-empty limit marks that the screen has loaded its device.
        runClock(() -> text(R.id.tv_absorption_limit).length() > 0);
    }

    /** The background service takes a GPS fix at the signed-in user's site. */
    private void locateAtSite(Context app) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // create() runs the service's onCreate; the fix simulated below then reaches it and sets
        // AppService.sLocation.
        service = Robolectric.buildService(AppService.class).create();
        UserInitInfo user = AppApplication.instance().userInitInfo();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix 0.001 off the user's gpsx: close to the site but not on it.
        fix.setLatitude(user.gpsx + 0.001);
        fix.setLongitude(user.gpsy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor(() -> AppService.sLocation != null);
    }

    /**
     * Takes the app's link at the meter, ends (FIN) or resets (RST) it, and waits for the app to
     * close it. The app's clock stands still, so no reply timeout or new command acts meanwhile.
     */
    private void dropLink(ServerSocket meter, boolean reset) throws Exception {
        RemoteConnector remote = ReflectionHelpers.getField(activity, "mRemote");
        // accept throws SocketTimeoutException after 10 s instead of hanging when the app never
        // connects.
        meter.setSoTimeout(10000);
        try (Socket link = meter.accept()) {
            // The app must see the link as open before it is dropped, or the check below would
            // pass at once.
            waitFor(remote::isConnected);
            if (reset) {
                // SO_LINGER with a zero timeout makes close send RST instead of FIN.
                link.setSoLinger(true, 0);
                link.close();
            } else link.shutdownOutput();
            // The connector must notice the end of the link and close its side.
            waitFor(() -> !remote.isConnected());
        }
    }

    /** Starts the run, inserts the probe when asked and waits for the result to be saved. */
    private void runDetection() {
        // By default a run ends when the screen sets RESULT_OK after saving.
        runDetection(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }

    private void runDetection(BooleanSupplier until) {
        click(R.id.btn_start);
        // With a network name set, the screen first sends the user to the Wi-Fi settings.
        if (!wifiName.isEmpty()) backFromWifiSettings();
        runClock(() -> text(R.id.tv_operate_tips).startsWith("请插入探头"));
        click(R.id.btn_next);
        runClock(until);
    }

    /** The user comes back from the system Wi-Fi screen that the app sent them to. */
    private void backFromWifiSettings() {
        // The prompt may come only after the clock moves; peek leaves the request for the get
        // below.
        runClock(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        shadowOf(activity).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
    }

    private void assertShown(String first, String second, String third, String average, String verdict) {
        assertEquals(first, text(R.id.tv_absorption_1));
        assertEquals(second, text(R.id.tv_absorption_2));
        assertEquals(third, text(R.id.tv_absorption_3));
        assertEquals(average, text(R.id.tv_absorption_avg));
        assertEquals(verdict, text(R.id.tv_con));
    }

    /** The result as the server holds it. */
    private DetectResultFaopasmoke stored(float first, float second, float third, int con) {
        DetectResultFaopasmoke result = AppApplication.instance().apiDetect().readBasic(did).blockingFirst().result_faopasmoke;
        assertEquals(first, result.vopa1, 0.001f);
        assertEquals(second, result.vopa2, 0.001f);
        assertEquals(third, result.vopa3, 0.001f);
        // Every test using stored() runs under a limit of 1.2.
        assertEquals(1.2f, result.lopa, 0.001f);
        // In these tests con is 1 for a pass and 2 for a fail.
        assertEquals(con, result.con);
        return result;
    }

    private void runClock(BooleanSupplier condition) {
        TestSupport.runClock(condition, () -> text(R.id.tv_operate_tips));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
