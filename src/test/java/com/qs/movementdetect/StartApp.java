/*
 * Drives the app under Robolectric as a user would meet it and records every screen. start()
 * brings up ApiServer, builds the launcher activity through open(), replays the permission request
 * as granted, types the sign-in and clicks it. It then keeps taking the activities the app starts
 * from Robolectric's queue and builds each one in turn. show() is called once per screen: it
 * settles the main looper, prints the visible texts that texts() gathers, and paints the
 * activity's window with any shown dialogs into a PNG. The screen field numbers the output and
 * caps how many screens are followed.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.runClock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.qs.baseframe.ui.LoginFragment;
import com.qs.baseframe.ui.UIInitPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

/**
 * The README's start command (mvn -B test -Dtest=StartApp), not a test: starts the stand-in server,
 * then the app from the launcher that the manifest declares, grants what it asks for, signs in
 * (-Duser, -Dpassword; zhangsan / zs123456 by default) and follows each screen it opens, printing
 * what the screen shows and saving a PNG of it under target/screenshots/ (or the -Dbuild.dir's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Robolectric's application for this run; its package manager resolves intents, and its shadow
     * holds the queue of activities the app has started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only named here; the folder is created on the first show() call, under the build.dir
     * property or else under target.
     */
    private final File shots = new File(System.getProperty("build.dir", "target"), "screenshots");
    /**
     * Raised at the start of each show(), so the launcher is screen 1 and the login is screen 2.
     * The follow loop runs while it is below 6, which leaves room for four more screens; system
     * screens that are only printed do not count.
     */
    private int screen;

    @Test
    public void start() throws Exception {
        // Started before the launcher so that the version check and sign-in the app makes at its
        // start have a server to reach.
        ApiServer.start();
        // a phone has shared storage (MainActivity asks Environment.isExternalStorageManager)
        ShadowEnvironment.addExternalDir("sdcard");
        // the loading dialog spins forever: unpaused, its frames would keep the main looper busy
        ShadowChoreographer.setPaused(true);
        System.out.println("Stand-in server started (app.example -> 127.0.0.1:80)");
        // Resolves the activity the manifest marks as the launcher; the cast below throws
        // ClassCastException if that activity is not a UIInitPage.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        UIInitPage page = (UIInitPage) open(launch);
        show(page, "launcher, asking for permissions");

        // Robolectric keeps the last requestPermissions call; its names are replayed below so that
        // the result matches what was asked.
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        TestSupport.grantPermissions();
        // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // asked permission is reported as granted; grantPermissions() first makes later
        // checkSelfPermission calls agree with that.
        page.onRequestPermissionsResult(100, asked, new int[asked.length]);
        // The login dialog is added with its class name as the tag; runClock moves the app's clock
        // on until it appears and fails after 120 s of app time.
        runClock(() -> page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()) != null);
        // Looked up again after the wait. The credentials typed below come from -Duser and
        // -Dpassword, or from TestSupport's defaults when those properties are absent.
        DialogFragment login = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        ((EditText) login.getView().findViewById(R.id.et_username)).setText(System.getProperty("user", TestSupport.USER));
        ((EditText) login.getView().findViewById(R.id.et_password)).setText(System.getProperty("password", TestSupport.PASSWORD));
        show(page, "login");

        login.getView().findViewById(R.id.btn_login).performClick();
        // Stops at whichever comes first. A finishing page means the sign-in was accepted and the
        // next screen was started; an enabled login button while the page is still open is read as
        // a refusal.
        runClock(() -> page.isFinishing() || login.getView().findViewById(R.id.btn_login).isEnabled());
        // A refusal is shown as one more screen, and the run ends without failing, since nothing
        // here asserts.
        if (!page.isFinishing()) {
            show(page, "login refused");
            return;
        }
        // follow the screens the app opens by itself (the main list, then what it sends the user to)
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null && screen < 6; ) {
            ResolveInfo target = app.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
            // An intent with no match, or with a match in another package, cannot be built from
            // this classpath, so it is only printed; it has already been taken off the queue.
            if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("\n(the app opens a system screen: " + next.getAction() + " " + next.getData() + ")");
                continue;
            }
            Activity activity = open(next);
            // Gives each screen about three seconds of wall-clock time. runClock moves the app's
            // clock 20 ms per step and sleeps 5 ms, so that is at most 600 steps, about 12 s of
            // app time.
            long end = System.currentTimeMillis() + 3000;
            runClock(() -> System.currentTimeMillis() >= end);
            // Labels the screen by the intent's action, or by the component's short class name for
            // an explicit intent.
            show(activity, next.getAction() != null ? next.getAction() : next.getComponent().getShortClassName());
        }
    }

    /**
     * Works like TestSupport.follow. The manifest's class name for the intent is loaded by
     * reflection, and setup() takes the activity through create, start and resume until it is
     * visible. It throws NullPointerException if nothing resolves the intent.
     */
    private Activity open(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent)).setup().get();
    }

    /** Prints the activity, its title and texts, the dialogs and toast on top, and saves a PNG. */
    private void show(Activity activity, String what) throws Exception {
        // idle() can finish here only because start() paused the choreographer; otherwise the
        // spinning loading dialog would keep posting frames.
        shadowOf(Looper.getMainLooper()).idle();
        screen++;
        System.out.println("\n=== Screen " + screen + ": " + what);
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title:    " + activity.getTitle());
        List<String> texts = new ArrayList<>();
        // Walks the whole decor view, so the action bar title also appears among the texts.
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println("Texts:    " + texts);
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        // Robolectric remembers every dialog shown so far, dismissed ones included, hence the
        // isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("Dialog:   " + dialogTexts);
            windows.add(dialog.getWindow().getDecorView());
        }
        // ShadowToast keeps the latest toast for the whole run, so the toast printed may belong to
        // an earlier screen.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast:    " + ShadowToast.getTextOfLatestToast());

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The picture has the display's pixel size, and each window is measured against it below.
        int width = metrics.widthPixels, height = metrics.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            if (i == 0) {
                // The activity window is forced to fill the screen. Each dialog may take at most
                // nine tenths of each side, for example 288 px of a 320 px width.
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            } else {
                // Semi-transparent black is laid over everything drawn so far before each dialog,
                // so a second dialog dims the first one too.
                canvas.drawColor(0x99000000);
                root.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height * 9 / 10, View.MeasureSpec.AT_MOST));
            }
            // Laid out at the origin, then centred by the translate. A 288 by 200 dialog on a 320
            // by 480 screen is drawn at (16, 140), and the full-size activity window gets no
            // offset.
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            int save = canvas.save();
            canvas.translate((width - root.getMeasuredWidth()) / 2f, (height - root.getMeasuredHeight()) / 2f);
            root.draw(canvas);
            // Undoing the translate keeps the next window's centring independent of this one.
            canvas.restoreToCount(save);
        }
        shots.mkdirs();
        // Screen 3 showing MainActivity becomes 03-MainActivity.png; a later run with the same
        // number and class overwrites that file.
        File png = new File(shots, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:  " + png.getAbsolutePath());
    }

    /**
     * Collects texts depth-first in child order. A view that is not VISIBLE is skipped together
     * with all its children, even visible ones.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field shows its hint in brackets, and a null hint prints as [null]. Any
            // other text under a password transformation is replaced by six stars, whatever its
            // length.
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            else if (((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod) text = "******";
            // Line breaks become spaces so that each text stays on one printed line; empty texts
            // are left out.
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
