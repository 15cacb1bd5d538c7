/*
 * Drives the punishment form end to end under Robolectric against the test server. punishIntent
 * signs in, creates a detection record with a failing smoke result through the API, opens the main
 * list and captures the intent its punish button starts. open, fill and save then work the form
 * the way a user would, and stored reads back what the server holds for the record. punishIntent
 * must run first in every test, because it sets app and did, which stored depends on. tearDown
 * undoes the scheduler hook and the reduced server data that the last test installs with
 * serveWithout.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.login;
import static com.qs.movementdetect.TestSupport.server;
import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.qs.baseframe.BaseApplication;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.Picture;
import com.qs.movementdetect.model.PictureDesc;
import com.qs.movementdetect.model.PunishData;
import com.qs.movementdetect.model.result.DetectResultFaopasmoke;
import com.qs.movementdetect.repo.DictRepo;
import com.qs.movementdetect.ui.AddPictureActivity;
import com.qs.movementdetect.ui.MainActivity;
import com.qs.movementdetect.ui.PunishActivity;
import com.zalrafen.restfulapi.errors.ApiException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** Punishment / exemption order, opened from a failed record's punish button on the main list. */
@RunWith(RobolectricTestRunner.class)
public class PunishTest {
    /**
     * Set by punishIntent's login and used by stored, so it stays null until punishIntent has run.
     */
    private AppApplication app;
    /**
     * Id of the record created in punishIntent; stored reads the order under it and the captured
     * intent must carry the same id.
     */
    private int did;

    @After
    public void tearDown() throws IOException {
        // Resets the io scheduler hook again in case a test failed inside punishIntent before its
        // own reset ran.
        RxJavaPlugins.reset();
        // Restores the full server data and empties the HTTP cache, so the next test never sees a
        // dictionary removed by this one.
        serveWithout(null);
    }

    /**
     * From its next reset the stand-in serves no such dictionary (with null, all of its data
     * again); the app's HTTP cache forgets the answers it keeps, the refusals too.
     */
    static void serveWithout(String dict) throws IOException {
        // With null the property is cleared and the server falls back to its default data file.
        if (dict == null) {
            System.clearProperty("standin.data");
        } else {
            ObjectMapper mapper = new ObjectMapper();
            // Expects stubs/data.json to hold an object under "dict"; if it is absent, data.get
            // returns null and the cast and remove fail. For example, serveWithout("picturedesc")
            // writes a copy with dict.picturedesc removed.
            ObjectNode data = (ObjectNode) mapper.readTree(new File("stubs/data.json"));
            ((ObjectNode) data.get("dict")).remove(dict);
            File file = File.createTempFile("data", ".json");
            mapper.writeValue(file, data);
            System.setProperty("standin.data", file.getPath());
        }
        ((OkHttpClient) ((Retrofit) ReflectionHelpers.getField(BaseApplication.apiManager(), "retrofit")).callFactory()).cache().evictAll();
    }

