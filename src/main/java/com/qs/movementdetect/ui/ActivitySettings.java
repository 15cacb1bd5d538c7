/*
 * Shows the detection settings screen and writes each change back as soon as it is made. Radio
 * choices and Wi-Fi fields go to the default SharedPreferences, while chosen Bluetooth devices,
 * the ready time and the simple detection type go through AppApplication's saveConfig. Bluetooth
 * pickers open through BluetoothDevicesFragment, whose observable hands the picked device to one
 * of the observer fields. The detection address is sent only when saveData runs: it needs GPS and
 * a located position, then updates the user record on the server and leaves through onBackPressed.
 * The inited flag, set in onResume, keeps the Wi-Fi tips dialog from appearing while onCreate
 * restores the saved mode.
 */
package com.qs.movementdetect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.qs.baseframe.apis.ApiObserver;
import com.qs.baseframe.ui.BaseFormActivity;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.AppApplication;
import com.qs.movementdetect.AppService;
import com.qs.movementdetect.R;
import com.qs.movementdetect.exhdetect.impl.ExhOpaqueDetectKaiEn;
import com.qs.movementdetect.model.DicSimpleDetectType;
import com.qs.movementdetect.model.SavedBluetoothDevice;
import com.qs.movementdetect.model.UserInitInfo;
import com.qs.movementdetect.viewmodel.DictViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends BaseFormActivity {

    /**
     * Preference keys. The int keys for radio groups hold the checked button's id minus the id of
     * the group's first button, so 0 means the first option.
     */
    public static final String PREF_EXH_OPAQUE_DEVICE = "PREF_EXH_OPAQUE_DEVICE";
    public static final String PREF_EXH_OPAQUE_DEVICE_NAME = "PREF_EXH_OPAQUE_DEVICE_NAME";
    public static final String PREF_EXH_PRINTER = "PREF_EXH_PRINTER";
    public static final String PREF_EXH_PRINTER_NAME = "PREF_EXH_PRINTER_NAME";
    public static final String PREF_EXH_COMM_MODE = "PREF_EXH_COMM_MODE";
    public static final String PREF_EXH_WIFI_NAME = "PREF_EXH_WIFI_NAME";
    public static final String PREF_EXH_WIFI_PWD = "PREF_EXH_WIFI_PWD";
    public static final String PREF_EXH_WIFI_IP = "PREF_EXH_WIFI_IP";
    public static final String PREF_EXH_WIFI_PORT = "PREF_EXH_WIFI_PORT";
    public static final String PREF_DETECT_READY_TIME = "PREF_DETECT_READY_TIME";
    public static final String PREF_SIMPLE_DETECT_TYPE = "PREF_SIMPLE_DETECT_TYPE";
    public static final String PREF_BLUETOOTH_DEVICE_EXH_OPAQUE = "PREF_BLUETOOTH_DEVICE_EXH_OPAQUE";
    public static final String PREF_BLUETOOTH_PRINTER = "PREF_BLUETOOTH_PRINTER";

    /**
     * Fallback for the ready time shown in et_detect_ready when no value has been saved.
     */
    public static final int DEFAULT_DETECT_READY_TIME = 3;
    private TextView et_bt_printer;
    private EditText et_cjrs, et_zfdw;

    public static void open(Context context) {
        Intent intent = new Intent(context, ActivitySettings.class);
        context.startActivity(intent);
    }

    private SharedPreferences preferences;
    private TextView et_exh_comm_mode_bt, et_exh_comm_wifi, et_exh_comm_wifi_pwd;
    private EditText et_exh_comm_wifi_ip, et_exh_comm_wifi_port, et_detect_address, et_detect_ready;
    private RadioGroup rg_exh_opaque_dev;
    private RadioGroup rg_report_print;
    private LinearLayout ll_exh_comm_mode_bt, ll_exh_comm_mode_wifi, ll_bt_printer;
    private RadioGroup rg_exh_comm_mode;
    private DictViewModel mDictViewModel;
    private Spinner sp_simple_type;
    private ArrayAdapter<DicSimpleDetectType> adapterSimpleType;
    /**
     * Backing list for adapterSimpleType, refilled in place by the dictionary observer so the
     * adapter sees new items after notifyDataSetChanged.
     */
    private ArrayList<DicSimpleDetectType> simpleDetectTypes = new ArrayList<>();

    /**
     * Gets the device picked through chooseDevice for the detection device, shows its text and
     * stores the whole object under PREF_BLUETOOTH_DEVICE_EXH_OPAQUE.
     */
    Observer<SavedBluetoothDevice> observer_opaque_device = new Observer<SavedBluetoothDevice>() {
        @Override
        public void onChanged(SavedBluetoothDevice savedBluetoothDevice) {
            et_exh_comm_mode_bt.setText(savedBluetoothDevice.toString());
            AppApplication.instance().saveConfig(PREF_BLUETOOTH_DEVICE_EXH_OPAQUE, savedBluetoothDevice);
        }
    };

    /**
     * Same as observer_opaque_device but for the Bluetooth printer row and the
     * PREF_BLUETOOTH_PRINTER key.
     */
    Observer<SavedBluetoothDevice> observer_printer = new Observer<SavedBluetoothDevice>() {
        @Override
        public void onChanged(SavedBluetoothDevice savedBluetoothDevice) {
            et_bt_printer.setText(savedBluetoothDevice.toString());
            AppApplication.instance().saveConfig(PREF_BLUETOOTH_PRINTER, savedBluetoothDevice);
        }
    };
    /**
     * Writes the device text into the Wi-Fi name field and saves the object through saveConfig
     * under PREF_EXH_WIFI_NAME.
     */
    Observer<SavedBluetoothDevice> observer_wifi = new Observer<SavedBluetoothDevice>() {
        @Override
        public void onChanged(SavedBluetoothDevice savedBluetoothDevice) {
            et_exh_comm_wifi.setText(savedBluetoothDevice.toString());
            AppApplication.instance().saveConfig(PREF_EXH_WIFI_NAME, savedBluetoothDevice);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
        setTitle("系统配置");
        // Without a connected user the screen keeps only its layout and title: no view field is
        // bound and no listener is attached.
        if (!AppApplication.instance().isConnected()) {
            Utils.showToast("用户未登录");
            return;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        et_exh_comm_mode_bt = findViewById(R.id.et_exh_comm_mode_bt);
        rg_exh_opaque_dev = findViewById(R.id.rg_exh_opaque_dev);
        rg_report_print = findViewById(R.id.rg_report_print);
        ll_bt_printer = findViewById(R.id.ll_bt_printer);
        et_bt_printer = findViewById(R.id.et_bt_printer);
        et_detect_address = findViewById(R.id.et_detect_address);
        sp_simple_type = findViewById(R.id.sp_simple_type);
        et_detect_ready = findViewById(R.id.et_detect_ready);
        rg_exh_comm_mode = findViewById(R.id.rg_exh_comm_mode);

        ll_exh_comm_mode_bt = findViewById(R.id.ll_exh_comm_mode_bt);
        ll_exh_comm_mode_wifi = findViewById(R.id.ll_exh_comm_mode_wifi);

        et_exh_comm_wifi = findViewById(R.id.et_exh_comm_wifi);
        et_exh_comm_wifi_pwd = findViewById(R.id.et_exh_comm_wifi_pwd);
        et_exh_comm_wifi_ip = findViewById(R.id.et_exh_comm_wifi_ip);
        et_exh_comm_wifi_port = findViewById(R.id.et_exh_comm_wifi_port);
        mDictViewModel = new ViewModelProvider(this).get(DictViewModel.class);

        //蓝牙设备
        SavedBluetoothDevice modeBT = AppApplication.instance().getConfig(PREF_BLUETOOTH_DEVICE_EXH_OPAQUE, SavedBluetoothDevice.class);
        et_exh_comm_mode_bt.setText(modeBT == null ? "" : modeBT.toString());

        //打印设备
        SavedBluetoothDevice printerDevice = AppApplication.instance().getConfig(PREF_BLUETOOTH_PRINTER, SavedBluetoothDevice.class);
        et_bt_printer.setText(printerDevice == null ? "" : printerDevice.toString());

        // Restores the group from the saved offset, e.g. a stored 2 checks the id two above
        // rb_exh_opaque_01_avl480bt. This relies on the buttons' ids following each other. check
        // runs before the listener is attached, so restoring neither writes prefs nor opens a
        // picker.
        rg_exh_opaque_dev.check(preferences.getInt(PREF_EXH_OPAQUE_DEVICE, 0) + R.id.rb_exh_opaque_01_avl480bt);
        rg_exh_opaque_dev.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saves both the offset and the button label, so readers of
                // PREF_EXH_OPAQUE_DEVICE_NAME get text without the layout.
                preferences.edit().putInt(PREF_EXH_OPAQUE_DEVICE, checkedId - R.id.rb_exh_opaque_01_avl480bt).
                        putString(PREF_EXH_OPAQUE_DEVICE_NAME, ((RadioButton) findViewById(checkedId)).getText().toString()).
                        apply();
                // A user change may also open the device picker or run the app check in
                // processChecked.
                processChecked(checkedId);
            }
        });
        // This listener is attached before the restoring check below, so that check runs it and
        // sets which panel shows. inited is still false then, so no tips dialog.
        rg_exh_comm_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stored as an offset from rb_exh_comm_mode_1_bt; 0 selects the Bluetooth panel
                // and any other value the Wi-Fi panel.
                preferences.edit().putInt(PREF_EXH_COMM_MODE, checkedId - R.id.rb_exh_comm_mode_1_bt).
                        apply();
                if (checkedId == R.id.rb_exh_comm_mode_1_bt) {
                    ll_exh_comm_mode_bt.setVisibility(View.VISIBLE);
                    ll_exh_comm_mode_wifi.setVisibility(View.GONE);
                } else {
                    ll_exh_comm_mode_bt.setVisibility(View.GONE);
                    ll_exh_comm_mode_wifi.setVisibility(View.VISIBLE);
                    if (inited) {
                        showWifiTips();
                    }
                }
            }
        });
        rg_exh_comm_mode.check(preferences.getInt(PREF_EXH_COMM_MODE, 0) + R.id.rb_exh_comm_mode_1_bt);

        // Each text field is filled before its watcher is attached, so restoring the value does
        // not write it back.
        et_exh_comm_wifi.setText(preferences.getString(PREF_EXH_WIFI_NAME, ""));
        et_exh_comm_wifi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit stores the full text at once, so these fields need no save step.
                preferences.edit().putString(PREF_EXH_WIFI_NAME, et_exh_comm_wifi.getText().toString()).apply();
            }
        });

        et_exh_comm_wifi_pwd.setText(preferences.getString(PREF_EXH_WIFI_PWD, ""));
        et_exh_comm_wifi_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                preferences.edit().putString(PREF_EXH_WIFI_PWD, et_exh_comm_wifi_pwd.getText().toString()).apply();
            }
        });

        et_exh_comm_wifi_ip.setText(preferences.getString(PREF_EXH_WIFI_IP, ""));
        et_exh_comm_wifi_ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                preferences.edit().putString(PREF_EXH_WIFI_IP, et_exh_comm_wifi_ip.getText().toString()).apply();
            }
        });

        // The port is kept as an int; any value below 1, including the default 0, shows as an
        // empty field.
        int wifiPort = preferences.getInt(PREF_EXH_WIFI_PORT, 0);
        et_exh_comm_wifi_port.setText(wifiPort < 1 ? "" : (wifiPort + ""));
        et_exh_comm_wifi_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is parsed on every edit, so partial input such as the first digits of a
                // port is saved as it is typed.
                preferences.edit().putInt(PREF_EXH_WIFI_PORT, Utils.parseInt(et_exh_comm_wifi_port.getText().toString())).apply();
            }
        });
        //打印方式
        rg_report_print.check(preferences.getInt(PREF_EXH_PRINTER, 0) + R.id.rb_report_print_1_sys);
        // Visibility is set here by hand because the check above ran before the listener below
        // existed; offset 0 (system printing) hides the Bluetooth printer row.
        ll_bt_printer.setVisibility(rg_report_print.getCheckedRadioButtonId() == R.id.rb_report_print_1_sys ? View.GONE : View.VISIBLE);
        rg_report_print.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same offset scheme as the other groups, based on rb_report_print_1_sys, with the
                // label saved alongside.
                preferences.edit().putInt(PREF_EXH_PRINTER, checkedId - R.id.rb_report_print_1_sys).
                        putString(PREF_EXH_PRINTER_NAME, ((RadioButton) findViewById(checkedId)).getText().toString()).
                        apply();
                ll_bt_printer.setVisibility(checkedId == R.id.rb_report_print_1_sys ? View.GONE : View.VISIBLE);
            }
        });

        et_exh_comm_mode_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the filter "SMC" only when the first detection device is
                // checked, and an empty string otherwise.
                if (rg_exh_opaque_dev.getCheckedRadioButtonId() != R.id.rb_exh_opaque_01_avl480bt) {
                    chooseDevice(observer_opaque_device, "");
                } else {
                    chooseDevice(observer_opaque_device, "SMC");
                }
            }
        });


        // Tapping anywhere on the row forwards to the field's click handler, so both open the same
        // picker.
        ll_exh_comm_mode_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_exh_comm_mode_bt.performClick();
            }
        });

        et_bt_printer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter stays null unless the CS2 printer option is checked.
                String deviceType = null;
                if (rg_report_print.getCheckedRadioButtonId() == R.id.rb_report_print_2_zicox_cs2) {
                    deviceType = "CS2";
                }
                chooseDevice(observer_printer, deviceType);
            }
        });
        ll_bt_printer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_bt_printer.performClick();
            }
        });

        // Prefilled from the cached user info; the field is copied back into it only in saveData.
        et_detect_address.setText(AppApplication.instance().userInitInfo().detect_line);

        findViewById(R.id.btn_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //定位检测地点
                if (AppService.sLocation != null && !TextUtils.isEmpty(AppService.sLocation.getDistrict())) {
                    et_detect_address.setText(AppService.sLocation.getDistrict() + AppService.sLocation.getTown() + AppService.sLocation.getStreet() + AppService.sLocation.getStreetNumber());
                    et_detect_address.setSelection(et_detect_address.getText().length());
                    et_detect_address.requestFocusFromTouch();
                } else {
                    Utils.showToast("定位尚未完成");
                }
            }
        });
        // Forwards row taps to the ready-time field.
        findViewById(R.id.ll_detect_ready).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_detect_ready.performClick();
            }
        });
        // The ready time is read from AppApplication config rather than SharedPreferences, with 3
        // as the default.
        et_detect_ready.setText(AppApplication.instance().getConfigInt(PREF_DETECT_READY_TIME, DEFAULT_DETECT_READY_TIME) + "");
        et_detect_ready.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is not saved, so clearing it leaves the last stored value in
                // place.
                if (et_detect_ready.getText().length() < 1)
                    return;
                AppApplication.instance().saveConfig(PREF_DETECT_READY_TIME, Utils.parseInt(et_detect_ready.getText().toString()));
            }
        });

        sp_simple_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the whole selected item object, not its position.
                AppApplication.instance().saveConfig(PREF_SIMPLE_DETECT_TYPE, adapterSimpleType.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter wraps simpleDetectTypes itself, which starts empty until the dictionary
        // request returns.
        adapterSimpleType = new ArrayAdapter<DicSimpleDetectType>(this, R.layout.spinner_dropdown_item_left, simpleDetectTypes);
        sp_simple_type.setAdapter(adapterSimpleType);
        mDictViewModel.fetchSimpleDetectType().observe(this, new Observer<List<DicSimpleDetectType>>() {
            @Override
            public void onChanged(List<DicSimpleDetectType> dicSimpleDetectTypes) {
                // A null or empty result keeps whatever list is already shown.
                if (dicSimpleDetectTypes == null || dicSimpleDetectTypes.size() < 1) {
                    return;
                }
                simpleDetectTypes.clear();
                simpleDetectTypes.addAll(dicSimpleDetectTypes);
                adapterSimpleType.notifyDataSetChanged();

                // Restores the saved type. getPosition finds it through DicSimpleDetectType's
                // equals, and a type no longer in the list leaves the default selection.
                DicSimpleDetectType activeType = AppApplication.instance().getConfig(PREF_SIMPLE_DETECT_TYPE, DicSimpleDetectType.class);
                if (activeType == null) return;

                int position = adapterSimpleType.getPosition(activeType);
                if (position > -1) {
                    sp_simple_type.setSelection(position);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after the first resume, so only later mode changes made by the user show the Wi-Fi
        // tips.
        inited = true;
    }

    @Override
    public void onBackPressed() {
        // Every back press reports RESULT_OK, including the one made after a successful save.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void saveData() {
        // Stops here whenever Utils.openGPSSettings returns false.
        if (!Utils.openGPSSettings(this))
        {
            return;
        }

        // The longitude is truncated to int, so any value with an absolute value below 1 counts as
        // not located; e.g. 0.7 becomes 0 and the toast is shown.
        if (AppService.sLocation == null || (int) AppService.sLocation.getLongitude() == 0) {
            Utils.showToast("等待定位成功...");
            return;
        } else {

            // size counts missing fields. Each message starts with a newline and the first newline
            // is removed before the toast, so messages end up one per line.
            int size = 0;
            String msg = "";
            if (et_detect_address.getText().length() < 1) {
                ++size;
                msg += ("\n请填写检测地点");
            }

            if (size > 0) {
                Utils.showToast(msg.replaceFirst("\n", ""));
                return;
            }

            // The shared user info is changed before the request is sent, so it keeps the new
            // address and position even if the update fails.
            AppApplication.instance().userInitInfo().detect_line = et_detect_address.getText().toString();

            //增加经纬度
            AppApplication.instance().userInitInfo().gpsx = AppService.sLocation.getLatitude();
            AppApplication.instance().userInitInfo().gpsy = AppService.sLocation.getLongitude();

            // The update runs on the io scheduler and its result is delivered on the main thread.
            // On success the server's copy replaces the cached user info and the screen closes.
            // The progress call attaches a dialog titled with the save_progress_title string to
            // this activity.
            AppApplication.instance().apiUser()
                    .update(AppApplication.instance().userInitInfo().userid, AppApplication.instance().userInitInfo())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiObserver<UserInitInfo>() {
                        @Override
                        public void onSuccess(UserInitInfo userInitInfo) {
                            AppApplication.instance().updateUserInfo(userInitInfo);
                            onBackPressed();
                        }
                    }.progress(ActivitySettings.this, getString(R.string.save_progress_title)));

        }
    }

    /**
     * Explains how the Wi-Fi name and password are used: both empty means no network switch, name
     * only opens the system Wi-Fi page, and both together connect automatically.
     */
    private void showWifiTips() {
        new AlertDialog.Builder(this)
                .setTitle("WIFI配置说明")
                .setMessage("1、WIFI名称和密码均为空时，不进行网络切换；\n" +
                        "2、仅配置WIFI名称时，将自动跳转WIFI页面手动切换网络；\n" +
                        "3、同时配置WIFI名称和密码时，将自动连接网络(仅支持Android 10以上版本)，此时，不能在系统WIFI设置中保存该网络。")
                .setCancelable(true)
                .setPositiveButton("确定", null).show();
    }

    /**
     * Opens the picker with the given filter and observes its result with this activity as
     * lifecycle owner. Each call starts a new observation that goes to the given observer.
     */
    private void chooseDevice(Observer<SavedBluetoothDevice> observer, String deviceType) {
        BluetoothDevicesFragment.openBT(getSupportFragmentManager(), deviceType).
                observable().observe(ActivitySettings.this, observer);
    }

    /**
     * The first detection device opens the picker with the "SMC" filter and the KaiEn option runs
     * ExhOpaqueDetectKaiEn.checkApk. Any other choice does nothing beyond the saved prefs.
     */
    public void processChecked(int checkId) {
        if (checkId == R.id.rb_exh_opaque_01_avl480bt) {
            chooseDevice(observer_opaque_device, "SMC");
        } else if (checkId == R.id.rb_exh_opaque_05_kaien) {
            ExhOpaqueDetectKaiEn.checkApk(this);
        }
    }
}
