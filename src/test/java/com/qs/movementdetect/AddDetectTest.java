/*
 * Drives AddDetectActivity under Robolectric against the local ApiServer. Records are opened the
 * way the plate screen's manual entry opens them, or by a stored record's id, and the tests check
 * four things: vehicle lookup filling the form, the machine form reloading a failed type list,
 * validation refusing a save, and a save that posts a MsgEvent on RxBus. setUp clears the DictRepo
 * and RxBus singletons by reflection and makes io work run inline. It then signs in and waits for
 * the dictionaries, so every screen starts from the same state. The helpers chain as manualEntry,
 * then searchPlate, then fill, then save.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.widget.PlateEditText;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.camera.PlateActivity;
import com.qs.movementdetect.model.CodeILabel;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.AddDetectActivity;
import com.qs.movementdetect.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import standin.ApiServer;

/** Issue 7: check records created, looked up, refused and saved through AddDetectActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddDetectTest {
    private ApiServer server;
    private AppApplication app;
    private AddDetectActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Each row holds the class, the object whose field is set (null for a static field), the
        // field name and the new value. DictRepo loses its cached instance, and RxBus gets a fresh
        // serialized subject, so subscribers from earlier tests receive nothing.
        for (Object[] f : new Object[][]{{DictRepo.class, null, "instance", null},
                {RxBus.class, RxBus.getInstance(), "bus", PublishSubject.create().toSerialized()}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[2]);
            field.setAccessible(true);
            field.set(f[1], f[3]);
        }
        // With io work on the trampoline scheduler, repository calls run on the calling thread,
        // and waitFor only has to wait for main-thread delivery.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        ShadowEnvironment.addExternalDir("sdcard");
        app = TestSupport.login();
        // the list screen has loaded the dictionaries before a record is opened (on Robolectric an
        // empty spinner given a selection would fire its listener with no item)
        for (LiveData<? extends List<?>> dict : Arrays.asList(DictRepo.getInstance().vehicleUsage(), DictRepo.getInstance().usingFieldType())) {
            // The empty observer keeps each LiveData active for the rest of the test. waitFor then
            // polls until its value is no longer null.
            dict.observeForever(u -> { });
            waitFor(() -> dict.getValue() != null);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the trampoline handler so the next test class gets the normal io scheduler.
        RxJavaPlugins.reset();
        // Clears any omission set with serveWithout, so later tests are served every dictionary
        // again.
        PunishTest.serveWithout(null);
    }

    private <T extends View> T view(int id) {
        // The cast to T happens at the caller's assignment, so a wrong view type fails there with
        // a ClassCastException.
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The record screen as the plate screen's manual entry opens it, for the simple detect type set. */
    private void manualEntry(int type, String label) {
        // The detect type is saved to config before the plate screen is built, so the screens
        // opened after it read the new type.
        app.saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(type, label));
        PlateActivity plate = Robolectric.buildActivity(PlateActivity.class).setup().get();
        plate.findViewById(R.id.img_next).performClick();
        // getNextStartedActivity hands back the intent the plate screen fired on its next button,
        // and the record screen is built from exactly that intent.
        activity = Robolectric.buildActivity(AddDetectActivity.class, shadowOf(plate).getNextStartedActivity()).setup().get();
        // The record screen is ready once the search button exists and the plate-type spinner has
        // entries; selecting on an empty spinner would not work.
        waitFor(() -> view(R.id.tv_search) != null && ((Spinner) view(R.id.sp_hpzl)).getCount() > 0);
    }

    /** Picks the blue plate colour, types the plate and searches the vehicle. */
    private void searchPlate(String plate) {
        ((Spinner) view(R.id.sp_hpzl)).setSelection(0);
        // Selecting position 0 fills the plate field with its prefix. The plate is typed only
        // after that, otherwise the prefix would overwrite it.
        waitFor(() -> text(R.id.plate_number).equals("川A"));
        ((EditText) view(R.id.plate_number)).setText(plate);
        view(R.id.tv_search).performClick();
        waitFor(() -> view(R.id.ll_veh_info).getVisibility() == View.VISIBLE);
    }

    private void fill(Object... idText) {
        // Arguments alternate between view id and text. An odd count runs past the array, and a
        // non-Integer id or non-String text throws ClassCastException.
        for (int i = 0; i < idText.length; i += 2) ((TextView) view((Integer) idText[i])).setText((String) idText[i + 1]);
    }

    private void save() {
        // Goes through the same menu handler a tap on the toolbar's save item reaches.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
    }

    /** A road-vehicle record stored on the server. */
    private DetectRecord stored() {
        // The record is written straight through the API, not the screen. simple_detecttype 1
        // matches the type manualEntry(1, …) selects in the tests that use it.
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A12345", 1, 1, "LVIN0000000012345"));
        basic.getVeh().platecolor = 1;
        basic.getVeh().setOwner("王五");
        basic.getVeh().setDriver("赵六");
        basic.getVeh().setPhone("13800000000");
        basic.getVeh().setRegisterdate("2019-03-05");
        basic.simple_detecttype = 1;
        // blockingFirst returns the record the server created, including the id that tests use to
        // reopen it.
        return app.apiDetect().createBasic(basic).blockingFirst();
    }

    @Test
    public void manualEntryCreatesAVehicleAndAMachineRecordShownInTheList() {
        app.saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "柴油车自由加速法"));
        // The list screen is built first, so its ListView is already showing records when the two
        // saves below land.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(IntentAction.ACT_PAGE_MAIN)).setup().get();
        ListView list = main.findViewById(R.id.listview);
        // Five status entries mean the list screen has finished loading its filter spinner.
        waitFor(() -> ((Spinner) main.findViewById(R.id.sp_status)).getCount() == 5);
        manualEntry(1, "柴油车自由加速法");
        searchPlate("川A54321");
        // An unknown plate still shows the info block, with a toast asking for manual entry; the
        // form is then filled by hand.
        assertEquals("未查询到车辆信息，请录入", ShadowToast.getTextOfLatestToast());
        fill(R.id.et_syr, "王五", R.id.et_driver, "赵六", R.id.et_driver_phone, "13800000000",
                R.id.tv_djnf, "2019-03-05", R.id.et_vin, "LVIN0000000054321");
        save();
        // The list picks up the new record without being reopened.
        waitFor(() -> list.getCount() == 1);

        manualEntry(3, "非道路移动机械");
        // The machine form has no plate search. The model and engine number are typed, and the
        // same search button opens the info block.
        fill(R.id.et_vehiclemodel, "CDJ001", R.id.et_engineno, "4TNV98-Z1");
        view(R.id.tv_search).performClick();
        waitFor(() -> view(R.id.ll_veh_info).getVisibility() == View.VISIBLE);
        fill(R.id.et_power, "75.5", R.id.et_syr, "成都建工", R.id.et_phone, "13800000001",
                R.id.et_driver, "孙七", R.id.et_driver_phone, "13800000002");
        save();
        waitFor(() -> list.getCount() == 2);
        // the rows are the records the server keeps, newest first
        DetectBasic machine = app.apiDetect().readBasic(((DetectRecord) list.getItemAtPosition(0)).id).blockingFirst();
        DetectBasic vehicle = app.apiDetect().readBasic(((DetectRecord) list.getItemAtPosition(1)).id).blockingFirst();
        // The machine's model, CDJ001, is what the server keeps as its plate number.
        assertEquals("CDJ001|3|孙七|13800000002|4TNV98-Z1", machine.getVeh().getPlatenumber() + "|" + machine.simple_detecttype
                + "|" + machine.getVeh().getDriver() + "|" + machine.getVeh().getDriver_phone() + "|" + machine.getVeh().getEngineno());
        assertEquals("川A54321|1|王五|2019-03-05", vehicle.getVeh().getPlatenumber() + "|" + vehicle.getVeh().getPlatecolor()
                + "|" + vehicle.getVeh().getOwner() + "|" + vehicle.getVeh().getRegisterdate_str());
    }

    @Test
    public void machineFormReloadsAFailedTypeListAndShowsTheStoredUsingFieldType() throws Exception {
        // the machine types can't be had at first: the list holds only the row to reload from
        PunishTest.serveWithout("machine_type");
        // server.reset after each serveWithout call lets the new serving rule take effect for the
        // next requests.
        server.reset();
        manualEntry(3, "非道路移动机械");
        Spinner type = view(R.id.sp_hpzl);
        // Code -999 marks the single reload row the spinner holds when the type list could not be
        // fetched.
        assertEquals(-999, ((CodeILabel) type.getItemAtPosition(0)).getCode());
        long settled = System.currentTimeMillis() + 500;
        // Moves the test clock 500 ms past now, so anything the screen schedules after the failure
        // has run before the list is served again.
        TestSupport.runClock(() -> System.currentTimeMillis() > settled);
        PunishTest.serveWithout(null);
        server.reset();
        // The selection is already 0, and setSelection to the current position fires no listener,
        // so the listener is called directly to request the reload.
        type.getOnItemSelectedListener().onItemSelected(type, type.getSelectedView(), 0, 0);
        // Seven entries mean the full machine type list arrived.
        waitFor(() -> type.getCount() == 7);

        // a stored machine whose using-field type is the first entry (建筑工地) shows that entry
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("CDJ001", 1, 0, ""));
        basic.simple_detecttype = 3;
        basic.usingfieldtype = 1;
        // usingfieldtype 1 is the code of the first using-field entry, which the spinner must
        // select once the stored record loads.
        int id = app.apiDetect().createBasic(basic).blockingFirst().id;
        // Opening by detectid loads the stored record instead of starting a new one.
        activity = Robolectric.buildActivity(AddDetectActivity.class, new Intent(app, AddDetectActivity.class).putExtra("detectid", id)).setup().get();
        waitFor(() -> view(R.id.ll_veh_info) != null && view(R.id.ll_veh_info).getVisibility() == View.VISIBLE
                && ((Spinner) view(R.id.sp_usingfield_type)).getCount() == 5);
        // The stored code 1 is matched against the five loaded entries, not taken as a position.
        assertEquals(1, ((CodeILabel) ((Spinner) view(R.id.sp_usingfield_type)).getSelectedItem()).getCode());
    }

    @Test
    public void vehicleLookupFillsTheForm() {
        stored();
        manualEntry(1, "柴油车自由加速法");
        searchPlate("川A12345");
        // a plate field types with its own keyboard from the start: focus raises no system keyboard
        assertFalse(new PlateEditText(activity).getShowSoftInputOnFocus());
        // The lookup result fills the form asynchronously, so the owner field is polled before the
        // other fields are read.
        waitFor(() -> text(R.id.et_syr).equals("王五"));
        assertEquals("LVIN0000000012345|赵六", text(R.id.et_vin) + "|" + text(R.id.et_driver));
        assertEquals("13800000000", text(R.id.et_driver_phone));
        assertEquals("2019-03-05", text(R.id.tv_djnf));
    }

    @Test
    public void shortPhoneAndFutureRegistrationAreRefusedThenTheRecordIsSavedWithMsgEvent() {
        DetectRecord created = stored();
        List<MsgEvent> events = new ArrayList<>();
        // Subscribes before the screen opens, so no event from the save can be missed.
        RxBus.getInstance().register(MsgEvent.class).subscribe(events::add);

        // Position 0 is passed along with the id; the event posted on save is checked below.
        Intent intent = new Intent(app, AddDetectActivity.class).putExtra("detectid", created.id).putExtra("position", 0);
        activity = Robolectric.buildActivity(AddDetectActivity.class, intent).setup().get();
        EditText phone = view(R.id.et_driver_phone);
        // The form is filled from the server once the stored phone shows.
        waitFor(() -> "13800000000".equals(phone.getText().toString()));

        // A seven-digit phone is refused by save with a toast, and nothing is sent.
        phone.setText("1380000");
        save();
        assertEquals("请输入正确的联系电话", ShadowToast.getTextOfLatestToast());

        phone.setText("13900000001");
        view(R.id.tv_djnf).performClick();
        LocalDate next = LocalDate.now().plusYears(1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one; next year's date lies in
        // the future.
        picker.updateDate(next.getYear(), next.getMonthValue() - 1, next.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button writes the picked date back into the field as yyyy-MM-dd, the form
        // LocalDate.toString gives.
        waitFor(() -> text(R.id.tv_djnf).equals(next.toString()));
        save();
        assertEquals("注册登记日期不能大于当前日期", ShadowToast.getTextOfLatestToast());
        // Neither refused save posted an event.
        assertTrue(events.isEmpty());

        // Setting the text directly skips the picker; a past date is accepted.
        fill(R.id.tv_djnf, "2019-03-06");
        save();
        waitFor(() -> !events.isEmpty());
        // Request 101 and type 102 are what the save posts for a record opened with an id.
        assertEquals(101, events.get(0).getRequest());
        assertEquals(102, events.get(0).getType());
        // Reading back from the server shows that the save sent both changed fields.
        DetectBasic kept = app.apiDetect().readBasic(created.id).blockingFirst();
        assertEquals("13900000001", kept.getVeh().getPhone());
        assertEquals("2019-03-06", kept.getVeh().getRegisterdate_str());
    }
}
