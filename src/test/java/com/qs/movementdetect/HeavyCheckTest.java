/*
 * Drives the heavy-vehicle check end to end under Robolectric against an in-process ApiServer.
 * setUp logs in, starts the upload service and creates the one detection record every test works
 * on; tearDown destroys the service and restores the server's routes. The first test sets the
 * form's spinners to a failing result, takes photos through the checklist screen and checks that
 * saving is refused until each failed item has its photo, then reads the stored check back. The
 * second signs both signatures on the pad, saves the confirmation and checks the bus event, the
 * stored paths and the uploaded PNG bytes. Screens load asynchronously, so the helpers poll with
 * waitFor.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.PhotoTest.open;
import static com.qs.movementdetect.PhotoTest.shoot;
import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.qs.baseframe.ui.WritePadActivity;
import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectHeavy;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.AddDetectActivity;
import com.qs.movementdetect.ui.AddHeavyActivity;
import com.qs.movementdetect.ui.AddHeavyPicActivity;
import com.qs.movementdetect.ui.AddPictureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.disposables.Disposable;
import standin.ApiServer;

/** Issue 13: the heavy-vehicle check with its photos, and both signatures drawn on the pad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeavyCheckTest {
    /**
     * Kept so tests can reset it and read the files uploaded to it.
     */
    private ApiServer server;
    private AppApplication app;
    private ServiceController<AppService> service;
    private DetectRecord record;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        app = TestSupport.login();
        // The upload service must run for photo and signature files to reach server.files;
        // tearDown destroys it.
        service = PhotoTest.startUploads(app);
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A67890", 1, 2, "LVIN0000000067890"));
        basic.getVeh().platecolor = 2;
        basic.simple_detecttype = 4;
        // Created through the API before any screen opens, so every test starts from one stored
        // record whose id is handed to the screens.
        record = app.apiDetect().createBasic(basic).blockingFirst();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        // Undoes the serveWithout("picturedesc") call of the refusal test so that the removed
        // route does not carry into later tests.
        PunishTest.serveWithout(null);
    }

    /** The address the first thumbnail of a photo strip asks Glide for. */
    static Object thumbnail(ViewGroup strip) {
        // Reads the Glide target kept in the first child's view tag and pulls its private model
        // field by reflection. The strip must already have a child loaded through Glide, or
        // getChildAt(0) or the tag is null.
        return ReflectionHelpers.getField(strip.getChildAt(0).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model");
    }

    /**
     * The list screen has loaded the dictionaries (on Robolectric an empty spinner of the
     * vehicle's form would fire its listener with no item).
     */
    private static void dictionaries() {
        DictRepo dicts = DictRepo.getInstance();
        // Observing each dictionary forever makes its LiveData active so it loads; waitFor then
        // polls until a value arrives. These observers are never removed.
        for (LiveData<?> dict : Arrays.asList(dicts.plateColor(), dicts.powerTypes(), dicts.emissionStand(), dicts.vehicleUsage())) {
            dict.observeForever(d -> { });
            waitFor(() -> dict.getValue() != null);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String save(Activity activity) {
        // Reset first so the wait below sees only the toast raised by this save and not one left
        // from an earlier step.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Saving is asynchronous, and the toast is the only signal that it finished or was
        // refused.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the photo checklist from the form, takes the named photos and hands the list back. */
    private static void photos(AddHeavyActivity form, String... names) throws Exception {
        // A one-element array, because the lambda can only assign through an effectively final
        // reference.
        Intent[] started = {null};
        // The click is repeated on every poll until the form records a started activity.
        waitFor(() -> {
            form.findViewById(R.id.iv_camera).performClick();
            return (started[0] = shadowOf(form).getNextStartedActivity()) != null;
        });
        // The checklist is opened with status 30000, the same code the second test stores as a
        // photo's picturetypecode.
        assertEquals(30000, started[0].getIntExtra("status", 0));
        ActivityController<AddPictureActivity> c = open(started[0]);
        ListView lv = c.get().findViewById(R.id.lv);
        // Every row's description is compared with each name, so a name with no row is skipped
        // silently and a name on two rows is shot twice.
        for (String name : names)
            for (int row = 0; row < lv.getAdapter().getCount(); row++)
                if (((PictureDesc) lv.getAdapter().getItem(row)).getDescription().equals(name)) shoot(c, row);
        // Delivers the checklist's result intent to the form as RESULT_OK, as if the checklist had
        // returned with its photos.
        shadowOf(form).receiveResult(started[0], Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
    }

    @Test
    public void aFailedItemWithoutItsPhotoIsRefusedAndWithBothPhotosTheCheckIsStored() throws Exception {
        dictionaries();
        // the record screen's heavy-check button
        AddDetectActivity detect = Robolectric.buildActivity(AddDetectActivity.class,
                new Intent(app, AddDetectActivity.class).putExtra("detectid", record.id)).setup().get();
        // The button only turns visible after the record has loaded.
        waitFor(() -> detect.findViewById(R.id.btn_heavy).getVisibility() == View.VISIBLE);
        detect.findViewById(R.id.btn_heavy).performClick();
        Intent intent = shadowOf(detect).getNextStartedActivity();
        AddHeavyActivity form = Robolectric.buildActivity(AddHeavyActivity.class, intent).setup().get();
        // Waits until the form has filled sp_rlzl before any spinner is changed.
        waitFor(() -> ((Spinner) form.findViewById(R.id.sp_rlzl)).getSelectedItem() != null);

        // Four items go to position 1, the urea can and temperature sensor to position 2; the
        // stored values checked below show those two saved as 2, and the result reads 不合格 once the
        // selections apply.
        for (int id : new int[]{R.id.sp_obdlightnormoal, R.id.sp_obdcover, R.id.sp_iscut, R.id.sp_aftertreatment_worn})
            ((Spinner) form.findViewById(id)).setSelection(1);
        ((Spinner) form.findViewById(R.id.sp_ureacan)).setSelection(2);
        ((Spinner) form.findViewById(R.id.sp_tempsensor)).setSelection(2);
        waitFor(() -> text(form, R.id.tv_result).equals("不合格"));

        // the two required photos and the urea can's, but not the temperature sensor's
        photos(form, "车辆正面照片", "车辆铭牌照片", "尿素箱照片");
        // The refusal names only the temperature sensor photo, which shows the urea can photo
        // satisfied its own failed item.
        assertEquals("\n请完成 温度传感器照片 拍摄", save(form));
        photos(form, "温度传感器照片");
        assertEquals("保存成功", save(form));

        // Read back through the API: ureacan and tempsensor hold 2, aftertreatment_check is 2, and
        // all four photos are stored.
        DetectHeavy stored = app.apiDetect().readDetectHeavy(record.id).blockingFirst();
        assertEquals(2, stored.getUreacan());
        assertEquals(2, stored.getTempsensor());
        assertEquals(2, stored.getAftertreatment_check());
        assertEquals(4, stored.getPics().size());
        // A successful save moves on to the confirmation screen for the same record id.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(AddHeavyPicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(record.id, next.getIntExtra("detectId", 0));
    }

    /** Taps a signature, draws a stroke on the pad and saves it; returns the PNG's path. */
    private String sign(AddHeavyPicActivity confirm, int id, float y) {
        // Finds the pad's drawing view as the first child of tablet_view and dispatches one
        // stroke: DOWN at the first point, MOVE at the middle two, UP at the last, 10 ms apart
        // with the same downTime t. The pad's result goes back to confirm before the path is
        // returned.
        confirm.findViewById(id).performClick();
        ShadowActivity.IntentForResult pad = shadowOf(confirm).getNextStartedActivityForResult();
        // resolveActivity shows the request really reaches WritePadActivity, whatever way confirm
        // built the intent.
        assertEquals(WritePadActivity.class.getName(), pad.intent.resolveActivity(app.getPackageManager()).getClassName());
        WritePadActivity writer = Robolectric.buildActivity(WritePadActivity.class, new Intent(pad.intent)).setup().get();
        View view = ((FrameLayout) writer.findViewById(R.id.tablet_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // For y = 120 the points are (40,120), (160,180), (300,90) and (420,120); the y offset
        // makes the two signatures differ.
        float[][] stroke = {{40, y}, {160, y + 60}, {300, y - 30}, {420, y}};
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, stroke[i][0], stroke[i][1], 0));
        }
        shadowOf(writer).clickMenuItem(R.id.menu_save);
        // The pad must report RESULT_OK before its intent is passed on to confirm.
        assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
        Intent result = shadowOf(writer).getResultIntent();
        shadowOf(confirm).receiveResult(pad.intent, Activity.RESULT_OK, result);
        return result.getStringExtra("PARAM_SIGN_PATH");
    }

    @Test
    public void bothSignaturesDrawnOnThePadReachTheRecordAndTheStore() throws Exception {
        // Seeds the store directly: a heavy check with aftertreatment_check 1 and one front photo
        // of type 30000, so the form opens with a stored photo.
        DetectHeavy heavy = new DetectHeavy();
        heavy.setDid(record.id);
        heavy.setAftertreatment_check(1);
        app.apiDetect().createDetectHeavy(heavy).blockingFirst();
        Picture front = new Picture();
        front.setPicturetypecode(30000);
        front.setDesccode(1);
        front.setDescription("车辆正面照片");
        front.setPictureurl("zhangsan/" + record.id + "/front.jpg");
        app.apiDetect().pictureCreate(record.id, front).blockingFirst();
        // Expected thumbnail address: the image host followed by the relative picture URL stored
        // above.
        String frontUrl = "http://qslujian.img.example/zhangsan/" + record.id + "/front.jpg";
        List<MsgEvent> events = new ArrayList<>();
        // Collects every bus event from here on; this subscription is never disposed.
        RxBus.getInstance().register(MsgEvent.class).subscribe(events::add);
        // The controller is kept so the form can be destroyed later and its bus subscription
        // checked.
        ActivityController<AddHeavyActivity> opened = Robolectric.buildActivity(AddHeavyActivity.class, new Intent(app, AddHeavyActivity.class)
                .putExtra("detectBasic", app.apiDetect().readBasic(record.id).blockingFirst())).setup();
        AddHeavyActivity form = opened.get();
        // the stored photo's thumbnail is fetched from the image host
        ViewGroup strip = form.findViewById(R.id.photo_grid_container);
        // Thumbnails load asynchronously; the strip must hold exactly the one stored photo.
        waitFor(() -> strip.getChildCount() == 1);
        assertEquals(frontUrl, thumbnail(strip));

        // as the heavy form opens it after saving
        AddHeavyPicActivity confirm = Robolectric.buildActivity(AddHeavyPicActivity.class,
                new Intent(app, AddHeavyPicActivity.class).putExtra("detectId", record.id)).setup().get();
        // The screen fills the result text only after reading the record.
        waitFor(() -> text(confirm, R.id.tv_result).equals("合格"));
        // The offsets 120 and 300 give the two signatures different strokes and so different
        // files.
        String driver = sign(confirm, R.id.iv_sign_driver, 120);
        String inspector = sign(confirm, R.id.iv_sign_detect, 300);
        assertEquals("保存成功", save(confirm));
        // Saving posts request 103 on the bus; the still-open form then finishes too, which the
        // wait below confirms.
        waitFor(() -> !events.isEmpty());
        assertEquals(103, events.get(0).getRequest());
        assertTrue(confirm.isFinishing());
        waitFor(form::isFinishing);
        // closed, the form no longer listens on the bus
        opened.pause().stop().destroy();
        // The form's private subscribe field holds its bus subscription, which destroy must have
        // disposed.
        assertTrue(((Disposable) ReflectionHelpers.getField(form, "subscribe")).isDisposed());

        DetectBasic stored = app.apiDetect().readBasic(record.id).blockingFirst();
        // Each stored path is the account prefix, the record id and the local PNG's file name.
        assertEquals("zhangsan/" + record.id + "/" + new File(driver).getName(), stored.sign_driver);
        assertEquals("zhangsan/" + record.id + "/" + new File(inspector).getName(), stored.sign_detect);
        // 900 is the status the record must reach once both signatures are saved.
        assertEquals(900, stored.getStatus());
        for (String key : Arrays.asList(stored.sign_driver, stored.sign_detect)) {
            // The uploads run asynchronously, so each key is polled until the server holds it,
            // then its first four bytes must be the PNG signature.
            waitFor(() -> server.files.containsKey(key));
            // a PNG
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(server.files.get(key), 4));
        }

        // the finished record's screen shows the photo from the image host too
        dictionaries();
        // Reopening the record screen must show the same stored thumbnail as the heavy form.
        AddDetectActivity detect = Robolectric.buildActivity(AddDetectActivity.class,
                new Intent(app, AddDetectActivity.class).putExtra("detectid", record.id)).setup().get();
        waitFor(() -> detect.findViewById(R.id.photo_grid_container) != null
                && ((ViewGroup) detect.findViewById(R.id.photo_grid_container)).getChildCount() == 1);
        assertEquals(frontUrl, thumbnail(detect.findViewById(R.id.photo_grid_container)));
    }

    @Test
    public void aSaveWithoutItsRecordOrPhotoChecklistIsRefused() throws Exception {
        // a confirmation whose record can't be read (-404)
        AddHeavyPicActivity missing = Robolectric.buildActivity(AddHeavyPicActivity.class,
                new Intent(app, AddHeavyPicActivity.class).putExtra("detectId", 9999)).setup().get();
        // Record 9999 does not exist, so the save is refused with a message instead of writing.
        assertEquals("未找到检测记录，无法保存", save(missing));

        // a heavy form whose photo checklist doesn't arrive: the server knows no photo descriptions
        DetectBasic basic = app.apiDetect().readBasic(record.id).blockingFirst();
        // Removing the route, resetting the server and clearing the DictRepo singleton force the
        // form to fetch photo descriptions again rather than reuse cached ones.
        PunishTest.serveWithout("picturedesc");
        server.reset();
        ReflectionHelpers.setStaticField(DictRepo.class, "instance", null);
        AddHeavyActivity form = Robolectric.buildActivity(AddHeavyActivity.class,
                new Intent(app, AddHeavyActivity.class).putExtra("detectBasic", basic)).setup().get();
        // With no checklist loaded the save is refused with a wait message.
        assertEquals("正在获取拍照列表，请稍后", save(form));
    }

    @Test
    public void descriptionsWithTheSameCodeSortAsEqual() {
        PictureDesc a = new PictureDesc(30000, 3, "车辆正面照片"), b = new PictureDesc(30000, 3, "车辆正面照片");
        // Equal codes must compare as 0 in both directions, as compareTo requires for a consistent
        // sort.
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
    }
}
