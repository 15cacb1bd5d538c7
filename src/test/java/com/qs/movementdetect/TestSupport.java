/*
 * Shared helpers for the Robolectric tests. There are two ways to wait: waitFor runs due
 * main-looper work on wall-clock time without moving the app's clock, while runClock moves the
 * app's clock so that delayed posts and timeouts fire. screens() resets process-wide state before
 * activities are built, and follow() then builds them as Android would. locate(), installKaiEn()
 * and grantPermissions() set device state through Robolectric shadows. login() uses
 * grantPermissions and waitFor to reach a connected app without the login screen.
 */
package com.qs.movementdetect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.model.ReqPermission;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectKaiEn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.ApiServer;

/** Test helpers: the stand-in server, waiting with the main looper running, and a signed-in user. */
public final class TestSupport {
    public static final String USER = "zhangsan", PASSWORD = "zs123456";

    private TestSupport() {
    }

    /** The stand-in server, emptied of what earlier tests stored. */
    public static ApiServer server() {
        ApiServer server = ApiServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // A 60 s wall-clock limit. The app's clock does not move here, so only work that is
        // already due, or posted from other threads, gets run.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            runMainLooper();
            try {
                // The pause gives threads other than the test's own time to post their results to
                // the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more run delivers what the work that met the condition has just posted.
        runMainLooper();
    }

    /**
     * Runs what is due on the main looper. Bounded, unlike idle(): an endless view animation (a
     * spinning progress bar) moves Robolectric's clock on with each frame and never lets idle() end.
     */
    public static void runMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 1000 tasks per call, so a task that keeps posting itself cannot hold the
        // test here.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
    }

    /**
     * Runs the main looper with its clock going on like a phone's, in 20 ms steps 5 ms apart,
     * until the condition holds (120 s of the app's time at most); a failure names the state.
     */
    public static void runClock(BooleanSupplier condition, Supplier<String> state) {
        // 6000 steps of 20 ms give the 120 s of app time; with the 5 ms sleeps, that is at least
        // 30 s of wall-clock time.
        for (int steps = 0; !condition.getAsBoolean(); steps++) {
            // The state text is built only on a timeout, so a costly description costs nothing
            // while waiting.
            if (steps == 6000) fail("timed out at: " + state.get());
            // idleFor moves the clock 20 ms on and runs whatever falls due within that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void runClock(BooleanSupplier condition) {
        runClock(condition, () -> "");
    }

    /** Readies screens started one after another as on a phone; gives the application. */
    public static Application screens() {
        // screens of earlier tests stay registered in the process-wide LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // a phone has shared storage (MainActivity asks Environment.isExternalStorageManager)
        ShadowEnvironment.addExternalDir("sdcard");
        // the loading dialog spins forever: unpaused, its frames would keep idle() busy
        ShadowChoreographer.setPaused(true);
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest names for the intent, as Android does. */
    public static Activity follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A missing match throws NullPointerException here, and a class outside this classpath
        // throws ClassNotFoundException.
        String name = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent)).setup().get();
    }

    /**
     * A GPS fix at 30.6571, 104.0817 reaches the service, whose location client asks Android's
     * Geocoder for the address (成华区猛追湾街道建设路1号); waits for AppService.sLocation.
     */
    public static void locate(AppService service) {
        Address address = new Address(Locale.CHINA);
        address.setSubAdminArea("成华区");
        address.setSubLocality("猛追湾街道");
        address.setThoroughfare("建设路");
        address.setSubThoroughfare("1号");
        // Both fields are read by name: the service's client, then LocationClient's geocoder,
        // whose shadow then answers every getFromLocation with this one address.
        Object client = ReflectionHelpers.getField(service, "mBaiduLocationClient");
        shadowOf((Geocoder) ReflectionHelpers.getField(client, "geocoder")).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.6571);
        fix.setLongitude(104.0817);
        // Stamped with the current time so that LocationClient's newestFix prefers it over older
        // cached fixes.
        fix.setTime(System.currentTimeMillis());
        // Robolectric hands the fix to listeners registered for the GPS provider, which the
        // service's client has if it was started with GPS open.
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits on wall-clock time only, for up to 60 s.
        waitFor(() -> AppService.sLocation != null);
    }

    /** Installs the external KaiEn meter app, version 1 (the bundled apk's), with its screen. */
    public static void installKaiEn() {
        // Uses the package and activity names that ExhOpaqueDetectKaiEn holds, so lookups for them
        // find this package.
        PackageInfo kaien = new PackageInfo();
        kaien.packageName = ExhOpaqueDetectKaiEn.KAIAN_PACKAGE;
        kaien.versionCode = 1;
        kaien.applicationInfo = new ApplicationInfo();
        kaien.applicationInfo.packageName = kaien.packageName;
        ActivityInfo main = new ActivityInfo();
        main.packageName = kaien.packageName;
        main.name = ExhOpaqueDetectKaiEn.KAIAN_CLASS_UI;
        main.applicationInfo = kaien.applicationInfo;
        kaien.activities = new ActivityInfo[]{main};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kaien);
    }

    /** Grants what the app asks for at its start. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants each permission listed by BaseApplication.permissions(), so that
        // checkSelfPermission reports it as granted.
        for (ReqPermission p : BaseApplication.instance().permissions()) shadowOf(app).grantPermissions(p.permission);
    }

    /** Signs in through the app's own login call, as the login screen does. */
    public static AppApplication login(String user, String password) {
        AppApplication app = AppApplication.instance();
        grantPermissions();
        app.setUsername(user);
        app.setPassword(password);
        BaseApplication.apiManager().authNone();
        // Both outcomes are ignored; a failed login shows only as waitFor's timeout after 60 s.
        app.login().subscribe(o -> { }, e -> { });
        waitFor(app::isConnected);
        return app;
    }

    public static AppApplication login() {
        return login(USER, PASSWORD);
    }
}
