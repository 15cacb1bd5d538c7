/*
 * Checks the launcher's start against ApiServer: the permission request and its grant, the version
 * check with and without an update, an accepted and a refused login, and the write-settings
 * permission's fallback to its settings screen. setUp resets the server and the process-wide
 * screen state before every test. launch(), login() and signIn() form the usual path: launch
 * builds the launcher activity, login waits for its dialog, and signIn types and clicks without
 * waiting. The nested Downloads provider takes the update's file writes into a temporary folder,
 * so the download can be checked byte for byte.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.follow;
import static com.qs.movementdetect.TestSupport.runClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.model.ReqPermission;
import com.qs.baseframe.ui.LoginFragment;
import com.qs.baseframe.ui.UIInitPage;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.nio.file.Files;

import standin.ApiServer;

/** The start from the launcher, the update check and the login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
    /**
     * Kept so that a test can change what the server offers, as the update test does with
     * setVersion.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Both run before any activity exists. The server forgets what earlier tests stored, and
        // screens() clears the broadcast manager and pauses the choreographer.
        server = TestSupport.server();
        app = TestSupport.screens();
    }

    private UIInitPage launch() throws Exception {
        // Resolves the manifest's launcher; the cast fails if that activity is not a UIInitPage.
        return (UIInitPage) follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private DialogFragment login(UIInitPage page) {
        // Waits, moving the app's clock, until the dialog tagged with LoginFragment's class name
        // is added, which comes after the version check.
        runClock(() -> page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()) != null);
        return (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
    }

    private static void signIn(DialogFragment login, String user, String password) {
        ((EditText) login.getView().findViewById(R.id.et_username)).setText(user);
        ((EditText) login.getView().findViewById(R.id.et_password)).setText(password);
        // Only clicks; each caller waits for its own outcome.
        login.getView().findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void launcherAsksPermissionsChecksVersionAndSignsIn() throws Exception {
        UIInitPage page = launch();
        // nothing granted yet: the page asks for the permissions and says what is missing
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        // Only the start of the message is compared, so the permission names that follow it may
        // change freely.
        assertTrue(((TextView) page.findViewById(R.id.tv_msg)).getText().toString().startsWith("应用缺少必要权限"));
        TestSupport.grantPermissions();
        // All-zero results mean PERMISSION_GRANTED for every name asked.
        page.onRequestPermissionsResult(100, asked, new int[asked.length]);

        // version.json offers 76, the app's own version: no update dialog, the login comes
        DialogFragment login = login(page);
        // No AlertDialog was shown at all during this test, so no update was offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        signIn(login, TestSupport.USER, TestSupport.PASSWORD);
        // The launcher finishes once the login is accepted.
        runClock(page::isFinishing);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IntentAction.ACT_PAGE_MAIN, next.getAction());
        // AppApplication keeps the typed password after a successful sign-in.
        assertEquals(TestSupport.PASSWORD, AppApplication.instance().getPassword());
        MainActivity main = (MainActivity) follow(next);
        // Waited for instead of checked at once, since the title is expected only after the app's
        // clock moves on.
        runClock(() -> "锦江抽测".equals(main.getTitle().toString()));
    }

    @Test
    public void aRefusedWriteSettingsPermissionOpensItsOwnSettingsScreen() throws Exception {
        // Granted before launch so that the launcher makes no request of its own; only the list
        // built below is requested.
        TestSupport.grantPermissions();
        UIInitPage page = launch();
        ArrayList<ReqPermission> needed = new ArrayList<>();
        needed.add(new ReqPermission("系统设置权限", Manifest.permission.WRITE_SETTINGS, "修改系统设置", true));
        // not allowed to write settings and asked once before: now the reason is shown and its
        // settings screen opened
        shadowOf((AppOpsManager) page.getSystemService(Application.APP_OPS_SERVICE))
                .setMode("android:write_settings", Process.myUid(), page.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The count of earlier requests is kept in the default preferences under the permission's
        // own name; 1 means it was asked once.
        PreferenceManager.getDefaultSharedPreferences(page).edit().putInt(Manifest.permission.WRITE_SETTINGS, 1).commit();
        // The call ends in a SecurityException, yet the reason dialog it opened before that stays
        // up for the next line.
        assertThrows(SecurityException.class, () -> Utils.requestPermissions(page, needed, 100));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runClock(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The positive button must start the system screen for managing write-settings access.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        TestSupport.grantPermissions();
        UIInitPage page = launch();
        DialogFragment login = login(page);
        signIn(login, TestSupport.USER, "wrong-pass");
        TextView message = login.getView().findViewById(R.id.tv_login_msg);
        // Waits for the server's refusal text in the dialog's message field; the next line checks
        // that the same text was also shown as a toast.
        runClock(() -> "用户名或密码错误。".equals(message.getText().toString()));
        assertEquals("用户名或密码错误。", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the dialog up, the launcher running, the app not connected and no
        // activity started.
        assertTrue(login.isAdded());
        assertTrue(!page.isFinishing() && !AppApplication.instance().isConnected());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newerVersionDownloadsTheApkAndStartsItsInstall() throws Exception {
        byte[] apk = "apk of version 77".getBytes();
        // 77 is above the app's own version 76, so the launcher should offer the update; the bytes
        // are what the download must deliver.
        server.setVersion(77, true, apk);
        File downloads = Files.createTempDirectory("downloads").toFile();
        // Set before the provider is created and the launcher starts, since openFile reads this
        // static folder on every call.
        Downloads.dir = downloads;
        // Registered under MediaStore's authority, so the app's content-resolver calls for
        // MediaStore URIs reach this provider.
        Robolectric.buildContentProvider(Downloads.class).create(MediaStore.AUTHORITY);
        TestSupport.grantPermissions();
        UIInitPage page = launch();

        runClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog's message must name version 77.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("版本 77"));
        // Accepting the dialog starts the download.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        runClock(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent must be a VIEW of the APK MIME type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI's last segment is the display name that insert() appended, so it names the file
        // that openFile wrote in the temporary folder; the same bytes are also expected at
        // AppApplication.tmpPic/new.apk.
        assertArrayEquals(apk, Files.readAllBytes(new File(downloads, install.getData().getLastPathSegment()).toPath()));
        assertArrayEquals(apk, Files.readAllBytes(new File(AppApplication.tmpPic, "new.apk").toPath()));
        assertEquals("安装应用更新中...\n点击重试", ((TextView) page.findViewById(R.id.tv_msg)).getText().toString());
        // While an update installs, the login dialog is never added.
        assertNull(page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));
    }

    /** The phone's MediaStore Downloads, which Robolectric lacks: keeps each inserted file in a folder. */
    public static class Downloads extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; every instance writes to the one
         * folder that the current test sets.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores nothing: the display name is appended to the URI, so inserting a.apk gives a
            // URI ending in /a.apk, and openFile later finds the file by that segment.
            return Uri.withAppendedPath(uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the URI's last segment to a file in dir. parseMode turns "w" into write-only
            // with create and truncate, so the first write creates the file.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
