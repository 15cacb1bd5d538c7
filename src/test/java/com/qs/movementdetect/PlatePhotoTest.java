package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.baidu.location.BDLocation;
import com.qs.baseframe.model.IntentAction;
import com.qs.movementdetect.camera.PlateActivity;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.camera.PlateSurfaceView;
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
import java.lang.reflect.Field;

import standin.ApiServer;

/** Issue 17: menu_add on the list, the site's radius, and the plate photo screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatePhotoTest.PhotoCamera.class)
public class PlatePhotoTest {

    /** The camera hands over a real JPEG, as a device camera does (Robolectric's gives no bytes). */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (callback != null) callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @After
    public void tearDown() {
        AppService.sLocation = null;
    }

    /** Signs in, puts the service's fix at lat/lng and chooses menu_add on the list. */
    private Intent addAt(double lat, double lng) throws Exception {
        TestSupport.server();
        TestSupport.login();
        AppApplication.instance().saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "柴油车自由加速法"));
        BDLocation fix = new BDLocation();
        for (String[] f : new String[][]{{"latitude", "" + lat}, {"longitude", "" + lng}}) {
            Field field = BDLocation.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.setDouble(fix, Double.parseDouble(f[1]));
        }
        AppService.sLocation = fix;
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(IntentAction.ACT_PAGE_MAIN)).setup().get();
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
    }

    /** Takes a photo on the plate screen and returns the record screen it opens as it closes. */
    private Intent photo(Intent next) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PlateActivity plate = Robolectric.buildActivity(PlateActivity.class, next).setup().get();
        PlateSurfaceView preview = plate.findViewById(R.id.surface_view);
        preview.surfaceCreated(preview.getHolder());
        plate.findViewById(R.id.img_photo).performClick();
        waitFor(plate::isFinishing);
        Intent record = shadowOf(plate).getNextStartedActivity();
        assertEquals(AddDetectActivity.class.getName(), record.getComponent().getClassName());
        return record;
    }
}
