package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.lifecycle.LiveData;

import com.qs.baseframe.utils.rxbus.MsgEvent;
import com.qs.baseframe.utils.rxbus.RxBus;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicVehcileUsage;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.AddDetectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 7: a road-vehicle record opened from the list, refused and then saved through AddDetectActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddDetectTest {

    @Test
    public void shortPhoneIsRefusedAndAFullOneIsSavedWithMsgEvent() {
        TestSupport.server();
        AppApplication app = TestSupport.login();
        // the list screen has loaded the dictionaries before a record is opened (on Robolectric an
        // empty usage spinner would fire its listener with no item)
        LiveData<List<DicVehcileUsage>> usage = DictRepo.getInstance().vehicleUsage();
        usage.observeForever(u -> { });
        waitFor(() -> usage.getValue() != null);
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A12345", 1, 1, "LVIN0000000012345"));
        basic.getVeh().platecolor = 1;
        basic.getVeh().setOwner("王五");
        basic.getVeh().setDriver("赵六");
        basic.getVeh().setPhone("13800000000");
        basic.getVeh().setRegisterdate("2019-03-05");
        basic.simple_detecttype = 1;
        DetectRecord created = app.apiDetect().createBasic(basic).blockingFirst();
        List<MsgEvent> events = new ArrayList<>();
        RxBus.getInstance().register(MsgEvent.class).subscribe(events::add);

        Intent intent = new Intent(app, AddDetectActivity.class).putExtra("detectid", created.id).putExtra("position", 0);
        AddDetectActivity activity = Robolectric.buildActivity(AddDetectActivity.class, intent).setup().get();
        EditText phone = activity.findViewById(R.id.et_driver_phone);
        waitFor(() -> "13800000000".equals(phone.getText().toString()));

        phone.setText("1380000");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("请输入正确的联系电话"));

        phone.setText("13900000001");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        waitFor(() -> !events.isEmpty());
        assertEquals(101, events.get(0).getRequest());
        assertEquals(102, events.get(0).getType());
        assertEquals("13900000001", app.apiDetect().readBasic(created.id).blockingFirst().getVeh().getPhone());
    }
}
