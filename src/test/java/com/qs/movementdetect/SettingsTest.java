/*
 * Tests the settings screen: choices kept across reopening, the Bluetooth and Wi-Fi picker
 * fragment, the result it returns on back, the location it needs before saving to the server, and
 * the bundled app it offers for the kaien model. open starts the screen through its intent action,
 * as other screens do, and idles the main looper so posted work has finished before assertions.
 * setUp logs in and clears AppService.sLocation so no earlier position counts. tearDown destroys
 * the service, which only the location-save test builds.
 */
package com.qs.movementdetect;

import static com.qs.movementdetect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.model.UserInitInfo;
import com.qs.movementdetect.ui.ActivitySettings;
import com.qs.movementdetect.ui.BluetoothDevicesFragment;
import com.qs.movementdetect.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Issue 8: the settings screen and its Bluetooth device picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppApplication app;
    /**
     * Set only by saveWithLocationUpdatesUserOnServer; tearDown destroys it so the service does
     * not outlive that test.
     */
    private ServiceController<AppService> service;

    @Before
    public void setUp() {
        TestSupport.server();
        app = TestSupport.login();
        AppService.sLocation = null;
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** Opens settings the way the meter and printer screens do: by its action. */
    private ActivitySettings open() {
        Intent intent = new Intent(Constant.INTENT_ACTION_SETTINGS);
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        // Runs posted work such as restoring saved choices before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void meterLinkPrinterAndTypeAreKeptOnReopen() {
        // Checks that the action resolves to this screen, so callers that start it by action reach
        // it.
        assertEquals(ActivitySettings.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(Constant.INTENT_ACTION_SETTINGS), 0).activityInfo.name);
        ActivitySettings activity = open();
        activity.findViewById(R.id.rb_exh_opaque_13_laoying_7004).performClick();
        activity.findViewById(R.id.rb_exh_comm_mode_2_wifi).performClick();
        ((EditText) activity.findViewById(R.id.et_exh_comm_wifi_ip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.et_exh_comm_wifi_port)).setText("5005");
        activity.findViewById(R.id.rb_report_print_3_cpcl).performClick();
        Spinner types = activity.findViewById(R.id.sp_simple_type);
        // The type spinner fills asynchronously; selecting before all six entries exist could
        // select the wrong item.
        waitFor(() -> types.getCount() == 6);
        types.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The choices are read from the configuration only after finish, so finishing must store
        // them.
        activity.finish();

        // The 13 radio is stored as index 12, with its string resource kept as the device name.
        assertEquals(12, app.getConfigInt(ActivitySettings.PREF_EXH_OPAQUE_DEVICE, -1));
        assertEquals(app.getString(R.string.exh_opaque_13), app.getConfigString(ActivitySettings.PREF_EXH_OPAQUE_DEVICE_NAME, null));
        assertTrue(app.getConfigInt(ActivitySettings.PREF_EXH_COMM_MODE, 0) != 0);
        assertEquals(2, app.getConfigInt(ActivitySettings.PREF_EXH_PRINTER, -1));
        // Spinner position 2 is stored as a DicSimpleDetectType with code 4.
        assertEquals(4, app.getConfig(ActivitySettings.PREF_SIMPLE_DETECT_TYPE, DicSimpleDetectType.class).getCode());
        activity = open();
        assertEquals(R.id.rb_exh_opaque_13_laoying_7004, ((RadioGroup) activity.findViewById(R.id.rg_exh_opaque_dev)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_exh_comm_mode_2_wifi, ((RadioGroup) activity.findViewById(R.id.rg_exh_comm_mode)).getCheckedRadioButtonId());
        // isShown proves that reopening restored the Wi-Fi choice far enough to show its address
        // panel.
        assertTrue(activity.findViewById(R.id.ll_exh_comm_mode_wifi).isShown());
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.et_exh_comm_wifi_ip)).getText().toString());
        assertEquals("5005", ((EditText) activity.findViewById(R.id.et_exh_comm_wifi_port)).getText().toString());
        assertEquals(R.id.rb_report_print_3_cpcl, ((RadioGroup) activity.findViewById(R.id.rg_report_print)).getCheckedRadioButtonId());
        // The CPCL printer choice brings back the Bluetooth printer panel.
        assertTrue(activity.findViewById(R.id.ll_bt_printer).isShown());
        Spinner reopened = activity.findViewById(R.id.sp_simple_type);
        waitFor(() -> reopened.getSelectedItemPosition() == 2);
    }

    @Test
    public void pickerStoresChosenBluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("SMC-480", "00:11:22:33:44:01"), device("PRN-1", "00:11:22:33:44:02"))));
        ActivitySettings activity = open();
        activity.findViewById(R.id.et_exh_comm_mode_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BluetoothDevicesFragment");
        assertNotNull(picker);
        // a discovered device under the prefix joins the list, another is left out
        for (BluetoothDevice found : new BluetoothDevice[]{device("SMC-481", "00:11:22:33:44:03"), device("XYZ", "00:11:22:33:44:04")})
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.getView().findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Without measure and layout the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        // List rows show name(address), while the settings field shows "name - address".
        assertEquals("SMC-481(00:11:22:33:44:03)", ((TextView) row.itemView.findViewById(android.R.id.text1)).getText().toString());
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SavedBluetoothDevice saved = app.getConfig(ActivitySettings.PREF_BLUETOOTH_DEVICE_EXH_OPAQUE, SavedBluetoothDevice.class);
        assertEquals("SMC-481", saved.name);
        assertEquals("00:11:22:33:44:03", saved.address);
        assertEquals("SMC-481 - 00:11:22:33:44:03", ((TextView) activity.findViewById(R.id.et_exh_comm_mode_bt)).getText().toString());
    }

    @Test
    public void pairingPickerPublishesTheDeviceOnceBonded() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivitySettings activity = open();
        // Opened directly with prefix "SMC" and the flag true, the picker publishes through
        // observable() instead of writing to settings.
        BluetoothDevicesFragment picker = BluetoothDevicesFragment.openBT(activity.getSupportFragmentManager(), "SMC", true);
        List<SavedBluetoothDevice> picked = new ArrayList<>();
        picker.observable().observe(activity, picked::add);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice meter = device("SMC-481", "00:11:22:33:44:03");
        // Lets the shadow's createBond succeed, so the tap starts pairing.
        shadowOf(meter).setCreatedBond(true);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.getView().findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // the tap starts pairing; only a finished bond completes the choice
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
            // Checked before each broadcast: nothing is published before BOND_BONDING nor after
            // it, only after BOND_BONDED.
            assertTrue(picked.isEmpty());
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, meter).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("00:11:22:33:44:03", picked.get(0).address);
    }

    @Test
    public void wifiPickerListsEachSavedNetworkOnceAfterRefresh() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        for (String ssid : new String[]{"\"SMOKE-METER\"", "\"OFFICE\""}) {
            WifiConfiguration network = new WifiConfiguration();
            // SSIDs keep the surrounding quotes that WifiConfiguration uses for plain names.
            network.SSID = ssid;
            wifi.addNetwork(network);
        }
        ActivitySettings activity = open();
        BluetoothDevicesFragment picker = BluetoothDevicesFragment.openWIFI(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        picker.search();
        RecyclerView list = picker.getView().findViewById(R.id.recyclerview);
        // After the initial load and search, each saved network appears once, so two entries and
        // no duplicates.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Settings that keeps the result it holds when it finishes, which is what its caller gets. */
    public static class ResultAtFinish extends ActivitySettings {
        /**
         * Stays RESULT_CANCELED unless finish runs.
         */
        int resultCode = Activity.RESULT_CANCELED;

        @Override
        public void finish() {
            // Read before super.finish so the captured code is the one the caller would receive.
            resultCode = shadowOf(this).getResultCode();
            super.finish();
        }
    }

    @Test
    public void backAnswersTheCallerWithOk() {
        ResultAtFinish activity = Robolectric.buildActivity(ResultAtFinish.class).setup().get();
        activity.onBackPressed();
        // Back must finish the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, activity.resultCode);
    }

    private static BluetoothDevice device(String name, String address) {
        // The shadow builds a device for the address and setName supplies the name the picker
        // shows.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void saveWithoutLocationIsRefused() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, saving sends the user to the system location settings instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivitySettings activity = open();
        ((EditText) activity.findViewById(R.id.et_detect_address)).setText("检测点");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // With GPS on but no fix yet, the save waits: the screen stays open and the server's
        // detect_line is unchanged.
        assertEquals("等待定位成功...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse("检测点".equals(serverUser().detect_line));
    }

    @Test
    public void saveWithLocationUpdatesUserOnServer() throws Exception {
        // AppService is built from the start intent the app already issued, and TestSupport.locate
        // gives it a position.
        service = Robolectric.buildService(AppService.class, shadowOf(app).getNextStartedService()).create();
        TestSupport.locate(service.get());

        ActivitySettings activity = open();
        // The location button fills the address from the service's fix.
        activity.findViewById(R.id.btn_location).performClick();
        assertEquals("成华区猛追湾街道建设路1号", ((EditText) activity.findViewById(R.id.et_detect_address)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(activity::isFinishing);
        UserInitInfo user = serverUser();
        assertEquals("成华区猛追湾街道建设路1号", user.detect_line);
        // The fix's coordinates reach the server as gpsx and gpsy, compared within 1e-6.
        assertEquals(30.6571, user.gpsx, 1e-6);
        assertEquals(104.0817, user.gpsy, 1e-6);
    }

    @Test
    public void kaienModelInstallsBundledAppOnlyWhenMissingOrOlder() {
        ActivitySettings activity = open();
        activity.findViewById(R.id.rb_exh_opaque_05_kaien).performClick();
        // Without the app installed, choosing kaien opens the bundled APK with the package-archive
        // type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // the bundled apk is version 1: an installed version 1 is kept
        TestSupport.installKaiEn();
        activity.findViewById(R.id.rb_exh_opaque_02_nanhua_t6).performClick();
        activity.findViewById(R.id.rb_exh_opaque_05_kaien).performClick();
        // getNextStartedActivity consumed the earlier intent, so null means choosing kaien again
        // started nothing now that version 1 is installed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private UserInitInfo serverUser() {
        // Reads the server's user record for this device with the same init call the app uses,
        // blocking until it answers.
        return app.apiUser().init(Utils.getDeviceID(app)).blockingFirst();
    }
}
