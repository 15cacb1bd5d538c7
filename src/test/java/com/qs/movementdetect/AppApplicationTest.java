package com.qs.movementdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.qs.baseframe.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {
    @Test
    public void manifestStartsTheApplication() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, BaseApplication.instance());
        assertEquals("http://app.example/apis/static/apks/lujian/version.json", BaseApplication.LATEST_VERSION_URL);
        assertTrue(AppService.SERVICE_INTENT.getComponent().getClassName().endsWith("AppService"));
        assertTrue(BaseApplication.uploadPath.startsWith(app.getExternalFilesDir("").getPath()));
    }
}
