/*
 * Drives the photos of one record through Robolectric. setUp signs in, starts the upload service
 * on a fresh static queue, creates a record on the server, and loads the vehicle-usage dictionary.
 * checklist opens the picture screen from the record screen. shoot plays the camera's part: it
 * writes a JPEG to the requested output path, posts a saved result into the camera fragment's
 * LiveData, hands the camera's result back to the checklist, and waits until the picture is stored
 * and ApiServer holds its file. Tests call shoot repeatedly on one controller, so each call leaves
 * the checklist resumed for the next.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.qs.baseframe.BaseService;
import com.qs.baseframe.model.UploadInfo;
import com.qs.baseframe.ui.ActivityCameraX;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicVehcileUsage;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.AddDetectActivity;
import com.qs.movementdetect.ui.AddPictureActivity;
import com.qs.movementdetect.ui.ViewerActivity;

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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import standin.ApiServer;

/** Issue 12: photos of a record through the checklist, the in-app camera, the viewer and the upload. */
@RunWith(RobolectricTestRunner.class)
// real image decoding, so the camera screen can show the taken photo
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Comes from login; used for API calls and as the context of the intents built here.
     */
    private AppApplication app;
    /**
     * Kept so tearDown can destroy this test's upload service before the next test starts its own.
     */
    private ServiceController<AppService> service;
    /**
     * Created on the server in setUp; its id is what the record screen is opened with.
     */
    private DetectRecord record;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = TestSupport.login();
        service = startUploads(app);
        // createBasic's first emission is the stored record, which carries the server-assigned id
        // used everywhere below.
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A54321", 1, 1, "LVIN0000000054321"));
        basic.getVeh().platecolor = 1;
        basic.simple_detecttype = 1;
        record = app.apiDetect().createBasic(basic).blockingFirst();
        // the list screen holds the record and has loaded the dictionaries
        AppService.detectrecordList.clear();
        AppService.detectrecordList.addfirst(record);
        LiveData<List<DicVehcileUsage>> usage = DictRepo.getInstance().vehicleUsage();
        // The empty observer keeps the LiveData active, and the wait holds setup until a value has
        // arrived.
        usage.observeForever(u -> { });
        waitFor(() -> usage.getValue() != null);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** The service that signing in starts, serving a new upload queue. */
    static ServiceController<AppService> startUploads(AppApplication app) throws Exception {
        // the upload queue is static: a new one, served by this test's service
        Field queue = BaseService.class.getDeclaredField("Upload_queue");
        // The field is static and outlives a test, so each test gets a new queue with room for
        // 1000 uploads.
        queue.setAccessible(true);
        queue.set(null, new ArrayBlockingQueue<UploadInfo>(1000));
        // so are the file provider's roots, which lie in each test's own directory
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing the static cache makes the provider rebuild its roots against the current
        // test's directory.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Login leaves its start request recorded on the application; create then startCommand
        // (flags 0, start id 1) runs that service as the system would.
        return Robolectric.buildService(AppService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The checklist as the record screen's picture button opens it. */
    private ActivityController<AddPictureActivity> checklist() {
        Intent intent = new Intent(app, AddDetectActivity.class).putExtra("detectid", record.id);
        AddDetectActivity detect = Robolectric.buildActivity(AddDetectActivity.class, intent).setup().get();
        Intent[] started = {null};
        // The click sits inside the condition, so every check clicks again until a start is
        // recorded; the one-element array lets the lambda hand back the intent.
        waitFor(() -> {
            detect.findViewById(R.id.btn_picture).performClick();
            return (started[0] = shadowOf(detect).getNextStartedActivity()) != null;
        });
        return open(started[0]);
    }

    static ActivityController<AddPictureActivity> open(Intent checklist) {
        assertEquals(AddPictureActivity.class.getName(), checklist.getComponent().getClassName());
        // A copy of the intent is built so the caller's instance is not reused by the new
        // activity.
        ActivityController<AddPictureActivity> c = Robolectric.buildActivity(AddPictureActivity.class, new Intent(checklist)).setup();
        waitFor(() -> ((ListView) c.get().findViewById(R.id.lv)).getAdapter().getCount() > 0);
        return c;
    }

    /**
     * Picks a row and takes its photo: the camera screen opens, the lens's file lands where the
     * screen writes it, the screen's result reaches the checklist, which saves and uploads it.
     */
    static Picture shoot(ActivityController<AddPictureActivity> c, int row) throws Exception {
        AddPictureActivity pics = c.get();
        ListView lv = pics.findViewById(R.id.lv);
        // Clicking the row's text selects it; the current picture is kept so the wait below can
        // tell a new object by identity.
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv).performClick();
        PictureDesc desc = (PictureDesc) lv.getAdapter().getItem(row);
        Picture before = desc.picture;
        pics.findViewById(R.id.btn_search).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(pics).getNextStartedActivityForResult();
        // resolveActivity proves the request really reaches the in-app camera screen.
        assertEquals(ActivityCameraX.class.getName(), forResult.intent.resolveActivity(pics.getPackageManager()).getClassName());
        // The checklist is paused and stopped, as happens while the camera screen covers it.
        c.pause().stop();

        ActivityCameraX camera = Robolectric.buildActivity(ActivityCameraX.class, new Intent(forResult.intent)).setup().get();
        camera.findViewById(R.id.fab_take_picture).performClick();
        // the lens: a JPEG where the screen writes, and the saved-file result CameraX reports
        File file = new File(forResult.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Field fragment = ActivityCameraX.class.getDeclaredField("fragmentCamera");
        fragment.setAccessible(true);
        Object lens = fragment.get(camera);
        // mCameraResult is declared on the fragment's superclass, not on the fragment's own class.
        Field result = lens.getClass().getSuperclass().getDeclaredField("mCameraResult");
        result.setAccessible(true);
        Constructor<?> saved = Class.forName(ActivityCameraX.class.getName() + "$FragmentCamera$CameraResult").getConstructor(boolean.class, Uri.class);
        saved.setAccessible(true);
        ((MutableLiveData<Object>) result.get(lens)).setValue(saved.newInstance(true, Utils.getUri(pics, file)));
        assertTrue(camera.findViewById(R.id.fab_take_picture).isEnabled());
        camera.findViewById(R.id.fab_take_picture).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // The original request intent is passed with the result so the checklist can match it;
        // restart and resume bring it back to the foreground.
        shadowOf(pics).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        c.restart().resume();
        // The first wait proves a new picture for this file was saved; the second proves the
        // upload reached the server, whose files are keyed by URL.
        waitFor(() -> desc.picture != before && desc.picture.getPictureurl().endsWith(file.getName()));
        waitFor(() -> ApiServer.start().files.containsKey(desc.picture.getPictureurl()));
        return desc.picture;
    }

    /** Before its camera is bound, the camera screen gives the take button back; a rotation keeps one camera. */
    @Test
    public void theCameraScreenBeforeItsCameraIsBoundAndAfterARotation() {
        // No camera is bound under Robolectric, so the click must still hand the button back once
        // the main looper has run.
        ActivityController<ActivityCameraX> c = Robolectric.buildActivity(ActivityCameraX.class, new Intent(app, ActivityCameraX.class)).setup();
        c.get().findViewById(R.id.fab_take_picture).performClick();
        TestSupport.runMainLooper();
        assertTrue(c.get().findViewById(R.id.fab_take_picture).isEnabled());
        c.recreate();
        // After recreate there is exactly one fragment, so the rotation did not add a second
        // camera.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void twoPhotosAreStoredAndUploadedARetakeReplacesOneAndTheViewerShowsThem() throws Exception {
        ActivityController<AddPictureActivity> c = checklist();
        Picture first = shoot(c, 0);
        Picture second = shoot(c, 1);
        assertEquals(2, app.apiDetect().readBasic(record.id).blockingFirst().getPics().size());
        assertEquals("车辆左前方45度照片", first.getDescription());

        // Retaking row 0 keeps its picture id, gets a new URL, and leaves two pictures on the
        // server: the photo is replaced, not added.
        Picture retaken = shoot(c, 0);
        assertEquals(first.getPictureid(), retaken.getPictureid());
        assertNotEquals(first.getPictureurl(), retaken.getPictureurl());
        ArrayList<Picture> stored = app.apiDetect().readBasic(record.id).blockingFirst().getPics();
        assertEquals(2, stored.size());
        assertTrue(stored.stream().anyMatch(p -> p.getPictureurl().equals(retaken.getPictureurl())));
        assertTrue(stored.stream().anyMatch(p -> p.getPictureurl().equals(second.getPictureurl())));

        // the row's "查看" opens the viewer with both photos
        AddPictureActivity pics = c.get();
        ListView lv = pics.findViewById(R.id.lv);
        // Clicking row 1's status opens the viewer on both photos, starting at page 1, the row
        // that was clicked.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_status).performClick();
        Intent view = shadowOf(pics).getNextStartedActivityForResult().intent;
        assertEquals(ViewerActivity.class.getName(), view.getComponent().getClassName());
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup().get();
        ViewPager pager = viewer.findViewById(R.id.vp_photo);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("检测过程照片", viewer.getTitle().toString());
    }
}
