/*
 * Connects the device to a Wi-Fi network given by SSID and password, and reports the outcome to
 * registered observers, where a null Throwable means success. install creates one process-wide
 * instance and instance returns it. connect starts one attempt at a time by subscribing to a
 * shared Observable whose work runs on an io thread. Below Android Q the attempt adds and enables
 * a WifiConfiguration and waits for a new DHCP address; from Q on it files a NetworkRequest whose
 * callback binds the process to the matched network. Network ids, the callback and the running
 * subscription are kept in fields so disconnect can undo them.
 */
package com.qs.baseframe.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class NetManager {
    /**
     * Set once by install; instance throws until then.
     */
    private static NetManager s_manager;

    /**
     * Id of the network that was active before connect, restored by disconnect; -1 means there is
     * nothing to restore.
     */
    private int netBefore = -1;
    /**
     * Id that addNetwork returned for the new configuration, disabled by disconnect; -1 when none
     * was added.
     */
    private int netAfter = -1;
    /**
     * Last values passed to connect; the running attempt reads them when it builds its
     * configuration or request.
     */
    private String ssid;
    private String password;

    private WifiManager mWifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Observers are held weakly, so one stays registered only while its owner keeps a strong
     * reference to it; cleared entries are pruned in notify.
     */
    private ArrayList<WeakReference<androidx.core.util.Consumer<Throwable>>> observers = new ArrayList<>();

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set by whichever of onAvailable or onUnavailable fires first, so each request reports once;
     * reset before each new request.
     */
    private boolean responsed = false;

    private NetManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Later calls are ignored, so the first context passed decides which system services are used
     * for the rest of the process.
     */
    public static void install(Context context) {
        if (s_manager != null) {
            return;
        }
        s_manager = new NetManager(context);
    }

    public static NetManager instance() {
        if (s_manager != null) {
            return s_manager;
        }

        throw new RuntimeException("please call install first");
    }

    public ConnectivityManager connectivityManager() {
        return connectivityManager;
    }

    public WifiManager wifiManager() {
        return mWifiManager;
    }

    /**
     * Duplicates are not checked, so an observer added twice is called twice per result. Returns
     * this so calls can be chained.
     */
    public NetManager observe(androidx.core.util.Consumer<Throwable> observer) {
        observers.add(new WeakReference<>(observer));
        return this;
    }

    /**
     * Calls each live observer on the calling thread: the io thread for the pre-Q path, or the
     * thread ConnectivityManager uses for its callbacks from Q on. Cleared references are gathered
     * and removed after the loop, because removing from the ArrayList while iterating it would
     * throw ConcurrentModificationException.
     */
    private void notify(Throwable result) {
        List<WeakReference<androidx.core.util.Consumer<Throwable>>> remove = new ArrayList<WeakReference<androidx.core.util.Consumer<Throwable>>>();
        for (WeakReference<androidx.core.util.Consumer<Throwable>> observer : observers) {
            if (observer != null && observer.get() != null) {
                observer.get().accept(result);
            } else {
                remove.add(observer);
            }
        }
        if (remove.size() > 0) {
            observers.removeAll(remove);
        }
    }

    /**
     * Undoes a connect. It disables the added network, re-enables the previous one, releases the
     * process binding, drops the callback and stops any running attempt. Resetting the ids to -1
     * and the callback to null makes a repeated call skip those steps.
     */
    public void disconnect() {
        if (netAfter != -1) {
            mWifiManager.disableNetwork(netAfter);
            netAfter = -1;
        }
        if (netBefore != -1) {
            mWifiManager.enableNetwork(netBefore, true);
            netBefore = -1;
        }
        // bindProcessToNetwork exists from API 23; passing null returns the process's sockets to
        // the default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        }
        // The callback is dropped after unregistering, so a repeated call skips this step and the
        // next connect creates a new one.
        if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (net_dispose != null && !net_dispose.isDisposed()) {
            net_dispose.dispose();
        }
        net_dispose = null;
    }

    /**
     * Non-null while an attempt runs; connect uses it to refuse a second attempt, and
     * doAfterTerminate clears it.
     */
    private Disposable net_dispose;
    /**
     * Cold Observable: each subscribe runs the doOnNext body once on an io thread. The doOnError,
     * doOnComplete and doAfterTerminate hooks sit above observeOn, so they also run on that io
     * thread; observeOn only moves the empty downstream subscriber to the main thread.
     */
    private final Observable net_connector = Observable.just("").
            doOnNext(new Consumer<String>() {
        @Override
        public void accept(String c) throws Exception {
            long currentTime = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 等待WiFi开启
                while (!mWifiManager.isWifiEnabled() && (System.currentTimeMillis() - currentTime) < 5 * 1000) {
                    mWifiManager.setWifiEnabled(true);
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {

                    }
                }
                if (!mWifiManager.isWifiEnabled()) {
                    throw new ConnectException("WIFI开启失败");
                }
                // Recorded before enableNetwork with disableOthers true switches away from it, so
                // disconnect can switch back.
                netBefore = mWifiManager.getConnectionInfo().getNetworkId();
                // 上一个IP地址
                int oldIpAddress = mWifiManager.getDhcpInfo().ipAddress;
                // Whether the password is empty decides between a WPA-PSK and an open
                // configuration; getWifiConfig also first removes any saved entry with the same
                // SSID.
                netAfter = mWifiManager.addNetwork(getWifiConfig(mWifiManager, ssid, password, !TextUtils.isEmpty(password)));
                if (netAfter == -1) {
                    throw new ConnectException("添加网络失败");
                }
                if (!mWifiManager.enableNetwork(netAfter, true)) {
                    throw new ConnectException("网络连接失败");
                }
                long endTime = System.currentTimeMillis();
                // Success is judged by the DHCP address: it must be non-zero and differ from the
                // address held before. With 0 before, the loop ends on the first non-zero address;
                // if the old network's address is still reported, it keeps polling until the
                // address changes or 10 s have passed since enableNetwork.
                while (mWifiManager.getDhcpInfo().ipAddress == 0 || mWifiManager.getDhcpInfo().ipAddress == oldIpAddress) {
                    if ((System.currentTimeMillis() - endTime) > 10 * 1000) {
                        throw new TimeoutException("网络连接超时");
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
                // This extra 300 ms pause falls between the new address appearing and the
                // completion that reports success to observers.
                try {
                    Thread.sleep(300);
                } catch (Exception ignored) {
                }
            } else {
                // From Q on the radio is not switched on here; the attempt fails at once if Wi-Fi
                // is off.
                if (!mWifiManager.isWifiEnabled()) {
                    throw new ConnectException("WIFI未开启");
                }

                // A request still held from an earlier attempt is released first, since one
                // callback cannot be registered twice; the callback is then reused.
                if (networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                if (networkCallback == null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            if (responsed) {
                                return;
                            }
                            responsed = true;
                            if (connectivityManager.bindProcessToNetwork(network)) {
                                NetManager.this.notify(null);
                            } else {
                                NetManager.this.notify(new ConnectException("网络绑定失败"));
                            }
                        }

                        @Override
                        public void onUnavailable() {
                            if (responsed) {
                                return;
                            }
                            responsed = true;
                            // 取消绑定
                            connectivityManager.bindProcessToNetwork(null);
                            NetManager.this.notify(new ConnectException("网络连接失败"));
                        }
                    };
                }

                // Reset before each request so the reused callback reports this attempt once.
                responsed = false;

                // PATTERN_PREFIX matches any SSID that begins with ssid, so Cam also matches
                // Camera1; only a WPA2 passphrase is set.
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                        .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                        .setWpa2Passphrase(password)
                        .build();
                // Because NET_CAPABILITY_INTERNET is removed, a network with no internet access
                // can satisfy the request.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        .setNetworkSpecifier(specifier)
                        .build();

                Logger.i("Auto Connect To wifi: %s", NetManager.this.ssid);

                // The Observable completes right after this call, so doAfterTerminate clears
                // net_dispose at once and doOnComplete reports nothing on this path; the result
                // reaches observers later through the callback.
                connectivityManager.requestNetwork(request, networkCallback);
            }
        }
    })
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    NetManager.this.notify(throwable);
                }
            })
            .doOnComplete(new Action() {
                @Override
                public void run() throws Exception {
                    // Success is reported here only below Q; from Q on onAvailable reports it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        NetManager.this.notify(null);
                    }
                }
            })
            .doAfterTerminate(new Action() {
                @Override
                public void run() throws Exception {
                    // Clearing the subscription lets the next connect start a new attempt.
                    if (net_dispose != null && !net_dispose.isDisposed()) {
                        net_dispose.dispose();
                    }
                    net_dispose = null;
                }
            }).
            subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread())
            ;

    /**
     * If an attempt is still running, the new ssid and password are stored but no second attempt
     * starts; the running one uses them only if it has not read them yet. synchronized keeps two
     * callers from both seeing net_dispose as null.
     */
    public synchronized void connect(String ssid, String pass) throws Exception {
        this.ssid = ssid;
        this.password = pass;
        if (net_dispose != null) {
            return;
        }
        net_dispose = net_connector.subscribe();
    }

    //创建Wifi配置信息
    private static WifiConfiguration getWifiConfig(WifiManager mWifiManager, String ssid, String pws, boolean isHasPws) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        wifiConfig.SSID = "\"" + ssid + "\"";
        //新建一个wifi配置时，应该删除已有的配置
        WifiConfiguration tempConfig = existedWIFI(mWifiManager, ssid);
        if (tempConfig != null) {
            mWifiManager.removeNetwork(tempConfig.networkId);
        }
        if (isHasPws) {
            wifiConfig.preSharedKey = "\"" + pws + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return wifiConfig;
    }

    //判断wifi是否已经配置好
    private static WifiConfiguration existedWIFI(WifiManager mWifiManager, String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }
}
