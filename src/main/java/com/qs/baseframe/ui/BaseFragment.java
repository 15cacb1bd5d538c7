/*
 * Fragment counterpart of BaseActivity: binds BaseService while resumed, exposes the binder
 * through mService and the onServiceConnected hook, and routes local broadcasts from
 * registReceiver to onReceiveBroadcast, which does nothing unless overridden. The receiver is
 * unregistered in both onDestroyView and onDestroy, and the input method manager and lifecycle
 * provider are created on first use.
 */
package com.qs.baseframe.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qs.baseframe.BaseService;
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle3.LifecycleProvider;

public class BaseFragment extends Fragment{

    static {
        // Same one-time vector drawable setting as in BaseActivity, applied when this class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

	/**
	 * 初始化
	 */
	public boolean inited;
	/** 当前Service*/
	protected IBinder mService;
    private InputMethodManager imm;
	/**
	 * 监听广播接收器
	 */
	private MyBroadcastReceiver receiver;
	private LifecycleProvider<Lifecycle.Event> mLifecycleProvider = null;
    protected ServiceConnection serviceConnection = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // mService is set first, so overrides can use it in the hook.
                mService = service;
                BaseFragment.this.onServiceConnected();
            }
        };
        // Uses getContext, so the fragment must be attached; BIND_AUTO_CREATE starts the service
        // if needed.
        getContext().bindService(BaseService.SERVICE_INTENT, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void onPause() {
		super.onPause();
        if (serviceConnection != null) {
            getContext().unbindService(serviceConnection);
            serviceConnection = null;
            // mService is cleared here too, so after a pause it reads null until the next
            // connection.
            mService = null;
        }
	}
	
	@Override
	public void onDestroyView() {
		// Unregisters before super.onDestroyView, while getContext still returns the attached
		// context.
		unregistReceiver();
		super.onDestroyView();
	}

	public void registerReceiverLocal(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
	}
	
	public void unregisterReceiverLocal(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
	}
	
	/**
	 * Delegates to the host activity; when that is a BaseActivity, its toolbar title updates as
	 * well.
	 */
	public void setTitle(String title) {
		getActivity().setTitle(title);
	}

	protected void onServiceConnected() {
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcast(intent);
		}
	}
	
	protected void registReceiver(final String... actions) {
		if (receiver == null) {
			receiver = new MyBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		for (String a : actions) {
			filter.addAction(a);
		}
		registerReceiverLocal(receiver, filter);
	}
	
	/**
	 * The receiver reference is kept, so a later registReceiver registers the same instance again.
	 */
	protected void unregistReceiver() {
		if (receiver != null) {
			unregisterReceiverLocal(receiver);
		}
	}

	protected void onReceiveBroadcast(Intent intent) {
	}
	
    public void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
    
    protected void showKeyboard(View v) {
        getImm().showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    protected void hideKeyboard(View v) {
        getImm().hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    private InputMethodManager getImm() {
        if (imm == null) {
            // Looked up through getActivity on first use, so the keyboard helpers need the
            // fragment to be attached.
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return imm;
    }

    /**
     * 绑定页面生命周期的LifecycleProvider，首次调用时创建
     */
    protected LifecycleProvider<Lifecycle.Event> getLifecycleProvider() {
        if (mLifecycleProvider == null) {
            // Built once and cached, bound to this fragment's lifecycle rather than the
            // activity's.
            mLifecycleProvider = AndroidLifecycle.createLifecycleProvider(this);
        }
        return mLifecycleProvider;
    }

    @Override
    public void onDestroy() {
        unregistReceiver();
        super.onDestroy();
    }
}
