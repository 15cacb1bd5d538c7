/*
 * Shows a dialog listing either nearby Bluetooth devices or the Wi-Fi networks configured on the
 * device, and hands the chosen entry to observers through a LiveData. openBT and openWIFI store
 * the mode, an optional name prefix and a pairing flag as arguments, and onCreate reads them back.
 * When the view is first built, and on each swipe-to-refresh, search runs. In Bluetooth mode it
 * seeds the list with bonded devices, then lets discovery broadcasts add or update rows. A tap
 * either publishes the row and closes the dialog, or, when pairing is required, starts bonding and
 * waits for the bond broadcast to finish the selection.
 */
package com.qs.movementdetect.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.qs.baseframe.utils.Utils;
import com.qs.movementdetect.R;
import com.qs.movementdetect.model.SavedBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth calls here make no runtime permission checks, so the needed permissions must be
 * granted before the dialog is opened.
 */
@SuppressLint("MissingPermission")
public class BluetoothDevicesFragment extends DialogFragment {
    private static final String ARG_MODE = "ARG_MODE";
    private static final String ARG_NAME_PREFIX = "ARG_NAME_PREFIX";
    private static final String ARG_NEED_PAIR = "ARG_NEED_PAIR";
    /**
     * search and the title test only against MODE_BT, so any other mode value takes the Wi-Fi
     * path.
     */
    public static final int MODE_BT = 1;
    public static final int MODE_WIFI = 2;


    private RecyclerView mRecyclerView;
    private DeviceAdapter deviceAdapter;
    private TextView tvTitle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<SavedBluetoothDevice> mFoundDevices = new ArrayList<>();
    private int mMode;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mNeedPair;
    private String mPrefix;
    /**
     * Receives each completed selection. postValue delivers it on the main thread, so observers
     * see it after the click or broadcast handler returns.
     */
    private MutableLiveData<SavedBluetoothDevice> liveSelected = new MutableLiveData<>();
    /**
     * The last tapped row, kept so the bond-state broadcast can match the pairing device against
     * it by address.
     */
    private SavedBluetoothDevice selected = null;

    /**
     * The prefix is stored only when non-empty. A null or empty prefix therefore reads back as
     * null in onCreate, and foundDevice then applies no name filter.
     */
    private static BluetoothDevicesFragment newInstance(int mode, String prefix, boolean needPair) {
        BluetoothDevicesFragment fragment = new BluetoothDevicesFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(prefix))
            args.putString(ARG_NAME_PREFIX, prefix);
        args.putBoolean(ARG_NEED_PAIR, needPair);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Wi-Fi mode never pairs. The fragment is shown under its simple class name as the tag.
     */
    public static BluetoothDevicesFragment openWIFI(FragmentManager fragmentManager, String prefix) {
        BluetoothDevicesFragment btFragment = newInstance(MODE_WIFI, prefix, false);
        btFragment.show(fragmentManager, btFragment.getClass().getSimpleName());
        return btFragment;
    }

    /**
     * Same as the three-argument form with needPair set to false.
     */
    public static BluetoothDevicesFragment openBT(FragmentManager fragmentManager, String prefix){
        return openBT(fragmentManager, prefix, false);
    }

    public static BluetoothDevicesFragment openBT(FragmentManager fragmentManager, String prefix, boolean needPair) {
        BluetoothDevicesFragment btFragment = newInstance(MODE_BT, prefix, needPair);
        btFragment.show(fragmentManager, btFragment.getClass().getSimpleName());
        return btFragment;
    }

