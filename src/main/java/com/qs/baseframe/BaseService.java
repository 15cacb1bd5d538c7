/*
 * Base Android service that, on creation, sets up a notification channel, a preference listener
 * and a partial wake lock, optionally starts Baidu location updates, and starts an upload worker
 * on a cached thread pool fed from a bounded queue. Files left in the upload directory are queued
 * again before that worker starts. Incoming chat payloads go through receiveChatMessage, which
 * parses the XML, sets the message status, finds or inserts room, roster and message rows through
 * the content resolver, then posts a notification and raises an unread badge count. Static fields
 * (pool, upload task, location, username) are shared process-wide and are only usable between
 * onCreate and onDestroy.
 */
package com.qs.baseframe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.orhanobut.logger.Logger;
import com.qs.baseframe.database.AppDatabase;
import com.qs.baseframe.model.ChatMessageLocal;
import com.qs.baseframe.model.ChatRoom;
import com.qs.baseframe.model.ChatRoomRoster;
import com.qs.baseframe.model.ChatRoster;
import com.qs.baseframe.model.UploadInfo;
import com.qs.baseframe.utils.DataFormatUtils;
import com.qs.baseframe.utils.UploadTask;
import com.qs.baseframe.utils.Utils;
import com.qs.baseframe.utils.ftp.ContinueFTP;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class inherited by the Service.
 */ 

public class BaseService extends Service {

