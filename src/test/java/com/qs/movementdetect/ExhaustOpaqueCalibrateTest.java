/*
 * Drives the opacity meter's calibration and clear-zero screens end to end. Each test points the
 * preferences at a MeterServer on loopback, opens the screen from MainActivity's drawer and steps
 * the paused clock until the expected text shows. Public fields of MeterServer (filter,
 * zeroResult, split, mute) set the meter's readings and misbehaviour, and ratio and links() expose
 * what it was told. setUp swaps RxJava's computation scheduler and pauses the Choreographer.
 * tearDown leaves any open screen before it undoes the swap and closes the meter, so that order
 * must be kept.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.login;
import static com.qs.movementdetect.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.ui.ActivityExhauseOpaqueClearZero;
import com.qs.movementdetect.ui.ActivityExhaustOpaqueCalibrate;
import com.qs.movementdetect.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.MeterServer;

/** Calibration and clear zero of a LaoYing 7004, opened from the main screen's drawer, on the stand-in meter over TCP. */
@RunWith(RobolectricTestRunner.class)
public class ExhaustOpaqueCalibrateTest {
    /**
     * The model ids are the values stored under PREF_EXH_OPAQUE_DEVICE; PORT is where MeterServer
     * listens and what open() writes as the Wi-Fi port.
     */
    private static final int PORT = 9701, NANHUA_T6 = 1, LAOYING_7004 = 12;
    private MeterServer meter;
    /**
     * The screen currently open; tearDown leaves it only when a test opened one.
     */
    private Activity activity;
    /**
     * Written as PREF_EXH_WIFI_NAME on every open; empty means no Wi-Fi prompt is expected, while
     * a name makes the screen send the user to the Wi-Fi settings.
     */
    private String wifiName = "";