    public LiveData<SavedBluetoothDevice> observable() {
        return liveSelected;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mMode stays 0, which is not MODE_BT, so the dialog would search Wi-Fi.
        // The MODE_BT default applies only when arguments exist but lack the key.
        if (getArguments() != null) {
            mMode = getArguments().getInt(ARG_MODE, MODE_BT);
            mPrefix = getArguments().getString(ARG_NAME_PREFIX);
            mNeedPair = getArguments().getBoolean(ARG_NEED_PAIR, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_devices, container, false);
        tvTitle = view.findViewById(R.id.title);
        tvTitle.setText(mMode == MODE_BT ? "蓝牙搜索" : "WIFI搜索");
        mRecyclerView = view.findViewById(R.id.recyclerview);
        swipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows use the platform single-line layout, which is why DeviceAdapter.convert writes into
        // android.R.id.text1.
        deviceAdapter = new DeviceAdapter(android.R.layout.simple_list_item_1, mFoundDevices);
        deviceAdapter.bindToRecyclerView(mRecyclerView);
        // Registering the same receiver again adds another filter. The single unregisterReceiver
        // call in onDestroyView removes all three.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getContext().registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getContext().registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        getContext().registerReceiver(receiver, filter);
        deviceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                selected = deviceAdapter.getItem(position);
                // When pairing is required and the device is not yet bonded, createBond only
                // starts pairing. The selection is finished later by the BOND_STATE_CHANGED case
                // in the receiver. A false return shows a toast and leaves the dialog open. Wi-Fi
                // rows never reach here, because needPair is false in that mode and their source
                // is absent.
                if (mNeedPair && selected.source.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (!selected.source.createBond()) {
                        Utils.showToast("配对失败，请至系统蓝牙设置中配对");
                    }
                } else {
                    liveSelected.postValue(selected);
                    dismiss();
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first search runs only after onCreateView has created the adapter and registered the
        // receiver, both of which it relies on.
        search();
    }

    @Override
    public void onDestroyView() {
        // mBluetoothAdapter is set only by searchDevice, so discovery is cancelled only if a
        // Bluetooth search ran.
        getContext().unregisterReceiver(receiver);
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        super.onDestroyView();
    }

    public void search() {
        if (mMode == MODE_BT)
            searchDevice();
        else
            searchWIFI();
    }

    public void searchWIFI() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is off, this stops the spinner, tries to enable Wi-Fi, ignores any exception
        // from that attempt, and returns without touching the list. The user has to refresh again
        // after Wi-Fi comes up.
        if (!wifiManager.isWifiEnabled()) {
            swipeRefreshLayout.setRefreshing(false);
            try {
                wifiManager.setWifiEnabled(true);
            } catch (Exception e) {
            }
            Utils.showToast("WIFI 未开启");
            return;
        }
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        deviceAdapter.getData().clear();
        for (WifiConfiguration c : wifiConfigurations) {
            // Each network becomes a row with its SSID as the name, an empty address and no source
            // device. convert therefore renders a name X as X() with no bonded tag.
            SavedBluetoothDevice device = new SavedBluetoothDevice(c.SSID, "");
            deviceAdapter.addData(device);
        }
        deviceAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }


    public void searchDevice() {
        // Stored in the field so onDestroyView can cancel discovery.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            swipeRefreshLayout.setRefreshing(false);
            Utils.showToast("没有找到蓝牙适配器");
            return;
        }
        // When Bluetooth is off, this asks the system to enable it and stops. The list refreshes
        // only on the next search.
        if (!mBluetoothAdapter.isEnabled()) {
            swipeRefreshLayout.setRefreshing(false);
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBluetooth);
        } else {
            deviceAdapter.getData().clear();
            // Bonded devices go through foundDevice, so the prefix filter applies to them too.
            // Discovery later updates those same rows instead of duplicating them.
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
                foundDevice(device);
            }
            // The spinner stays on until ACTION_DISCOVERY_FINISHED arrives in the receiver.
            swipeRefreshLayout.setRefreshing(true);
            deviceAdapter.notifyDataSetChanged();
            mBluetoothAdapter.startDiscovery();
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for the discovery-finished broadcast, which carries no device. foundDevice
            // guards against null, and the bond case runs only for broadcasts that include a
            // device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    //发现新设备
                    foundDevice(device);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Utils.showToast("搜索完成...");
                    //刷新component
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // The selection completes once the selected address reaches BOND_BONDED. Entering
                    // BOND_BONDING or dropping back to BOND_NONE leaves the dialog open.
                    if (selected != null && device.getAddress().equals(selected.address)
                            && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                        dismiss();
                        liveSelected.postValue(selected);
                    }
                    break;
            }
        }
    };

    /**
     * Wraps the platform device in a row, applying the prefix filter. With prefix "AB", a device
     * named "AB-01" is kept, while one named "XY" or with no name is dropped. indexOf finds an
     * existing row through SavedBluetoothDevice.equals. A match is replaced in place so its bond
     * state is refreshed; otherwise the row is appended.
     */
    private void foundDevice(BluetoothDevice device) {
        if (device == null) return;
        SavedBluetoothDevice bluetoothDevice = new SavedBluetoothDevice(device.getName(), device.getAddress(), device);
        if(!TextUtils.isEmpty(mPrefix) && (TextUtils.isEmpty(device.getName()) || !device.getName().startsWith(mPrefix)))return;
        //把设备加入deviceAdapter
        int oldIndex = deviceAdapter.getData().indexOf(bluetoothDevice);
        if (oldIndex > -1)
            deviceAdapter.setData(oldIndex, bluetoothDevice);
        else
            deviceAdapter.addData(bluetoothDevice);
    }


    static class DeviceAdapter extends BaseQuickAdapter<SavedBluetoothDevice, BaseViewHolder> {

        public DeviceAdapter(int layoutResId, List<SavedBluetoothDevice> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, SavedBluetoothDevice item) {
            // For name "Sensor", address 00:11:22:33:44:55 and a bonded source, the row reads
            // "Sensor(00:11:22:33:44:55) 【已配对】". An empty name shows the address alone.
            StringBuilder builder = new StringBuilder();
            if (TextUtils.isEmpty(item.name))
                builder.append(item.address);
            else {
                builder.append(item.name);
                builder.append("(");
                builder.append(item.address);
                builder.append(")");
            }
            if (item.source != null && item.source.getBondState() == BluetoothDevice.BOND_BONDED)
                builder.append(" 【已配对】");
            helper.setText(android.R.id.text1, builder.toString());
        }
    }

}