    /** Signs in, stores a finished record that failed the smoke test and taps its punish button. */
    private Intent punishIntent(String user, String password) {
        // The server must be running before login.
        server();
        app = login(user, password);
        // Reset in every test because a successful save overwrites this static with the form's
        // department; the form pre-fills from it.
        AppApplication.gdepartment = "交警分局";
        // Cleared so the wait below is for this record arriving, not for a stale entry, and so the
        // record is the list's row 0.
        AppService.detectrecordList.clear();
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A12345", 1, 2, "LGAX2A136F1000001"));
        basic.simple_detecttype = 1;
        // Code 5 is the colour the form is later expected to resolve to the label 绿牌.
        basic.getVeh().platecolor = 5;
        basic.getVeh().setOwner("张三");
        // blockingFirst makes the creation finish before the result update is sent for the new id.
        did = app.apiDetect().createBasic(basic).blockingFirst().id;
        DetectResultFaopasmoke result = new DetectResultFaopasmoke();
        result.con = 2;
        // The failing result has to be stored before the main screen loads, otherwise its row
        // shows no punish button and the visibility check fails.
        app.apiDetect().updateResultFaopasmoke(did, result).blockingFirst();

        // the main screen asks whether the app manages all files, which needs an external volume
        ShadowEnvironment.addExternalDir("sdcard");
        // the list's requests run in the order the screen makes them, so no answer races its dialog
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // setup runs the screen through create, start, resume and visible, which starts the list
        // requests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppService.detectrecordList.getById(did) != null);
        ListView list = main.findViewById(R.id.listview);
        // Position 0 is this record, because the list was cleared and only one record was created.
        View row = list.getAdapter().getView(0, null, list);
        View button = row.findViewById(R.id.btn_punish);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent;
        // The main screen may start other activities first, so started intents are drained until
        // PunishActivity appears; if none matches, intent becomes null and the loop throws.
        do intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(PunishActivity.class.getName()));
        assertEquals(did, ((DetectRecord) intent.getSerializableExtra("detect")).id);
        // Restores normal schedulers so the form's requests run asynchronously, which is why the
        // later steps poll with waitFor.
        RxJavaPlugins.reset();
        return intent;
    }

    /** Opens the form; as on a device, its window is laid out before the service connects. */
    private static PunishActivity open(Intent intent) {
        // Each call builds a fresh activity, so opening the same intent again shows what the
        // server has stored.
        return Robolectric.buildActivity(PunishActivity.class, intent).create().start().postCreate(null).visible().resume().get();
    }

    /** Fills the form: a fine (amount) or an exemption (reason), with the date picked in the dialog. */
    private static void fill(PunishActivity activity, String amount, String reason) {
        Spinner kind = activity.findViewById(R.id.sp_cf);
        // Spinner position 0 means a fine and 1 an exemption; a null reason selects the fine.
        kind.setSelection(reason == null ? 0 : 1);
        // The panel switch happens after the selection listener runs, so typing waits until the
        // matching panel is visible.
        waitFor(() -> activity.findViewById(reason == null ? R.id.ll_cfje : R.id.ll_cfyy).getVisibility() == View.VISIBLE);
        // Only one text field is filled. fill(form, null, "") therefore means an exemption with an
        // empty reason.
        if (reason == null) ((EditText) activity.findViewById(R.id.et_cfje)).setText(amount);
        else ((EditText) activity.findViewById(R.id.et_cfyy)).setText(reason);
        activity.findViewById(R.id.tv_cfrq).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten characters is the same length as the first ten characters of the stored punish_time,
        // which a reopened form is expected to show.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tv_cfrq)).getText().length() == 10);
    }

    /** Taps save and returns what the screen says. */
    private static String save(PunishActivity activity) {
        // Cleared so a toast from an earlier save in the same test is not mistaken for this one.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private PunishData stored() {
        // Returns the server's order for did, or null when the server answers -404. Any other
        // failure fails the assertion or the cast.
        try {
            return app.apiDetect().readPunish(did).blockingFirst();
        } catch (RuntimeException e) {
            assertEquals(-404, ((ApiException) e.getCause()).error);
            return null;
        }
    }

    @Test
    public void fineIsStoredAndShownOnReopening() {
        Intent intent = punishIntent("wangwu", "ww123456");
        PunishActivity form = open(intent);
        assertEquals("川A12345", ((TextView) form.findViewById(R.id.tv_number)).getText().toString());
        waitFor(() -> ((TextView) form.findViewById(R.id.tv_platecolor)).getText().toString().equals("绿牌"));
        assertEquals("交警分局", ((TextView) form.findViewById(R.id.tv_cfbm)).getText().toString());
        ((EditText) form.findViewById(R.id.tv_cfbm)).setText("涪城交警大队");
        // A fractional amount is accepted and stored as the same string "200.5".
        fill(form, "200.5", null);
        assertEquals("保存成功", save(form));
        assertTrue(form.isFinishing());
        assertEquals("200.5", stored().getAmount());
        assertEquals("涪城交警大队", AppApplication.gdepartment);

        PunishActivity again = open(intent);
        // The reopened form loads the stored order asynchronously, so the test waits for the
        // amount to appear.
        waitFor(() -> ((TextView) again.findViewById(R.id.et_cfje)).getText().toString().equals("200.5"));
        assertEquals(0, ((Spinner) again.findViewById(R.id.sp_cf)).getSelectedItemPosition());
        assertEquals("涪城交警大队", ((TextView) again.findViewById(R.id.tv_cfbm)).getText().toString());
        assertEquals(stored().getPunish_time().substring(0, 10), ((TextView) again.findViewById(R.id.tv_cfrq)).getText().toString());
    }

    @Test
    public void fineUnder20AndExemptionWithoutReasonAreRefused() {
        PunishActivity form = open(punishIntent("wangwu", "ww123456"));
        fill(form, "19.5", null);
        // An amount of 19.5 is refused, and so is an empty amount, with the same message; the form
        // stays open and nothing reaches the server.
        assertEquals("\n请填写正确的处罚金额", save(form));
        fill(form, "", null);
        assertEquals("\n请填写正确的处罚金额", save(form));
        fill(form, null, "");
        // An exemption with an empty reason gets its own message.
        assertEquals("\n请填写不处罚原因", save(form));
        assertFalse(form.isFinishing());
        assertEquals(null, stored());
    }

    @Test
    public void exemptionIsStoredWithItsReason() {
        Intent intent = punishIntent("wangwu", "ww123456");
        PunishActivity form = open(intent);
        fill(form, null, "首次违法且及时改正");
        assertEquals("保存成功", save(form));
        PunishData order = stored();
        // An exemption is stored with amount "0" next to its reason.
        assertEquals("0", order.getAmount());
        assertEquals("首次违法且及时改正", order.getExempt_reason());

        PunishActivity again = open(intent);
        waitFor(() -> ((TextView) again.findViewById(R.id.et_cfyy)).getText().toString().equals("首次违法且及时改正"));
        // Reopening restores the exemption choice and shows the reason panel.
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_cf)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_cfyy).getVisibility());
    }

    @Test
    public void in5101AreaTheRequiredPhotoMustBeTaken() {
        // The zhangsan account is the one for which the form requires a photo before saving.
        Intent intent = punishIntent("zhangsan", "zs123456");
        PunishActivity form = open(intent);
        fill(form, "200", null);
        // the photo checklist (status 10010) must have arrived before a save can be checked
        Intent[] started = {null};
        // The photo checklist loads asynchronously and tapping the camera starts nothing until it
        // has arrived, so the tap is repeated until an activity starts.
        waitFor(() -> {
            form.findViewById(R.id.iv_camera).performClick();
            return (started[0] = shadowOf(form).getNextStartedActivity()) != null;
        });
        Intent checklist = started[0];
        assertEquals(AddPictureActivity.class.getName(), checklist.getComponent().getClassName());
        // The checklist is opened with picture type 10010, the same code the photo below is
        // created with.
        assertEquals(10010, checklist.getIntExtra("status", 0));
        // Saving before the photo exists is refused with a message naming the missing photo.
        assertEquals("\n请完成 处罚决定书 拍摄", save(form));
        assertEquals(null, stored());

        // the checklist saves the photo of the decision (desccode 1) and hands the list back
        ArrayList<PictureDesc> descs = (ArrayList<PictureDesc>) checklist.getSerializableExtra("pictureDescList");
        Picture photo = new Picture();
        photo.setPicturetypecode(10010);
        photo.setDesccode(1);
        photo.setDescription("处罚决定书");
        photo.setPictureurl("zhangsan/" + did + "/decision.jpg");
        for (PictureDesc desc : descs)
            if (desc.getDesccode() == 1) desc.picture = app.apiDetect().pictureCreate(did, photo).blockingFirst();
        // Hands the filled list back as AddPictureActivity's result would; the form then shows one
        // thumbnail.
        shadowOf(form).receiveResult(checklist, Activity.RESULT_OK, new Intent().putExtra("picDescList", descs));
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.photo_grid_container)).getChildCount());
        assertEquals("保存成功", save(form));
        assertEquals("200", stored().getAmount());
        // The saved order carries the one picture.
        assertEquals(1, stored().getPics().size());

        // reopened, the photo's thumbnail is fetched from the image host
        PunishActivity again = open(intent);
        ViewGroup strip = again.findViewById(R.id.photo_grid_container);
        waitFor(() -> strip.getChildCount() == 1);
        // The thumbnail URL is the image host followed by the picture's stored pictureurl.
        assertEquals("http://qslujian.img.example/zhangsan/" + did + "/decision.jpg", HeavyCheckTest.thumbnail(strip));
    }

    @Test
    public void in5101AreaASaveWaitsForThePhotoChecklist() throws Exception {
        // the checklist doesn't arrive: the server knows no photo descriptions
        serveWithout("picturedesc");
        // Clears DictRepo's singleton so it fetches dictionaries again instead of keeping ones
        // loaded by an earlier test in the same process.
        ReflectionHelpers.setStaticField(DictRepo.class, "instance", null);
        PunishActivity form = open(punishIntent("zhangsan", "zs123456"));
        fill(form, "200", null);
        // With no photo descriptions the checklist never arrives, so save answers with the waiting
        // message and stores nothing.
        assertEquals("正在获取拍照列表，请稍后", save(form));
        assertEquals(null, stored());
    }
}
