/*
 * Exercises MainActivity's record list, filters, bus updates, drawer and menu, plus the
 * service-binding hooks of BaseActivity and BaseFragment, against the ApiServer. setUp replaces
 * singletons that would carry state between tests, runs IO work on the calling thread and logs in
 * with a saved simple detect type; tearDown undoes the scheduler and data-file overrides. Each
 * test seeds records through the API, calls start() to build the screen, and polls with waitFor
 * until the asynchronous loads land.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.qs.baseframe.BaseService;
import com.qs.baseframe.ui.BaseActivity;
import com.qs.baseframe.ui.BaseFragment;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.model.CodeILabel;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.ActivitySettings;
import com.qs.movementdetect.ui.MainActivity;
import com.qs.movementdetect.ui.UIStatistic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import standin.ApiServer;

/** Issue 6: the record list and drawer of MainActivity, after login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServer server;
    private AppApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // the app's singletons outlive a test in this JVM: a fresh dictionary repo and bus
        set(DictRepo.class, null, "instance", null);
        set(RxBus.class, RxBus.getInstance(), "bus", PublishSubject.create().toSerialized());
        // requests run in the order the screen makes them, so later answers don't race earlier ones
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ShadowEnvironment.addExternalDir("sdcard");
        // Clears a static location an earlier test may have left on AppService.
        AppService.sLocation = null;
        app = TestSupport.login();
        // Without a saved simple detect type the list goes to settings instead, as
        // opensSettingsWithoutASimpleDetectType checks.
        app.saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "柴油车自由加速法"));
    }

    @After
    public void tearDown() {
        // Removes the trampoline handler from setUp and the data-file override set by the
        // dictionary-failure test.
        RxJavaPlugins.reset();
        System.clearProperty("standin.data");
    }

    /**
     * Writes a field by reflection even when it is private; owner is null for a static field.
     */
    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private DetectRecord create(String plate) {
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean(plate, 1, 1, "VIN" + plate));
        basic.getVeh().platecolor = 1;
        basic.simple_detecttype = 1;
        return app.apiDetect().createBasic(basic).blockingFirst();
    }

    private void start() {
        // Started through the ACT_PAGE_MAIN action and run through setup, so the list begins
        // loading at once.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(IntentAction.ACT_PAGE_MAIN)).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.listview);
    }

    private String plate(int row) {
        return ((DetectRecord) list.getAdapter().getItem(row)).platenumber;
    }

    /** Follows the screens started so far until one of the given class. */
    private Intent started(Class<?> screen) {
        // Consumes started intents in order, skipping ones for other screens or with no component,
        // and fails once none are left.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A screen and a fragment whose service hooks use the bound service. */
    public static class HookScreen extends BaseActivity {
        /**
         * Records mService when the hook runs, so the test can compare it with the registered
         * binder.
         */
        IBinder seen;

        @Override
        protected void onServiceConnected() {
            seen = mService;
        }
    }

    public static class HookFragment extends BaseFragment {
        IBinder seen;

        @Override
        protected void onServiceConnected() {
            seen = mService;
        }
    }

    @Test
    public void serviceHooksSeeTheBoundService() {
        Binder binder = new Binder();
        // Registers binder as the answer to binding SERVICE_INTENT, so any bind made by the screen
        // or fragment receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BaseService.SERVICE_INTENT,
                BaseService.SERVICE_INTENT.getComponent(), binder);
        HookScreen screen = Robolectric.buildActivity(HookScreen.class).setup().get();
        HookFragment fragment = new HookFragment();
        screen.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        // Idling the main looper delivers the queued connection to both hooks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(binder, screen.seen);
        assertSame(binder, fragment.seen);
    }

    @Test
    public void listShowsFirstPageAndLoadsNextAtTheEnd() {
        // Twelve records, 川A00001 to 川A00012; the list is newest first, so row 0 is 00012 and the
        // first page stops at 10.
        for (int i = 1; i <= 12; i++) create(String.format("川A%05d", i));
        start();
        waitFor(() -> list.getCount() == 10 && list.getChildCount() > 0);
        assertEquals("川A00012", plate(0));
        assertEquals("川A00012", ((TextView) list.getChildAt(0).findViewById(R.id.plate_number)).getText().toString());
        assertEquals("锦江抽测", activity.getTitle().toString());
        assertEquals("张三", text(R.id.tv_name));
        assertEquals("zhangsan", text(R.id.tv_account));

        list.setSelection(9);
        waitFor(() -> list.getLastVisiblePosition() == 9);
        // The scroll listener is fired by hand with the last row visible; this loads the next
        // page, bringing the count to 12 with 00001 last.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getCount() == 12);
        assertEquals("川A00001", plate(11));
    }

    @Test
    public void plateSearchAndStatusFilterNarrowTheList() {
        create("川A00001");
        DetectRecord done = create("川A00002");
        create("川B00003");
        DetectResultFaopasmoke result = new DetectResultFaopasmoke();
        // con = 1 finishes this record, so the default status filter leaves it out.
        result.con = 1;
        app.apiDetect().updateResultFaopasmoke(done.id, result).blockingFirst();
        start();
        Spinner status = activity.findViewById(R.id.sp_status);
        // the status spinner starts on 200 (检测中): the finished record is left out
        waitFor(() -> status.getCount() == 5 && ((CodeILabel) status.getSelectedItem()).getCode() == 200 && list.getCount() == 2);

        EditText search = activity.findViewById(R.id.plate_number);
        // The search text B000 matches only 川B00003.
        search.setText("B000");
        activity.findViewById(R.id.btn_search).performClick();
        waitFor(() -> list.getCount() == 1);
        assertEquals("川B00003", plate(0));

        search.setText("");
        // With the search cleared, position 4 of the five statuses shows just the finished record.
        status.setSelection(4);
        waitFor(() -> list.getCount() == 1 && plate(0).equals("川A00002"));
    }

    @Test
    public void failedDictionaryLoadShowsTheReloadRow() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // A copy of the data file with record_filter_status replaced by a value the client can't
        // deserialize; the server reads it through standin.data after reset.
        ObjectNode data = (ObjectNode) mapper.readTree(new File("stubs/data.json"));
        data.put("record_filter_status", "broken");
        File broken = File.createTempFile("data", ".json");
        mapper.writeValue(broken, data);
        System.setProperty("standin.data", broken.getPath());
        server.reset();
        start();
        Spinner status = activity.findViewById(R.id.sp_status);
        waitFor(() -> status.getCount() == 1);
        CodeILabel row = (CodeILabel) status.getItemAtPosition(0);
        // The failure row has code -999 and a label starting with 失败 that carries the error text.
        assertEquals(-999, row.getCode());
        assertTrue(row.getLabel(), row.getLabel().startsWith("失败") && row.getLabel().contains("deserialize"));

        System.clearProperty("standin.data");
        server.reset();
        // Reselecting the failure row retries the load, which now succeeds with the five statuses.
        status.getOnItemSelectedListener().onItemSelected(status, status.getSelectedView(), 0, 0);
        waitFor(() -> status.getCount() == 5);
    }

    @Test
    public void msgEventAddsARow() {
        create("川A00001");
        start();
        waitFor(() -> list.getCount() == 1);
        DetectRecord added = create("川A00002");
        // Event 101 carrying the new record puts it at the top of the list.
        RxBus.getInstance().post(new MsgEvent<>(101, 101, added));
        waitFor(() -> list.getCount() == 2);
        assertEquals("川A00002", plate(0));

        // a closed list screen takes no more events
        controller.pause().stop().destroy();
        // After destroy the posted record must not reach the shared static list, which stays at
        // two.
        RxBus.getInstance().post(new MsgEvent<>(101, 101, create("川A00003")));
        TestSupport.runMainLooper();
        assertEquals(2, AppService.detectrecordList.getDerectrecordlist().size());
    }

    @Test
    public void opensSettingsWithoutASimpleDetectType() {
        // Clearing the saved type makes the list show a toast and open settings.
        app.saveConfig("PREF_SIMPLE_DETECT_TYPE", (String) null);
        start();
        waitFor(() -> "请先配置抽检类型".equals(ShadowToast.getTextOfLatestToast()));
        started(ActivitySettings.class);
    }

    @Test
    public void drawerItemsAndDoubleBack() {
        start();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Each drawer item starts its screen; logout also goes to ACT_PAGE_INIT with relogin false
        // and clears the saved password.
        drawer.getMenu().performIdentifierAction(R.id.nav_statistic, 0);
        started(UIStatistic.class);
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Intent init = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntentAction.ACT_PAGE_INIT, init.getAction());
        assertFalse(init.getBooleanExtra("relogin", true));
        assertEquals("", app.getPassword());
        // logging out goes back once: the second back within 2 s closes the list
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overflowMenuLogsOut() {
        start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The overflow menu's logout does the same as the drawer's: opens ACT_PAGE_INIT and clears
        // the password.
        assertEquals("退出登录", menu.findItem(R.id.menu_logout).getTitle().toString());
        menu.performIdentifierAction(R.id.menu_logout, 0);
        assertEquals(IntentAction.ACT_PAGE_INIT, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("", app.getPassword());
    }
}