	/**
	 * The handler treats msg.obj as a String for this code and shows it as a short toast.
	 */
	public final static int MESSAGE_SHOW_TOAST = 100;
	/**
	 * Built once at class load with the application's package name, so BaseApplication.instance()
	 * must already be available when this class is first touched.
	 */
	public static final Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName(
				BaseApplication.instance().getPackageName(), BaseService.class.getName()));
	}

	/**
	 * Set in onCreate to the package name plus ".default"; receiveChatMessage uses it on Android O
	 * and later.
	 */
	public String CHANNEL_ID;
	private static final String TAG = BaseService.class.getSimpleName();
	/**
	 * Disconnected in onDestroy when non-null; nothing in this class assigns it.
	 */
	public ContinueFTP FTP = null;
	/**
	 * Compared with message sender ids to spot the user's own messages; while it is null,
	 * equals(null) is false, so every message counts as coming from someone else.
	 */
	public static String username = null;

	/**
	 * Assigned in onCreate and set to null in onDestroy, so the static upload methods need a
	 * running service.
	 */
	static private UploadTask mUploadTask;

	private PowerManager.WakeLock mWakeLock = null;

	private NotificationManager mNotificationManager;

	private BaseServicePreferenceListener mPreferenceListener = new BaseServicePreferenceListener();
	private SharedPreferences mSettings;
	private Map<String, Messenger> mMessengers = new HashMap<String, Messenger>();

	/**
	 * Holds the last fix whose description reports success, and is reset to null after any other
	 * result.
	 */
	public static BDLocation sLocation = null;
	public static ExecutorService pool = null;

	/**
	 * Bounded to 1000 pending uploads and shared with the UploadTask worker.
	 */
	private static BlockingQueue<UploadInfo> Upload_queue = new ArrayBlockingQueue<UploadInfo>(1000);

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CHANNEL_ID = getPackageName() + ".default";
		// Channels exist only from Android O, so older versions skip this and rely on the
		// notification's own settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "default", NotificationManager.IMPORTANCE_HIGH);  
			mNotificationManager.createNotificationChannel(channel);
		}

		mSettings = PreferenceManager
				.getDefaultSharedPreferences(BaseService.this);
		mSettings
				.registerOnSharedPreferenceChangeListener(mPreferenceListener);

		PowerManager pMgr = (PowerManager) getSystemService(POWER_SERVICE);

		// A partial wake lock keeps the CPU running while the service lives; it is taken without a
		// timeout and released only in onDestroy.
		mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();
		
		if (BaseApplication.instance().enableGPS())
			startBaiduLocationService();

		// Order matters: addExpectionTask calls mUploadTask, so the task must be built first, and
		// queued leftovers are in place before the worker begins on the pool.
		pool = Executors.newCachedThreadPool();
		mUploadTask = new UploadTask(Upload_queue, this);
		addExpectionTask();
		pool.execute(mUploadTask);
	}

	/**
	 * Delegates to the current UploadTask, which is null before onCreate and after onDestroy.
	 */
	public static void adduploadtask(UploadInfo mUploadInfo) {
		mUploadTask.adduploadtask(mUploadInfo);
	}

	/**
	 * A null listing of the upload directory leaves the queue unchanged.
	 */
	public static void addExpectionTask() {
		File[] files = Utils.listFiles(BaseApplication.uploadPath);
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			// The stored file name encodes the destination path with "+" as separator, e.g.
			// "a+b+c.jpg" becomes "a/b/c.jpg" on Android.
			String destPath = files[i].getName().replace("+", File.separator);
			UploadInfo mUploadInfo = new UploadInfo(files[i].getAbsolutePath(), destPath);
			mUploadTask.adduploadtask(mUploadInfo);
		}
	}

	public Map<String, Messenger> getMessengers() {
		return mMessengers;
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so toasts
	 * show on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_SHOW_TOAST:
				Toast.makeText(BaseService.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Field initializers run in source order, so mHandler already exists when this Messenger wraps
	 * it.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "ONBIND()");
		// Bound clients get this Messenger's binder, and messages they send are handled by
		// mHandler.
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "ONUNBIND()");
		return true; /* Invoke rebind in onRebind */
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts the running upload worker rather than letting the queue drain.
		pool.shutdownNow();
		try {
			// An IOException from disconnect is ignored so that the rest of the teardown still
			// runs.
			if (FTP != null)
				FTP.disconnect();
		} catch (IOException e) {
		}
		// Clearing the statics makes later static upload calls fail instead of reaching a stopped
		// worker.
		mUploadTask = null;
		pool = null;
		mNotificationManager.cancelAll();
		mSettings
				.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		if (mBaiduLocationClient != null) 
			mBaiduLocationClient.stop();
		// Matches the single acquire in onCreate.
		mWakeLock.release();
		Log.i(TAG, "Stopping the service");

	}

	/**
	 * Changes the passed Notification: vibration follows the "notification_vibrate" preference
	 * (default on), the LED blinks blue 1000 ms on and 1000 ms off, and the sound comes from
	 * "notification_sound" or the system default URI.
	 */
	public void sendNotification(int nId, Notification notification) {
		if (mSettings.getBoolean("notification_vibrate", true)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;// 添加震动
		}
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 1000;
		// 指定LED指示灯
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.sound = Uri.parse(mSettings.getString(
				"notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI
						.toString()));// 指定通知的提示声音，这里为系统默认通知
		mNotificationManager.notify(nId, notification);
	}

	/**
	 * Posts the notification as given, with none of the vibration, light or sound changes.
	 */
	public void sendFTPNotification(int nId, Notification notification) {
		mNotificationManager.notify(nId, notification);
	}

	public void deleteNotification(int nId) {
		mNotificationManager.cancel(nId);
	}

	private class BaseServicePreferenceListener implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		public BaseServicePreferenceListener() {
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// 此处设置用户更改设定时的监听动作
		}
	}

	public SharedPreferences getServicePreference() {
		return mSettings;
	}

	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Any delay below 1, such as 0 or a negative value, sends at once; 500 queues the message for
	 * delivery 500 ms later.
	 */
	public void sendMessageToHandler(int what, int arg1, int arg2, Object obj,
			long delayMillis) {
		Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
		if (delayMillis < 1) {
			mHandler.sendMessage(msg);
		} else {
			mHandler.sendMessageDelayed(msg, delayMillis);
		}
	}

	/**
	 * An empty replyto shows contents as the title with no parsing or database work; otherwise
	 * contents is parsed as a chat message. Returns false only when parsing fails, and true in
	 * every other case.
	 */
	public boolean receiveChatMessage(String replyto, String contents, String nickname) {
		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(CHANNEL_ID);
		}
		builder.setSmallIcon(R.mipmap.ic_launcher);// 设置状态栏内的小图标
		/** 设置单击时候的提示 */
		builder.setTicker(getText(R.string.app_name));
		/**
		 * 设置产生通知的时间，也是时间的排序依据 这个地方不设置的话，其实默认的是点击的时间也就是notification加入状态栏的时间
		 */
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		/**
		 * 设置点击时，开始启动的Intent,其中有一个接受一个requsetCode的，这个 requsetCode将用于区分是点击的哪条通知
		 */
		builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setVisibility(Notification.VISIBILITY_PRIVATE);
			builder.setCategory(Notification.CATEGORY_MESSAGE);
		}

		boolean showNotice = true;
		if (replyto.equals("")) {
			builder.setContentTitle(contents);
		} else {
			ChatMessageLocal m = DataFormatUtils.me().xml().convert(contents, ChatMessageLocal.class);
			if (m == null) {
				Log.e(TAG, "receiveChatMessage  Errored:" + contents);
				return false;
			}
			// Messages already marked sent or received are skipped: nothing is stored, notified or
			// counted.
			if (m.status == ChatMessageLocal.Status.STATUS_SENDED)
				return true;
			if (m.status == ChatMessageLocal.Status.RECEIVED)
				return true;
			m.setTimeReceive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// A group message from the current user counts as sent; any other message with type 1,
			// 2 or 5 counts as received, and all other types as receiving.
			if (m.getIsGroup() == 1 && m.getFromUser().equals(username))
				m.status = ChatMessageLocal.Status.STATUS_SENDED;
			else
				m.status = m.getType() == 1 || m.getType() == 5 || m.getType() == 2
						? ChatMessageLocal.Status.RECEIVED : ChatMessageLocal.Status.RECEIVING;
			updateLocalChatMessage(m, nickname);

			// The user's own messages are stored, but produce no notification and no badge change.
			if (m.getFromUser().equals(username)) {
				showNotice = false;
			} else {
				builder.setContentTitle(m.getContent());
				builder.setContentText(m.getFromUser());
			}
		}
		if (showNotice) {
			Random mRandom = new Random();
			// Ids are drawn from 0 to 4999, and a notification posted with an id already shown
			// replaces it.
			int serialNum = mRandom.nextInt(5000);
			sendNotification(serialNum, builder.build());
			// Adds one per shown notification, e.g. a stored count of 3 becomes 4; apply writes
			// asynchronously.
			mSettings.edit().putInt("PREF_MSG_UNREAD_BADGE", mSettings.getInt("PREF_MSG_UNREAD_BADGE", 0) + 1).apply();
		}
		return true;
	}
	
	/**
	 * Find-or-insert by roster id; a new row's id is taken from the last segment of the returned
	 * URI, e.g. ".../42" gives 42.
	 */
	private ChatRoster updateChatRoster(String rosterid){
		ChatRoster mChatRoster = ChatRoster.fromLocalDB(getApplicationContext(), rosterid);
		if (mChatRoster == null) {
			mChatRoster = new ChatRoster();
			mChatRoster.rosterid = rosterid;
			Uri URI = AppDatabase.TABLE_ROSTER.base.URI;
			Uri rowUri = getContentResolver().insert(URI, DataFormatUtils.objToContentValues(mChatRoster));
			mChatRoster.id = Utils.parseInt(rowUri.getLastPathSegment());
		}
		return mChatRoster;
	}
	
	/**
	 * Looks up the room for the current username; a newly inserted room is flagged as a group and
	 * owned by that username.
	 */
	private ChatRoom updateChatRoom(String roomid){
		ChatRoom mChatRoom = ChatRoom.fromLocalDB(getApplicationContext(), username, roomid);
		if (mChatRoom == null) {
			mChatRoom = new ChatRoom();
			mChatRoom.roomid = roomid;
			mChatRoom.fromuser = username;
			mChatRoom.isGroup = 1;
			Uri URI = AppDatabase.TABLE_CHATROOM.base.URI;
			Uri rowUri = getContentResolver().insert(URI, DataFormatUtils.objToContentValues(mChatRoom));
			mChatRoom.id = Utils.parseInt(rowUri.getLastPathSegment());
		}
		return mChatRoom;
	}
	
	private ChatRoom updateChatRoom(String roomid, String rosterid, String nickname){
		ChatRoom mChatRoom = updateChatRoom(roomid);
		updateChatRoomRoster(mChatRoom, rosterid, nickname);
		return mChatRoom;
	}
	
	/**
	 * The link row is keyed by the room's and roster's local row ids; the nickname is written on
	 * every call, by insert or by update matched on _id.
	 */
	private ChatRoomRoster updateChatRoomRoster(ChatRoom mChatRoom, String rosterid, String nickname){
		ChatRoster mChatRoster = updateChatRoster(rosterid);
		ChatRoomRoster mChatRoomRoster = ChatRoomRoster.fromLocalDB(getApplicationContext(), mChatRoom.id, mChatRoster.id);
		if (mChatRoomRoster == null){
			mChatRoomRoster = new ChatRoomRoster();
			mChatRoomRoster.roomid = mChatRoom.id;
			mChatRoomRoster.rosterid = mChatRoster.id;
			mChatRoomRoster.nickname = nickname;
			Uri URI = AppDatabase.TABLE_ROOM_ROSTER.base.URI;
			Uri rowUri = getContentResolver().insert(URI, DataFormatUtils.objToContentValues(mChatRoomRoster));
			mChatRoomRoster.id = Utils.parseInt(rowUri.getLastPathSegment());
		} else {
			mChatRoomRoster.nickname = nickname;
			Uri URI = AppDatabase.TABLE_ROOM_ROSTER.base.URI;
			getContentResolver().update(URI, DataFormatUtils.objToContentValues(mChatRoomRoster), String.format(
					"%s=?",
					"_id"),
					new String[] { mChatRoomRoster.id + "" });
			}
		return mChatRoomRoster;
	}
	
	/**
	 * The room id is toUser for group messages; for direct ones it is the other party, e.g. for
	 * user "alice" both a message from "bob" and her own message to "bob" go to room "bob".
	 */
	private ChatMessageLocal updateLocalChatMessage(ChatMessageLocal m, String nickname) {
		boolean self = m.getFromUser().equals(username);
		/* ChatRoom */
		ChatRoom mChatRoom = updateChatRoom((m.getIsGroup()==1)?m.getToUser():(self?m.getToUser():m.getFromUser()), m.getFromUser(), nickname);
		/* ChatRoomRoster */
		ChatRoomRoster mChatRoomRoster = ChatRoomRoster.fromLocalDB(this, mChatRoom.id, m.getFromUser());

		ChatMessageLocal localmsg = ChatMessageLocal.fromLocalDB(this,
				mChatRoom.id, m.getSerialid());
		// A message with a new (room, serialid) pair is inserted; an existing one is marked sent,
		// gets the new sender name and retry count, is updated by chatroomid and serialid, and is
		// returned in place of m.
		if (localmsg == null) {
			m.chatroomid = mChatRoom.id;
			m.sendername = self? "":mChatRoomRoster.nickname;// 对方的昵称
			Uri URI = AppDatabase.TABLE_CHAT_MESSAGE.base.URI;
			Uri rowUri = getContentResolver().insert(URI, DataFormatUtils.objToContentValues(m));
			m.id = Utils.parseInt(rowUri.getLastPathSegment());
		} else {
			localmsg.status = ChatMessageLocal.Status.STATUS_SENDED;
			localmsg.sendername = self? "":mChatRoomRoster.nickname;
			localmsg.retry_count = m.retry_count;
			Uri URI = AppDatabase.TABLE_CHAT_MESSAGE.base.URI;
			getContentResolver()
					.update(URI,
							DataFormatUtils.objToContentValues(localmsg),
							String.format(
									"%s=? and %s=?",
									"chatroomid",
									"serialid"),
							new String[] { localmsg.chatroomid + "",
									localmsg.getSerialid() });
			m = localmsg;
		}
		return m;
	}

	public BDLocation getLocation() {
		return sLocation;
	}

	private LocationClient mBaiduLocationClient = null;
	private BaiduLocationListenner mBaiduLocationListener = new BaiduLocationListenner();

	public class BaiduLocationListenner extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			// Success is judged only by the type description containing "successful"; any other
			// result clears sLocation and logs the details.
			if (location != null && location.getLocTypeDescription() != null
					&& location.getLocTypeDescription().contains("successful")) {
				sLocation = location;
			} else {
				sLocation = null;
				Logger.d("定位结果：" + location.getLocType() + "("
						+ location.getLocTypeDescription() + ") : "
						+ location.getLatitude() + "  -  "
						+ location.getLongitude() + "【" + location.getAddrStr()
						+ "】");
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onConnectHotSpotMessage(String s, int i) {
		}
	}

	/**
	 * Asks for GPS, address and location description, POI list, bd09ll coordinates and a fix every
	 * 5000 ms with the cache disabled; the listener is registered before start so no result is
	 * missed.
	 */
	private void startBaiduLocationService() {
		LocationClientOption option = new LocationClientOption();

		// 可选，设置gps 优先，默认false
		option.setOpenGps(true);

		option.setIsNeedLocationDescribe(true);
		// 可选，设置是否需要地址信息，默认不需要
		option.setIsNeedAddress(true);

		option.setNeedNewVersionRgc(true);

		// bd09ll：百度经纬度坐标系
		option.setCoorType("bd09ll");

		// 可选，设置发起定位请求的间隔，int类型，单位ms
		// 如果设置为0，则代表单次定位，即仅定位一次，默认为0
		option.setScanSpan(5000);

		option.disableCache(true);
		option.setIsNeedLocationPoiList(true);
		mBaiduLocationClient = new LocationClient(this); // 声明LocationClient类
		mBaiduLocationClient.setLocOption(option);
		mBaiduLocationClient.registerLocationListener(mBaiduLocationListener);
		mBaiduLocationClient.start();
	}
}
