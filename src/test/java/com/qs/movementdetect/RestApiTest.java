/*
 * Exercises the REST client through the app's API interfaces against the test server, with a fresh
 * server and login before each test. observe feeds a ResourceObservable into a LinearLiveData and
 * records every Resource it posts, ending at COMPLETE, so tests can check both the order of
 * statuses and where an answer came from. failure subscribes through the app's ApiObserver and
 * returns the ApiException handed to onFailure, with the observer's default handling still
 * applied.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.apis.ApiObserver;
import com.qs.movementdetect.model.DetectBasic;
import com.qs.movementdetect.model.DetectRecord;
import com.qs.movementdetect.model.DicPlateColor;
import com.zalrafen.restfulapi.ResourceObservable;
import com.zalrafen.restfulapi.errors.ApiException;
import com.zalrafen.restfulapi.models.LinearLiveData;
import com.zalrafen.restfulapi.models.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;

/** Issue 3: the REST client (com.zalrafen.restfulapi) through the app's API interfaces. */
@RunWith(RobolectricTestRunner.class)
public class RestApiTest {
    private AppApplication app;

    @Before
    public void setUp() {
        TestSupport.server();
        app = TestSupport.login();
    }

    private static <T> List<Resource<T>> observe(ResourceObservable<T> call) {
        // observeForever needs no lifecycle owner, so every posted value is recorded in order.
        LinearLiveData<Resource<T>> data = new LinearLiveData<>();
        List<Resource<T>> seen = new ArrayList<>();
        data.observeForever(seen::add);
        call.observe(data);
        // Waits until the last value is COMPLETE. In a successful run index 1 then holds the
        // SUCCEED value that carries the data.
        waitFor(() -> !seen.isEmpty() && seen.get(seen.size() - 1).status == Resource.Status.COMPLETE);
        return seen;
    }

    private static List<Resource.Status> statuses(List<? extends Resource<?>> seen) {
        List<Resource.Status> out = new ArrayList<>();
        for (Resource<?> r : seen) out.add(r.status);
        return out;
    }

    /** The ApiException that the app's ApiObserver is handed for a call that fails. */
    @SuppressWarnings("unchecked")
    private static ApiException failure(Observable<?> call) {
        // A one-slot array, because the anonymous observer can only write to an effectively final
        // holder.
        ApiException[] got = new ApiException[1];
        ((Observable<Object>) call).subscribe(new ApiObserver<Object>() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public boolean onFailure(ApiException e) {
                got[0] = e;
                // Calling super keeps the observer's default handling, which shows the toast
                // checked in badRequestCarriesItsFieldDetail.
                return super.onFailure(e);
            }
        });
        waitFor(() -> got[0] != null);
        return got[0];
    }

    private DetectBasic basic(int type) {
        DetectBasic basic = new DetectBasic(new DetectBasic.VehBean("川A12345", 1, 1, "VIN1"));
        basic.getVeh().platecolor = 1;
        // The type is sent unchecked; 99 is refused by the server with a 400.
        basic.simple_detecttype = type;
        return basic;
    }

    @Test
    public void dictionaryEmitsLoadingSucceedComplete() {
        List<Resource<List<DicPlateColor>>> seen = observe(app.apiDict().dicPlateColor());
        assertEquals(Arrays.asList(Resource.Status.LOADING, Resource.Status.SUCCEED, Resource.Status.COMPLETE), statuses(seen));
        List<DicPlateColor> colors = seen.get(1).data;
        // indexOf only finds the entry if DicPlateColor equality ignores the label; otherwise it
        // returns -1 and get throws.
        assertEquals("黄牌", colors.get(colors.indexOf(new DicPlateColor(2, ""))).getLabel());
    }

    @Test
    public void policy3KeepsTheAnswerAndPolicy0AsksTheServerEachTime() {
        observe(app.apiDict().dicPlateColor());
        // The second dictionary call is answered from what the client kept, so its SUCCEED value
        // is local.
        assertTrue(observe(app.apiDict().dicPlateColor()).get(1).isLocal);

        DetectRecord record = app.apiDetect().createBasic(basic(1)).blockingFirst();
        observe(app.apiDict().configExhDetect(record.id));
        // configExhDetect is asked twice and the second answer still comes from the server,
        // carrying the record id as its first request argument.
        Resource<?> again = observe(app.apiDict().configExhDetect(record.id)).get(1);
        assertEquals(Resource.Status.SUCCEED, again.status);
        assertFalse(again.isLocal);
        assertEquals(record.id, again.requestArgs[0]);
    }

    @Test
    public void missingRecordIsMinus404() {
        // The client reports a missing record as -404 rather than the plain HTTP status.
        assertEquals(-404, failure(app.apiDetect().readBasic(9999)).error);
    }

    @Test
    public void badRequestCarriesItsFieldDetail() {
        ApiException e = failure(app.apiDetect().createBasic(basic(99)));
        assertEquals(400, e.error);
        Map<String, Object> detail = e.response.detail();
        // The detail maps the refused field to a list; the failure message is included so a wrong
        // shape shows what came back.
        assertTrue(detail.toString(), detail.get("simple_detecttype") instanceof List);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("simple_detecttype"));
    }

    @Test
    public void unauthorizedAndNoAccountBroadcastRelogin() {
        List<Intent> relogin = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relogin.add(intent);
            }
        }, new IntentFilter("ACT_RELOGIN"));

        app.setPassword("wrong");
        BaseApplication.apiManager().authNone();
        // After authNone the request goes out with the wrong password; the 401 must trigger
        // exactly one ACT_RELOGIN broadcast.
        assertEquals(401, failure(app.apiUser().init("x")).error);
        waitFor(() -> relogin.size() == 1);
        // a 401 drops the kept account: the next request reads the preferences again
        app.setPassword(TestSupport.PASSWORD);
        // Restoring the password is enough for the next request to succeed without calling
        // authNone again.
        assertNotNull(app.apiDetect().getDetectRecords(new java.util.HashMap<>()).blockingFirst());

        app.setPassword("");
        BaseApplication.apiManager().authNone();
        // With an empty password the client reports -426, and a second relogin broadcast follows.
        assertEquals(-426, failure(app.apiDetect().readBasic(1)).error);
        waitFor(() -> relogin.size() == 2);
    }
}
