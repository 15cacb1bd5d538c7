package tmpscreens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.R;
import com.qs.movementdetect.camera.PlateActivity;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.ui.*;
import com.qs.baseframe.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeTmpTest {
    void pump() throws Exception {
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
    }

    void login() throws Exception {
        try { standin.ApiServer.start(); } catch (IllegalStateException e) { }
        AppApplication app = AppApplication.instance();
        app.setUsername("zhangsan");
        app.setPassword("zs123456");
        app.updateUserInfo(app.apiUser().init("dev1").blockingFirst());
        pump();
    }

    @Test
    public void createVehicle() throws Exception {
        login();
        AppApplication.instance().saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(1, "x"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddDetectActivity.class)
                .putExtra("platenumber", "川A12345").putExtra("platetypecode", "");
        AddDetectActivity a = Robolectric.buildActivity(AddDetectActivity.class, i).setup().get();
        pump();
        assertEquals("川A12345", ((TextView) a.findViewById(R.id.plate_number)).getText().toString());
        a.findViewById(R.id.tv_search).performClick();
        pump();
        System.out.println("TOAST1 " + ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_veh_info).getVisibility());
        ((EditText) a.findViewById(R.id.et_syr)).setText("owner");
        ((EditText) a.findViewById(R.id.et_driver)).setText("drv");
        ((EditText) a.findViewById(R.id.et_driver_phone)).setText("1380000000");
        ((TextView) a.findViewById(R.id.tv_djnf)).setText("2020-01-01");
        ((EditText) a.findViewById(R.id.et_vin)).setText("LVIN1234567890123");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        pump();
        System.out.println("TOAST2 " + ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_driver_phone)).setText("13800000000");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        pump();
        System.out.println("TOAST3 " + ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_picture).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_detect).getVisibility());
        assertFalse(a.findViewById(R.id.plate_number).isEnabled());
        a.findViewById(R.id.btn_picture).performClick();
        pump();
        a.findViewById(R.id.btn_picture).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + next.getExtras());
    }

    @Test
    public void machine() throws Exception {
        login();
        AppApplication.instance().saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(13, "x"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddDetectActivity.class)
                .putExtra("platenumber", "").putExtra("platetypecode", "");
        AddDetectActivity a = Robolectric.buildActivity(AddDetectActivity.class, i).setup().get();
        pump();
        assertNotNull(a.findViewById(R.id.et_engineno));
    }

    @Test
    public void heavyInflates() throws Exception {
        login();
        AppApplication.instance().saveConfig("PREF_SIMPLE_DETECT_TYPE", new DicSimpleDetectType(4, "x"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddDetectActivity.class)
                .putExtra("platenumber", "").putExtra("platetypecode", "");
        AddDetectActivity a = Robolectric.buildActivity(AddDetectActivity.class, i).setup().get();
        pump();
        assertNotNull(a.findViewById(R.id.sp_ureavalve));
    }

    @Test
    public void viewerAndSampleAndPlate() throws Exception {
        PictureDesc d = new PictureDesc(20000, 1, "front");
        d.picture = new Picture();
        d.picture.setPictureurl("u/1/a.jpg");
        ArrayList<PictureDesc> list = new ArrayList<>();
        list.add(new PictureDesc(20000, 2, "none"));
        list.add(d);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("rrid", 1).putExtra("index", 0).putExtra("picDescList", list).putExtra("editable", false);
        ViewerActivity v = Robolectric.buildActivity(ViewerActivity.class, i).setup().get();
        assertEquals("front", v.getTitle().toString());
        Intent s = new Intent(RuntimeEnvironment.getApplication(), ViewSampleActivity.class).putExtra("desc", "d").putExtra("sample", "samples/20000_1.png");
        Robolectric.buildActivity(ViewSampleActivity.class, s).setup();
        Robolectric.buildActivity(PlateActivity.class).setup();
    }
}