    @Before
    public void setUp() throws Exception {
        // Each connector's event loop holds a computation thread while it lives; screens left open would starve the small pool.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.newThread());
        // The loading dialog spins forever: unpaused, each frame would advance the clock and idle() never end.
        // Paused, frames (and the messages a layout pass holds back) wait for runClock().
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.addExternalDir("sdcard");
        server();
        // The simple detect type is saved for the signed-in user before any screen reads it.
        login().saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "柴油车自由加速法"));
        // The meter listens before any screen is pointed at it.
        meter = new MeterServer(PORT);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // leave() runs inside try, so the handler reset and the meter close in finally still
            // happen when leaving fails.
            if (activity != null) leave();
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
            meter.close();
        }
    }

    @Test
    public void calibrationWritesTheImpliedRatioAndTheMeterHoldsIt() {
        // The meter reads 40 while the user types a standard value of 50.
        meter.filter = 40f;
        open(LAOYING_7004, R.id.nav_calibration);
        ((TextView) activity.findViewById(R.id.et_filter)).setText("50");
        // The first press measures: an average of 40.00 and an initial magnification of 1.00 show
        // the meter's ratio is still untouched.
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_average_value).equals("40.00") && text(R.id.tv_initial_magnification).equals("1.00"));
        // The implied ratio is the typed value over the average: 50 / 40 = 1.25.
        assertEquals("1.25", text(R.id.tv_stop_magnification));
        // The second press writes that ratio to the meter, and the success toast follows.
        click(R.id.btn_start);
        runClock(() -> "校准成功，请返回".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1.25f, meter.ratio, 0.001f);

        // After reopening, readings come through the held ratio: 40 × 1.25 = 50.00, and the
        // initial magnification reads back 1.25.
        leave();
        open(LAOYING_7004, R.id.nav_calibration);
        ((TextView) activity.findViewById(R.id.et_filter)).setText("50");
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_measured_value).equals("50.00"));
        assertEquals("1.25", text(R.id.tv_initial_magnification));
    }

    @Test
    public void calibrationAndZeroGoOnOnceTheUserHasJoinedTheMeterNetwork() {
        // a meter network named without its password: the user joins it by hand
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // A non-empty name makes both screens prompt for the Wi-Fi settings after start; it stays
        // set for the clear-zero open below.
        wifiName = "SMOKE-METER";
        meter.filter = 40f;
        open(LAOYING_7004, R.id.nav_calibration);
        ((TextView) activity.findViewById(R.id.et_filter)).setText("50");
        click(R.id.btn_start);
        // The screen waits for the user's return from Wi-Fi settings before it reads, and a
        // cancelled result is enough for it to go on.
        backFromWifiSettings();
        runClock(() -> text(R.id.tv_average_value).equals("40.00"));

        leave();
        open(LAOYING_7004, R.id.nav_clearzero);
        click(R.id.btn_start);
        backFromWifiSettings();
        runClock(() -> text(R.id.tv_operate_tips).equals("调零完成"));
    }

    @Test
    public void backLeavesWhenNoMeterAddressIsSet() {
        // An empty IP with comm mode 1 leaves the screen no address; the screen is opened
        // directly, not through the drawer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PREF_EXH_OPAQUE_DEVICE", LAOYING_7004).putInt("PREF_EXH_COMM_MODE", 1).putString("PREF_EXH_WIFI_IP", "").commit();
        activity = Robolectric.buildActivity(ActivityExhaustOpaqueCalibrate.class).setup().get();
        // The toast reports the bad communication settings, and leave() then confirms that back
        // still finishes the screen.
        runClock(() -> "设备通讯信息配置不正确".equals(ShadowToast.getTextOfLatestToast()));
        leave();
    }

    @Test
    public void calibratingAnUnsupportedModelSaysSo() {
        // This model opens but has no single-point calibration.
        open(NANHUA_T6, R.id.nav_calibration);
        assertEquals("尚未实现单点校准，请返回", ShadowToast.getTextOfLatestToast());
        // Start stays disabled, so nothing can be sent to the meter.
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
    }

    @Test
    public void clearZeroReportsTheStateTheZeroRunEndsIn() {
        open(LAOYING_7004, R.id.nav_clearzero);
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_operate_tips).equals("调零完成"));

        leave();
        // With zeroResult 3 the zero run ends in a state that the screen reports with the failure
        // suffix; the default gives plain completion.
        meter.zeroResult = 3;
        open(LAOYING_7004, R.id.nav_clearzero);
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_operate_tips).equals("调零完成(失败)"));
    }

    @Test
    public void readingsInTwoPartsKeepTheReadsGoing() {
        // With split 1 the meter answers each reading in two parts.
        meter.split = 1;
        zeroThenOpenCalibration();
        // Set again after the zero run, so the calibration reads arrive split whatever value the
        // zero run left in the field.
        meter.split = 1;
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_measured_value).equals("40.00"));
        // The shown value following the new filter to 30.00 proves reads keep going after split
        // replies.
        meter.filter = 30f;
        runClock(() -> text(R.id.tv_measured_value).equals("30.00"));
    }

    @Test
    public void unansweredCommandsAreSentAgainAndNothingIsReadAfterASaveOrStop() {
        meter.mute = 0x22; // the zero run's start
        // The zero run must still finish, because the unanswered start is sent again.
        zeroThenOpenCalibration();
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_measured_value).equals("40.00"));
        meter.mute = 0x03; // the ratio's write
        click(R.id.btn_start);
        runClock(() -> "校准成功，请返回".equals(ShadowToast.getTextOfLatestToast()));
        // The measured value is blank after the save: nothing read after it is shown.
        assertEquals("", text(R.id.tv_measured_value));

        meter.mute = 0x21; // the stop
        leave();
        // The number of links the meter has accepted so far.
        int links = meter.links();
        // The clock runs 15000 ms past now; an unchanged link count shows the unanswered stop
        // opened no new connection once the screen had closed.
        long end = SystemClock.uptimeMillis() + 15000;
        runClock(() -> SystemClock.uptimeMillis() > end);
        assertEquals(links, meter.links());
    }

    /** A zero run on the LaoYing 7004, then its calibration screen with N 50 typed. */
    private void zeroThenOpenCalibration() {
        open(LAOYING_7004, R.id.nav_clearzero);
        click(R.id.btn_start);
        runClock(() -> text(R.id.tv_operate_tips).equals("调零完成"));
        leave();
        open(LAOYING_7004, R.id.nav_calibration);
        ((TextView) activity.findViewById(R.id.et_filter)).setText("50");
    }

    /** Points the app at a meter of the given model and opens the screen from the drawer. */
    private void open(int model, int item) {
        // Comm mode 1 with an IP and port points the screen at MeterServer over TCP; wifiName is
        // written every time, so setting it affects every later open in the test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PREF_EXH_OPAQUE_DEVICE", model).putInt("PREF_EXH_COMM_MODE", 1)
                .putString("PREF_EXH_WIFI_IP", "127.0.0.1").putInt("PREF_EXH_WIFI_PORT", PORT)
                .putString("PREF_EXH_WIFI_NAME", wifiName).commit();
        // A fresh MainActivity on each open; its drawer item only records the intent it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        // getNextStartedActivity consumes the intent; it is checked, then used to build the real
        // screen with its extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen = item == R.id.nav_calibration ? ActivityExhaustOpaqueCalibrate.class : ActivityExhauseOpaqueClearZero.class;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Both screens are ready once the tips show the clean-environment prompt.
        runClock(() -> text(R.id.tv_operate_tips).startsWith("请将设备置于清洁环境并"));
    }

    /** The user comes back from the system Wi-Fi screen that the app sent them to. */
    private void backFromWifiSettings() {
        // Consumes the settings request; the assert fails if the screen started none.
        ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        // A cancelled result is what the screen gets when the user simply returns.
        shadowOf(activity).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
    }

    /** Back stops the meter and leaves the screen, which ends the connector's threads. */
    private void leave() {
        // Back is pressed only if the screen is not finishing already, so tearDown's leave() after
        // a test's own leave() does not press again.
        if (!activity.isFinishing()) activity.onBackPressed();
        // The screen may finish only after it has stopped the meter, so the clock runs until it
        // does.
        runClock(activity::isFinishing);
    }

    private void runClock(BooleanSupplier condition) {
        // Every wait hands TestSupport.runClock the tips text as a second supplier, beside the
        // condition.
        TestSupport.runClock(condition, () -> text(R.id.tv_operate_tips));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, while frames stay held by the paused
        // Choreographer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
