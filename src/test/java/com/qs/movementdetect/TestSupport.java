package com.qs.movementdetect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.model.ReqPermission;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectKaiEn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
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
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            runMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        runMainLooper();
    }

    /**
     * Runs what is due on the main looper. Bounded, unlike idle(): an endless view animation (a
     * spinning progress bar) moves Robolectric's clock on with each frame and never lets idle() end.
     */
    public static void runMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
    }

    /**
     * Runs the main looper with its clock going on like a phone's, in 20 ms steps 5 ms apart,
     * until the condition holds (120 s of the app's time at most); a failure names the state.
     */
    public static void runClock(BooleanSupplier condition, Supplier<String> state) {
        for (int steps = 0; !condition.getAsBoolean(); steps++) {
            if (steps == 6000) fail("timed out at: " + state.get());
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

    /** Installs the external KaiEn meter app, version 1 (the bundled apk's), with its screen. */
    public static void installKaiEn() {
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
        for (ReqPermission p : BaseApplication.instance().permissions()) shadowOf(app).grantPermissions(p.permission);
    }

    /** Signs in through the app's own login call, as the login screen does. */
    public static AppApplication login(String user, String password) {
        AppApplication app = AppApplication.instance();
        grantPermissions();
        app.setUsername(user);
        app.setPassword(password);
        BaseApplication.apiManager().authNone();
        app.login().subscribe(o -> { }, e -> { });
        waitFor(app::isConnected);
        return app;
    }

    public static AppApplication login() {
        return login(USER, PASSWORD);
    }
}
