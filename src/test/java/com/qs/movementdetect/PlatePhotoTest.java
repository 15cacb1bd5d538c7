/*
 * Tests adding a record from the main list's menu: addAt signs in, fixes AppService's location,
 * and picks menu_add. A fix far from the site leads to settings; a near one leads to the plate
 * photo screen. The PhotoCamera shadow, registered through @Config, replaces Robolectric's camera.
 * Its open can fail, its parameters can lack a flash, focus succeeds at once, and takePicture
 * delivers real JPEG bytes. The helpers build VinActivity or PlateActivity from the menu's intent
 * and start the preview surface by hand. The static flags are reset in tearDown so they never leak
 * into the next test.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.baidu.location.BDLocation;
import com.qs.baseframe.model.IntentAction;
import com.qs.movementdetect.camera.PlateActivity;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.camera.PvinSurfaceView;
import com.qs.movementdetect.camera.VinActivity;
import com.qs.movementdetect.ui.ActivitySettings;
import com.qs.movementdetect.ui.AddDetectActivity;
import com.qs.movementdetect.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import standin.ApiServer;

/** Issue 17: menu_add on the list, the site's radius, and the plate photo screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatePhotoTest.PhotoCamera.class)
public class PlatePhotoTest {

    /** The camera hands over a real JPEG, as a device camera does (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /** A camera held by another app (it cannot be opened), and one without a flash. */
        static boolean busy, noFlash;
        /**
         * Robolectric injects the Camera this shadow belongs to; it is passed back in the
         * callbacks.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open() {
            // Throwing here is how a camera held elsewhere shows up; otherwise opening is left to
            // ShadowCamera.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Without the flash-mode key, getFlashMode on these parameters has nothing to return.
            if (noFlash) parameters.remove("flash-mode");
            return parameters;
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Focus reports success at once on the calling thread; a null callback is ignored.
            if (callback != null) callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, with a 1600×900 image at quality 90; the shutter
            // and raw callbacks are never called.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @After
    public void tearDown() {
        // Both values are static and outlive the test, so they are reset after each test.
        AppService.sLocation = null;
        PhotoCamera.busy = PhotoCamera.noFlash = false;
    }

    /** Signs in, puts the service's fix at lat/lng and chooses menu_add on the list. */
    private Intent addAt(double lat, double lng) throws Exception {
        TestSupport.server();
        TestSupport.login();
        AppApplication.instance().saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "柴油车自由加速法"));
        BDLocation fix = new BDLocation();
        // Each name/value pair is written into BDLocation's field of that name by reflection, the
        // value parsed back to a double.
        for (String[] f : new String[][]{{"latitude", "" + lat}, {"longitude", "" + lng}}) {
            Field field = BDLocation.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setDouble(fix, Double.parseDouble(f[1]));
        }
        AppService.sLocation = fix;
        // Gives the app an external storage directory, under which the photo screens keep their
        // folder.
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(IntentAction.ACT_PAGE_MAIN)).setup().get();
        // The menu handler is called directly; the next started activity is either settings or the
        // plate screen.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void outsideTheSiteRadiusSendsTheUserToSettings() throws Exception {
        // 0.03 degrees of latitude is about 3.3 km from the site
        Intent next = addAt(30.6871, 104.0817);
        assertEquals(ActivitySettings.class.getName(), next.getComponent().getClassName());
        assertEquals("位置发生偏移，请重新配置检测地点", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void insideTheRadiusPlatePhotoOrManualEntryOpensTheRecord() throws Exception {
        // 0.01 degrees of latitude is about 1.1 km from the site
        Intent next = addAt(30.6671, 104.0817);
        assertEquals(PlateActivity.class.getName(), next.getComponent().getClassName());

        // typing the plate opens the record screen with no plate
        PlateActivity plate = Robolectric.buildActivity(PlateActivity.class, next).setup().get();
        // img_next skips the photo: the record opens with empty plate extras, and the plate screen
        // closes.
        plate.findViewById(R.id.img_next).performClick();
        Intent record = shadowOf(plate).getNextStartedActivity();
        assertEquals(AddDetectActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("", record.getStringExtra("platenumber"));
        assertEquals("", record.getStringExtra("platetypecode"));
        assertTrue(plate.isFinishing());

        // a photo is cropped to the mask and posted: the record opens with the plate recognised
        ApiServer.start().plateSeen = new String[]{"川A12345", "02"};
        record = photo(next);
        assertEquals("川A12345", record.getStringExtra("platenumber"));
        assertEquals("02", record.getStringExtra("platetypecode"));

        // or with no plate when nothing was recognised
        ApiServer.start().plateSeen = null;
        record = photo(next);
        assertEquals("", record.getStringExtra("platenumber"));
        assertEquals("", record.getStringExtra("platetypecode"));

        // the screen of Android 9 and older crops its own mask of the same photo
        ApiServer.start().plateSeen = new String[]{"川A12345", "02"};
        // The older screen is opened from the same menu intent, so it takes the same extras.
        assertEquals("川A12345", photo(VinActivity.class, next).getStringExtra("platenumber"));
        // an error page in place of the answer opens the record with no plate
        ApiServer.start().plateSeen = new String[0];
        assertEquals("", photo(next).getStringExtra("platenumber"));
    }

    /** On either screen a busy camera, or a photo that cannot be written, fails and keeps the screen. */
    @Test
    public void aBusyCameraOrAnUnwritablePhotoFailsAndKeepsTheScreen() throws Exception {
        Intent next = addAt(30.6671, 104.0817);
        File folder = new File(Environment.getExternalStorageDirectory(), "cbx");
        // Each screen is run twice, once with a busy camera and once with the folder path taken.
        // createNewFile and delete must both succeed, so the path is free before each run and free
        // again for the next screen.
        for (Class<? extends VinActivity> screen : List.of(VinActivity.class, PlateActivity.class)) {
            PhotoCamera.busy = true;
            failedPhoto(screen, next);
            PhotoCamera.busy = false;
            // a file where the photo's folder belongs
            assertTrue(folder.createNewFile());
            failedPhoto(screen, next);
            assertTrue(folder.delete());
        }
    }

    /** On either screen the flash button of a camera without a flash leaves the light off. */
    @Test
    public void aCameraWithoutAFlashKeepsItsLightOff() throws Exception {
        Intent next = addAt(30.6671, 104.0817);
        // The device reports a flash while the camera parameters have none, so the click must keep
        // the screen open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        PhotoCamera.noFlash = true;
        for (Class<? extends VinActivity> screen : List.of(VinActivity.class, PlateActivity.class)) {
            VinActivity vin = open(screen, next);
            vin.findViewById(R.id.img_flash).performClick();
            assertFalse(vin.isFinishing());
        }
    }

    private void failedPhoto(Class<? extends VinActivity> screen, Intent next) {
        VinActivity vin = open(screen, next);
        vin.findViewById(R.id.img_photo).performClick();
        // A failed photo shows its toast, leaves the photo button visible, and keeps the screen
        // open.
        assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, vin.findViewById(R.id.img_photo).getVisibility());
        assertFalse(vin.isFinishing());
    }

    /** The photo screen with its camera open. */
    private VinActivity open(Class<? extends VinActivity> screen, Intent next) {
        // Camera support is declared before the screen is built, which the screen may check when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The menu intent is copied and redirected, so either screen gets the same extras.
        VinActivity vin = Robolectric.buildActivity(screen, new Intent(next).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        PvinSurfaceView preview = vin.findViewById(R.id.surface_view);
        // surfaceCreated is called directly so the preview runs its surface setup.
        preview.surfaceCreated(preview.getHolder());
        return vin;
    }

    /** Takes a photo on the plate screen and returns the record screen it opens as it closes. */
    private Intent photo(Intent next) {
        return photo(PlateActivity.class, next);
    }

    /** The same on the given photo screen. */
    private Intent photo(Class<? extends VinActivity> screen, Intent next) {
        VinActivity plate = open(screen, next);
        // The screen closes once the recognition answer arrives; the record screen it started is
        // checked and returned.
        plate.findViewById(R.id.img_photo).performClick();
        waitFor(plate::isFinishing);
        Intent record = shadowOf(plate).getNextStartedActivity();
        assertEquals(AddDetectActivity.class.getName(), record.getComponent().getClassName());
        return record;
    }
}
