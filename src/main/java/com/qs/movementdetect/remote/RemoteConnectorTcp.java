/*
 * Connects to a device over TCP, optionally switching the phone onto a given WiFi network first.
 * On API 29+ with binding set, connect only asks NetManager to switch networks and returns;
 * wifi_observer then either reports the failure or calls connect(true), which skips the switch and
 * hands over to the base connector. The doInnerConnect and doInnerClose overrides open and close
 * the socket and set the base class's input and output streams. Every close also asks NetManager
 * to disconnect.
 */
package com.qs.movementdetect.remote;

import android.os.Build;
import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.qs.baseframe.utils.NetManager;
import com.qs.baseframe.utils.Utils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class RemoteConnectorTcp extends RemoteConnector {
  private Socket client = null;
  private InetSocketAddress address = null;
  private String host;
  private int port;
  private String bindSsid, bindPwd;
  private boolean shouldBind = false;
  /**
   * Registered with NetManager in the constructor, so every network-switch result comes back here:
   * a throwable becomes CONNECT_FAILED, and null continues the connect as already switched.
   */
  private final Consumer<Throwable> wifi_observer = new Consumer<Throwable>() {
    @Override
    public void accept(Throwable e) {
      if (e != null) {
        sendEvent(new RemoteEvent<>(RemoteEvent.CONNECT_FAILED, "网络错误：" + e.getMessage()));
      } else {
        connect(true);
      }
    }
  };

  public RemoteConnectorTcp(String host, int port) {
    super();
    bindHost(host, port);
    NetManager.instance().observe(this.wifi_observer);
  }

  public RemoteConnectorTcp bindHost(String host, int port) {
    this.host = host;
    this.port = port;
    return this;
  }

  public RemoteConnectorTcp bindWIFI(String ssid, String pwd) {
    bindSsid = ssid;
    bindPwd = pwd;
    // Binding needs both values non-empty; an SSID with an empty password leaves shouldBind false.
    shouldBind = !TextUtils.isEmpty(bindSsid) && !TextUtils.isEmpty(bindPwd);
    return this;
  }


  @Override protected void doInnerConnect() throws Exception {
    // The pause depends on the SSID alone, so it also runs when no password was given and no
    // switch was requested.
    if (!TextUtils.isEmpty(this.bindSsid)) {
      // 如果绑定了WIFI，需要给系统切换时间
      Thread.sleep(2000L);
    }
    address = new InetSocketAddress(host, port);
    client = new Socket();
    client.setSoTimeout(10000);
    client.setKeepAlive(true);
    long connect_ts = System.currentTimeMillis();
    // Retries 1-second connect attempts until one succeeds or about 10 seconds have passed since
    // the first. Exceptions other than a timeout leave the method at once.
    while (!client.isConnected() && (System.currentTimeMillis() - connect_ts) < 10000L) {
      try {
        client.connect(address, 1000);
      } catch (SocketTimeoutException e) {
        // A failed connect closes its socket: the next attempt takes a new one.
        client = new Socket();
        client.setSoTimeout(10000);
        client.setKeepAlive(true);
      }
    }
    // The loop can end without a connection, and that case is reported as a timeout.
    if (!client.isConnected()) {
      throw new SocketTimeoutException();
    }
    mSocketInput = client.getInputStream();
    mSocketOutput = client.getOutputStream();
  }

  @Override protected void doInnerClose() {
    super.doInnerClose();
    if (client != null) {
      try {
        client.close();
      } catch (Exception e) {
      } finally {
        client = null;
      }
    }
    // Any close, including one after a failed connect, releases the network obtained through
    // NetManager.
    NetManager.instance().disconnect();
  }

  @Override public synchronized void connect() {
    connect(false);
  }

  /**
   * When switched is true, the network switch has already been done. On API 29+ with binding,
   * this only requests the switch and returns; the socket connect follows from wifi_observer.
   * Below 29 it shows a toast and connects on the current network.
   */
  private synchronized void connect(boolean switched) {
    // Sending CONNECTED again when already connected lets the listener act as if the connection
    // were new, for example to write a pending command.
    if (isConnected()) {
      sendEvent(new RemoteEvent<>(RemoteEvent.CONNECTED, "连接成功"));
      return;
    }
    // When switched is true, the call came from wifi_observer after a successful switch, so no
    // second switch is requested.
    if (!switched && shouldBind) {
      if (Build.VERSION.SDK_INT >= 29) {
        sendEvent(new RemoteEvent<>(RemoteEvent.CONNECTING, "正在连接网络"));
        try {
          NetManager.instance().connect(this.bindSsid, this.bindPwd);
        } catch (Exception e) {
          sendEvent(new RemoteEvent<>(RemoteEvent.CONNECT_FAILED, "网络切换失败：" + e.getMessage()));
        }
        return;
      }
      Utils.showToast("网络切换功能无法兼容当前系统，请手动切换或更换安卓10以上系统(配置页面清除【WIFI名称】取消此提示)");
    }
    super.connect();
  }
}
