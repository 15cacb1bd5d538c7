/*
 * Drives the app's account screens under Robolectric: changing the password, the statistics page,
 * the path from a 401 through the login screen back to the main list, and the crash report for an
 * uncaught exception. Each test starts from TestSupport.server() and TestSupport.screens(), signs
 * in through TestSupport.login() where needed, and gives runClock a condition marking the end of
 * the asynchronous work before asserting. tearDown resets RxJavaPlugins so a scheduler override
 * set by one test does not reach the next.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.follow;
import static com.qs.movementdetect.TestSupport.runClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.ui.LoginFragment;
import com.qs.baseframe.ui.UIInitPage;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.model.CodeILabel;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.UserInitInfo;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.ChangePasswordActivity;
import com.qs.movementdetect.ui.MainActivity;
import com.qs.movementdetect.ui.UIStatistic;
import com.zalrafen.restfulapi.errors.ApiException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/** Issue 16: change password, statistics, log out and relogin, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Application app;

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = TestSupport.screens();
    }

    /** Signs in through the app's login call; gives the refusal, or null once signed in. */
    private static Throwable signIn(String user, String password) {
        AppApplication a = AppApplication.instance();
        a.setUsername(user);
        a.setPassword(password);
        // A one-element array because the lambda can only write into an effectively final holder.
        Throwable[] error = {null};
        a.login().subscribe(o -> { }, e -> error[0] = (Throwable) e);
        // Waits until the login either failed or left the application connected; a success leaves
        // error[0] null.
        runClock(() -> error[0] != null || a.isConnected());
        return error[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills the three password fields of a freshly set-up screen and presses save, leaving the
     * caller to wait for the outcome.
     */
    private ChangePasswordActivity changePassword(String old, String password, String again) {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class)).setup().get();
        type(activity, R.id.et_password, old);
        type(activity, R.id.et_newpassword, password);
        type(activity, R.id.et_newpassword1, again);
        activity.findViewById(R.id.btn_save).performClick();
        return activity;
    }

    @Test
    public void changedPasswordIsStoredAndNeededForTheNextLogin() {
        TestSupport.login();
        ChangePasswordActivity activity = changePassword(TestSupport.PASSWORD, "zs654321", "zs654321");
        // The screen finishing marks a change the server accepted.
        runClock(activity::isFinishing);
        Intent init = shadowOf(app).getNextStartedActivity();
        assertEquals(IntentAction.ACT_PAGE_INIT, init.getAction());
        // The default given here is true, so false must come from the intent itself.
        assertFalse(init.getBooleanExtra("relogin", true));
        assertEquals("", AppApplication.instance().getPassword());
        assertFalse(AppApplication.instance().isConnected());

        // The old password is now refused with an ApiException whose error keeps HTTP 401, while
        // the new one signs in.
        assertEquals(401, ((ApiException) signIn(TestSupport.USER, TestSupport.PASSWORD)).error);
        assertNull(signIn(TestSupport.USER, "zs654321"));
    }

    @Test
    public void wrongOldPasswordOrUnequalNewPasswordsAreRefused() {
        TestSupport.login();
        ChangePasswordActivity activity = changePassword(TestSupport.PASSWORD, "zs654321", "zs654322");
        assertEquals("两次输入的密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        // Second try: equal new passwords but an old one that doesn't match; the screen stays open
        // and the stored password is unchanged.
        type(activity, R.id.et_password, "zs000000");
        type(activity, R.id.et_newpassword1, "zs654321");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("原密码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(TestSupport.PASSWORD, AppApplication.instance().getPassword());

        // a new password that the server refuses (under 6 characters) is not stored either
        changePassword(TestSupport.PASSWORD, "zs12", "zs12");
        // The server's refusal reaches the user as a toast mentioning password.
        runClock(() -> ShadowToast.getTextOfLatestToast().contains("password"));
        assertEquals(TestSupport.PASSWORD, AppApplication.instance().getPassword());
    }

    @Test
    public void statisticsShowsTheServersCounts() {
        // One record created by the signed-in user, so both counts on the page should read 1.
        create(TestSupport.login(), "川A00001");
        UIStatistic activity = Robolectric.buildActivity(UIStatistic.class, new Intent(app, UIStatistic.class)).setup().get();
        WebView web = activity.findViewById(R.id.wv_content);
        // Waits until the WebView has been given the page's HTML.
        runClock(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<th>检测记录总数</th><td>1</td>") && html.contains("<th>本人检测</th><td>1</td>"));

        // a page that can't be fetched shows the error text instead
        AppApplication.instance().userInitInfo().url_statistic = "http://app.example:1/statistic/1";
        // With the statistics URL pointing at an address that cannot be reached, a new screen
        // shows the error text and hides the WebView.
        UIStatistic failed = Robolectric.buildActivity(UIStatistic.class, new Intent(app, UIStatistic.class)).setup().get();
        TextView error = failed.findViewById(R.id.tv_errorinfo);
        runClock(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().length() > 0);
        assertEquals(View.GONE, failed.findViewById(R.id.wv_content).getVisibility());
    }

    /**
     * The reflective resets at the start clear DictRepo's static instance and give RxBus a fresh
     * serialized subject, so statics left by earlier tests in the same JVM don't carry over.
     */
    @Test
    public void unauthorizedAnswerTakesTheUserThroughReloginAndBack() throws Exception {
        set(DictRepo.class, null, "instance", null);
        set(RxBus.class, RxBus.getInstance(), "bus", PublishSubject.create().toSerialized());
        // requests end in the order the screen makes them: none is left to fail a second time
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        AppApplication a = TestSupport.login();
        // Type 1 is the same code that create gives each record's simple_detecttype.
        a.saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "柴油车自由加速法"));
        create(a, "川A00001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(IntentAction.ACT_PAGE_MAIN)).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.listview);
        Spinner status = main.findViewById(R.id.sp_status), type = main.findViewById(R.id.sp_simple_detect_type);
        // the screen has loaded its filters and picked status 200: no request of its own is left
        runClock(() -> "锦江抽测".equals(main.getTitle().toString()) && list.getCount() == 1 && type.getCount() > 1
                && status.getCount() == 5 && ((CodeILabel) status.getSelectedItem()).getCode() == 200);
        // An extra 500 ms of wall-clock time passes before started activities are cleared, so only
        // activities started after the password change are checked.
        long settled = System.currentTimeMillis() + 500;
        runClock(() -> System.currentTimeMillis() > settled);
        shadowOf(app).clearNextStartedActivities();

        // the password is changed elsewhere: the account the app signed in with is refused (401)
        UserInitInfo user = a.userInitInfo();
        user.password = "zs654321";
        // blockingFirst waits until the server has stored the new password.
        a.apiUser().update(user.userid, user).blockingFirst();
        main.findViewById(R.id.btn_search).performClick();
        runClock(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent init = shadowOf(app).getNextStartedActivity();
        assertEquals(IntentAction.ACT_PAGE_INIT, init.getAction());
        // This time relogin is true, the password is cleared, and the main screen stays open
        // underneath.
        assertTrue(init.getBooleanExtra("relogin", false));
        assertEquals("", a.getPassword());
        assertFalse(main.isFinishing());
        // Main is paused and stopped as it would be while the started page covers it.
        controller.pause().stop();

        // The page that init starts shows a LoginFragment with the user name already filled in.
        UIInitPage page = (UIInitPage) follow(init);
        runClock(() -> page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()) != null);
        DialogFragment login = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        assertEquals(TestSupport.USER, ((EditText) login.getView().findViewById(R.id.et_username)).getText().toString());
        ((EditText) login.getView().findViewById(R.id.et_password)).setText("zs654321");
        login.getView().findViewById(R.id.btn_login).performClick();
        runClock(page::isFinishing);
        // A successful relogin finishes the page with RESULT_OK and starts no other activity.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNull(shadowOf(app).getNextStartedActivity());

        // back on the list it left, which loads again with the new account
        create(a, "川A00002");
        // With a second record on the server, RESULT_OK delivered to main and a restart must make
        // the list reload and show both.
        shadowOf(main).receiveResult(init, Activity.RESULT_OK, null);
        controller.restart().resume();
        runClock(() -> "锦江抽测".equals(main.getTitle().toString()) && list.getCount() == 2);
        assertFalse(main.isFinishing());
    }

    @Test
    public void uncaughtErrorOpensTheCrashReport() throws Exception {
        // Kept so the finally block can put it back.
        SecurityManager before = System.getSecurityManager();
        // the handler ends the process with System.exit; here the exit is refused so the test goes on
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only the exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread worker = new Thread(() -> {
                // Thrown with no catch on a new thread, so it goes to the default
                // uncaught-exception handler.
                throw new IllegalStateException("boom in a worker");
            });
            worker.start();
            // join returns only after the handler has run, because it runs on the worker thread
            // before that thread ends.
            worker.join();
        } finally {
            System.setSecurityManager(before);
        }
        // The handler started the report activity; its text should begin with the report's label
        // and quote the exception.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertNotNull(report);
        assertEquals(IntentAction.ACT_PAGE_BUG_REPORT, report.getAction());
        Activity screen = follow(report);
        String text = ((TextView) screen.findViewById(R.id.tv_msg)).getText().toString();
        assertTrue(text, text.startsWith("程序异常") && text.contains("IllegalStateException: boom in a worker"));
    }

    private static void create(AppApplication a, String plate) {
        // Builds a record for plate with VIN "VIN" + plate, plate colour 1 and simple detect type
        // 1; blockingFirst waits for the server to store it.
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean(plate, 1, 1, "VIN" + plate));
        basic.getVeh().platecolor = 1;
        basic.simple_detecttype = 1;
        a.apiDetect().createBasic(basic).blockingFirst();
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        // owner is null for a static field; setAccessible lets the test write private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
