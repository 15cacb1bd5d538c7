/*
 * Abstract base for app screens that sets up the toolbar, binds to BaseService while the screen is
 * in the foreground, and turns local broadcasts, menu items and back presses into overridable
 * hooks. The service is bound in onResume and unbound in onPause, and the resulting IBinder
 * reaches subclasses through mService and onServiceConnected. Broadcasts go from registReceiver
 * through MyBroadcastReceiver to onReceiveBroadcast, which calls logout(false) for "ACT_RELOGIN".
 * The toolbar navigation button and the home item both go through onNavBarClicked, which by
 * default finishes the activity. Helpers cover orientation switching, the soft keyboard, image
 * loading, the signature page and click-driven expand/collapse animations (ExpandObject).
 */
package com.qs.baseframe.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.BaseService;
import com.qs.baseframe.R;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.utils.ExpandCollapseAnimation;
import com.qs.baseframe.utils.Utils;
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle3.LifecycleProvider;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
	protected static final String TAG = BaseActivity.class.getSimpleName();
	static {
        // Runs once when the class loads, before any instance exists, so vector drawables from
        // resources work in every subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	private InputMethodManager imm;
    protected String fullPhotoDirectory;
    protected Toolbar toolbar;

	/** 返回键间隔时间*/
	protected long backWaitTime = 2000;
	/** 上次返回键按下的时间*/
	protected long backTouchTime = 0;
	/** 当前Service*/
	protected IBinder mService;
    protected ServiceConnection serviceConnection = null;
	private LifecycleProvider<Lifecycle.Event> mLifecycleProvider = null;
	/** 初始化*/
	protected boolean inited = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before any setContentView, so subclasses should set their content only after
        // calling super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Scratch directory under the app's temp picture path, passed to the signature page by
        // preEditSignature.
        fullPhotoDirectory = BaseApplication.tmpPic + "tmp" + File.separator;
	}
	
	protected void init() {
        init(false);
	}


	/**
	 * Needs a layout with R.id.toolbar, so call it after setContentView; otherwise the lookup
	 * returns null and the next line throws. Home-as-up is always enabled, and leftButton only
	 * adds the launcher icon and shows the home and custom views.
	 */
	protected void init(boolean leftButton) {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavBarClicked();
			}
		});
		setSupportActionBar(toolbar);
		if (leftButton) {
			toolbar.setNavigationIcon(R.mipmap.ic_launcher_round);//设置导航图标
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置真正返回键
		getSupportActionBar().setDisplayShowHomeEnabled(leftButton);//设置icon显示
		getSupportActionBar().setDisplayShowCustomEnabled(leftButton);//自定义View
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
	}

	public void setSubTitle(CharSequence title) {
		if (toolbar != null) {
			toolbar.setSubtitle(title);
		}
	}

	@Override
	protected void onResume() {
        super.onResume();
        // A new connection is made on each resume and is dropped in onPause. Setting it to null
        // there keeps a second pause from unbinding twice.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // mService is assigned first, so overrides can use it in the hook.
                mService = service;
                BaseActivity.this.onServiceConnected();
            }
        };
        // BIND_AUTO_CREATE starts BaseService if it is not already running.
        bindService(BaseService.SERVICE_INTENT, serviceConnection, Context.BIND_AUTO_CREATE);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
        super.onPause();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
		MobclickAgent.onPause(this);
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
		unregistReceiver();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Both the navigation-bar id and the action bar home id route to onNavBarClicked, so
		// subclasses override one method for all back navigation.
		if (itemId == android.R.id.navigationBarBackground || itemId == android.R.id.home) {
			onNavBarClicked();
			return true;
		}
		if (itemId == R.id.menu_logout) {
			logout(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for REQUEST_CODE_LOGIN stop here and never reach super; all other request codes,
        // including REQUEST_CODE_SIGN, go on to the default handling.
        switch(requestCode) {
	        case IntentAction.REQUEST_CODE_LOGIN:
	        	break;
	        default:
	        	super.onActivityResult(requestCode, resultCode, data);
        }
	}
	/**
	 * 切换当前方向
	 * @return true-切换成功；false-切换失败
	 */
	public boolean switchOrientation() {
		// With an explicit request, portrait becomes landscape and any other value becomes
		// portrait. With UNSPECIFIED, the current rotation decides: ROTATION_0 or 180 gives
		// landscape, 90 or 270 gives portrait. For example, unspecified at ROTATION_90 requests
		// portrait.
		int orientation = getRequestedOrientation();
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
	        }
		}
		
		// Stays UNSPECIFIED only if the rotation matched none of the four cases, and then the
		// method returns false.
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(orientation);
			return true;
		} else {
			return false;
		}
	}

	protected void onNavBarClicked() {
		onBackPressed();
	}



	/**
	 * Hook called on the main thread after mService is set; it is called again on every resume
	 * that rebinds.
	 */
	protected void onServiceConnected() {
	}
	
	/**
	 * 监听广播接收器
	 */
	private MyBroadcastReceiver receiver;
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcast(intent);
		}
	}

	/**
	 * One receiver instance is reused across calls, and each call registers it with a filter made
	 * of the given actions. An empty argument list gives a filter that matches nothing.
	 */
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
	
	protected void unregistReceiver() {
		if (receiver != null) {
			unregisterReceiverLocal(receiver);
			// Cleared so that a later registReceiver builds a new receiver.
			receiver = null;
		}
	}
	
    /**
     * Stops the service, clears the stored password and opens the init page for a result, passing
     * relogin as the opposite of exit. When exit is true this activity also finishes; the title
     * and a fixed subtitle are reset either way.
     */
    protected void logout(boolean exit) {
        stopService(BaseService.SERVICE_INTENT);
        BaseApplication.instance().setPassword("");
        Intent intent = new Intent(IntentAction.ACT_PAGE_INIT);
        intent.putExtra("relogin", !exit);
        startActivityForResult(intent, IntentAction.REQUEST_CODE_LOGIN);
        if (exit) {
            finish();
        }
        setTitle(R.string.app_name);
        setSubTitle("\u672a\u767b\u5f55\uff0c\u70b9\u51fb\u91cd\u65b0\u767b\u5f55");
    }
    
    /**
     * 接收到广播后触发，子类可覆盖
     * @param intent 
     */
    protected void onReceiveBroadcast(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // A String switch; only "ACT_RELOGIN" acts, logging out without finishing this activity.
        switch (action) {
            case "ACT_RELOGIN":
                logout(false);
                break;
            default:
                break;
        }
    }
    
	@Override
	public void onBackPressed() {
		// Back always finishes directly, without the default back handling.
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	protected void showKeyboard(View v) {
        // imm is obtained in onCreate, so both keyboard helpers require the activity to have been
        // created.
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}
	
	public void hideKeyboard(View v) {
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void registerReceiverLocal(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}
	
	public void unregisterReceiverLocal(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	
	public void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void loadImageToView(ImageView view, final String path) {
		Utils.loadImageToView(this, view, path);
	}

	protected void loadImageToView(ImageView view, final int res) {
		Utils.loadImageToView(this, view, res);
	}

    /**
     * 绑定页面生命周期的LifecycleProvider，首次调用时创建
     */
    protected LifecycleProvider<Lifecycle.Event> getLifecycleProvider() {
        // Created on first use and cached, so every caller shares one provider bound to this
        // activity's lifecycle.
        if (mLifecycleProvider == null) {
            mLifecycleProvider = AndroidLifecycle.createLifecycleProvider(this);
        }
        return mLifecycleProvider;
    }

    protected void preEditSignature(boolean withDesc) {
        // The result returns under REQUEST_CODE_SIGN through onActivityResult's default branch, so
        // subclasses handle it by overriding that method.
        Intent newIntent = new Intent(IntentAction.ACT_PAGE_SIGN);
        newIntent.putExtra("PARAM_SIGN_PATH", fullPhotoDirectory);
        newIntent.putExtra("PARAM_WITH_DESC", withDesc);
        startActivityForResult(newIntent, IntentAction.REQUEST_CODE_SIGN);
    }


	/**
	 * Maps a clickable view id to the ExpandObject it toggles; created lazily on first
	 * registration.
	 */
	private Map<Integer, ExpandObject> mViewExpandOperateItems;
	private View.OnClickListener mViewExpandOperateOnClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Only ids added through registViewExpandOperate have this listener, so the lookup
			// finds the object stored for that view.
			ExpandObject expandObject = mViewExpandOperateItems.get(v.getId());
			expandObject.toggle();
			mViewExpandOperateItems.put(v.getId(), expandObject); 
		}
	};
	/**
	 * 主动收缩、展开操作
	 * @param res
	 * @param expandObject
	 */
	protected void registViewExpandOperate(int res, ExpandObject expandObject) {
		// res is both the map key and the view that gets the click listener. Registering the same
		// id again replaces the earlier object.
		if (mViewExpandOperateItems == null) {
			mViewExpandOperateItems = new HashMap<Integer, ExpandObject>();
		}
		mViewExpandOperateItems.put(res, expandObject);
		findViewById(res).setOnClickListener(mViewExpandOperateOnClicked);
	}
	/**
	 * Holds a 0/1 toggle state for a view. Each setToggle starts a 330 ms ExpandCollapseAnimation
	 * on the destination view with the value (toggle + 1) % 2. When the animation ends, the
	 * listener receives that same value; for example, toggle 0 animates and reports 1.
	 */
	public static class ExpandObject implements Animation.AnimationListener{
		public interface ExpandActionListener {
			public void onExpandActionFinished(int toggle);
		}
		private ExpandActionListener listener;
		
		private int mToggle;
		private View mDestinationView;
		private View mExpandInfo;
		
		public ExpandObject() {
		}
		public ExpandObject(View destination) {
			mDestinationView = destination;
		}
		public ExpandObject(View destination, View expandInfo) {
			this(destination, expandInfo, 0);
		}
		/**
		 * setToggle runs here, so the animation starts as soon as the object is built and the
		 * destination view must not be null.
		 */
		public ExpandObject(View destination, View expandInfo, int toggle) {
			mDestinationView = destination;
			mExpandInfo = expandInfo;
			setToggle(toggle);
		}
		/**
		 * Returns this for chaining; the end callback comes later, so a listener attached right
		 * after construction still receives it.
		 */
		public ExpandObject listener(ExpandActionListener listener) {
			this.listener = listener;
			return this;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if (listener != null) {
				listener.onExpandActionFinished((mToggle + 1) % 2);
			}
		}

		public int getToggle() {
			return mToggle;
		}
		public ExpandObject setToggle(int toggle) {
			mToggle = toggle;
			ExpandCollapseAnimation ani = new ExpandCollapseAnimation(mDestinationView, (mToggle + 1) % 2);
			ani.setDuration(330);
			ani.setAnimationListener(this);
			mDestinationView.startAnimation(ani);
			
			// The optional indicator shows one of two fixed labels if it is a TextView; any other
			// view is marked selected exactly when the toggle is non-zero.
			if (mExpandInfo != null) {
				if (mToggle == 0) {
					if (mExpandInfo instanceof TextView) {
						((TextView)mExpandInfo).setText("\u3010\u70b9\u51fa\u5c55\u5f00\u3011");
					} else {
						mExpandInfo.setSelected(false);
					}
				} else {
					if (mExpandInfo instanceof TextView) {
						((TextView)mExpandInfo).setText("\u3010\u70b9\u51fa\u6536\u8d77\u3011");
					} else {
						mExpandInfo.setSelected(true);
					}
				}
			}
			return this;
		}
		
		public void toggle() {
			// Flips 0 and 1; any other value is reduced modulo 2 first, so 5 becomes 0.
			setToggle((getToggle() + 1) % 2);
		}
	}
}
