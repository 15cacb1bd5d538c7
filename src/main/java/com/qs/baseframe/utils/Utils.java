/*
 * Static helpers for an Android app. They cover stream and file copying, dp/sp conversion,
 * code-to-label lookup tables, geographic distance and bearing maths, a shared reference-counted
 * loading dialog, device-ID persistence, runtime-permission requests that fall back to system
 * settings screens, APK installation, writing files into the public Downloads area, and small
 * parsing and formatting routines. Most methods stand alone. Shared state is limited to the
 * loading dialog and its counter, the typebyareacode field, and per-permission request counters in
 * the default SharedPreferences. requestPermissions(Activity, String[], int) increments those
 * counters before the system prompt, and requestPermission and the batch requestPermissions read
 * them to decide between prompting and sending the user to settings. Download saving flows
 * copyToDownloads → saveToDownloads → getDownloadsUri → queryMedia or a MediaStore insert.
 */
package com.qs.baseframe.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.orhanobut.logger.Logger;
import com.qs.baseframe.BaseApplication;
import com.qs.baseframe.R;
import com.qs.baseframe.model.IntentAction;
import com.qs.baseframe.model.KeyValue;
import com.qs.baseframe.model.ReqPermission;
import com.qs.baseframe.model.Version;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Utils {
	public static final String LOG_TAG = "com.qs.baseframe.utils.Utils";
	/**
	 * shortDistance and longDistance work with DEF_R, while gps2m works with EARTH_RADIUS. The
	 * same pair of points can therefore give slightly different metre values depending on which
	 * method is called.
	 */
	static double DEF_PI = 3.14159265359; // PI
	static double DEF_2PI = 6.28318530712; // 2*PI
	static double DEF_PI180 = 0.017453292519943295; // PI/180.0
	static double DEF_R = 6370693.5; // radius of earth
	private static double EARTH_RADIUS = 6378137.0;  //地球半径(米)

	/**
	 * Separates entries in the "key:value,key:value" strings that getDefaultDescription parses and
	 * map2String builds; the two methods must agree on this character.
	 */
	private static final String SEPARTOR = ",";

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception silently ends the copy, so a
	 * partial copy looks the same to the caller as a complete one. Neither stream is closed here;
	 * the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (; ; ) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	public static float dp2px(Resources resources, float dp) {
		final float scale = resources.getDisplayMetrics().density;
		// The 0.5 is added for rounding but the result stays a float, so callers must truncate it
		// themselves. For example, 10 dp at density 1.75 gives 18.0, which truncates to 18.
		return dp * scale + 0.5f;
	}

	public static float sp2px(Resources resources, float sp) {
		// scaledDensity includes the user's font-size setting. Unlike dp2px, no rounding offset is
		// added.
		final float scale = resources.getDisplayMetrics().scaledDensity;
		return sp * scale;
	}

	/**
	 * A fresh list is built on every call, so callers may modify it. Key -1 with an empty label
	 * sits first as a blank entry.
	 */
	public static List<KeyValue<Integer, String>> getPlateTypeList() {
		List<KeyValue<Integer, String>> result = new ArrayList<KeyValue<Integer, String>>();
		result.add(new KeyValue<>(-1, ""));
		result.add(new KeyValue<>(0, "黄牌照"));
		result.add(new KeyValue<>(1, "蓝牌照"));
		result.add(new KeyValue<>(2, "农用牌照"));
		result.add(new KeyValue<>(3, "黑牌照"));
		result.add(new KeyValue<>(4, "白牌照"));
		return result;
	}

	public static KeyValue<Integer, String> getPlateType(int plate_type) {
		for (KeyValue<Integer, String> item : getPlateTypeList()) {
			// The Integer key is unboxed for the comparison with the int argument, so matching is
			// by value.
			if (item.getKey() == plate_type) return item;
		}
		// Codes not in the table get a synthesized entry rather than null; code 7 yields a label
		// ending in ":7".
		return new KeyValue<>(plate_type, "未知类型:" + String.valueOf(plate_type));
	}

	public static List<KeyValue<Integer, String>> getColorTypeList() {
		List<KeyValue<Integer, String>> result = new ArrayList<KeyValue<Integer, String>>();
		// Colour code 0 maps to an empty label and acts as the blank entry, unlike the plate
		// table, which uses -1.
		result.add(new KeyValue<>(0, ""));
		result.add(new KeyValue<>(1, "黑色"));
		result.add(new KeyValue<>(2, "白色"));
		result.add(new KeyValue<>(3, "红色"));
		result.add(new KeyValue<>(4, "黄色"));
		result.add(new KeyValue<>(5, "蓝色"));
		result.add(new KeyValue<>(6, "银色"));
		return result;
	}

	public static KeyValue<Integer, String> getColorType(int color_type) {
		for (KeyValue<Integer, String> item : getColorTypeList()) {
			if (item.getKey() == color_type) return item;
		}
		return new KeyValue<>(color_type, "未知类型:" + String.valueOf(color_type));
	}

	public static int getVerCode(Context context) {
		// Stays -1 when the package lookup fails, so callers can treat -1 as "unknown".
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return verCode;
	}

	/**
	 * Fetches JSON over HTTP on the calling thread, so it must not run on the main thread. A null
	 * response, malformed JSON or any missing key lands in the catch and returns null, never a
	 * partly filled Version. JSONObject's getInt and getString throw when a key is absent, which
	 * makes all four fields mandatory.
	 */
	public static Version getLatestVersion() {
		Version version = new Version();
		try {
			String version_json = HttpRequest.getRequest(BaseApplication.LATEST_VERSION_URL);
			if (version_json == null) throw new Exception("检查更新失败");
			Logger.d("getLatestVersion: " + BaseApplication.LATEST_VERSION_URL + "【" + version_json + "】");
			JSONObject jsonObject = new JSONObject(version_json);
			version.version = jsonObject.getInt("version");
			version.file_name = jsonObject.getString("file_name");
			version.url = jsonObject.getString("url");
			version.update_log = jsonObject.getString("update_log");
			return version;
		} catch (Exception ex) {
			Logger.e(ex, "getLatestVersion：" + ex.getMessage());
			return null;
		}
	}

	public interface DownloadFileCallback {
		void onDownloadFileCompleted(String filename, boolean success);
	}

	/**
	 * The transfer runs on a new plain thread, and the callback is invoked on that background
	 * thread, so UI updates inside it must be posted to the main thread. Missing parent
	 * directories of the target are created. Any exception reports success=false together with the
	 * intended filename.
	 */
	public static void downloadFile(final String url, final String localFullFileName, final DownloadFileCallback callback) {
		Log.d(LOG_TAG, "Download file: " + url);
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				FileOutputStream fos = null;
				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream is = execute.getEntity().getContent();
					if (is != null) {
						File saveFile = new File(localFullFileName);
						File parent = saveFile.getParentFile();
						if (!parent.exists()) parent.mkdirs();
						fos = new FileOutputStream(saveFile);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					}
					fos.flush();
					if (fos != null) fos.close();
					callback.onDownloadFileCompleted(localFullFileName, true);
				} catch (Exception e) {
					callback.onDownloadFileCompleted(localFullFileName, false);
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}
		}.start();
	}

	//判断SDCard是否存在
	public static boolean isSdcardExisted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * sign_file_path is concatenated directly with imgName, so it must end with a separator:
	 * "/x/sign/" and "a" give "/x/sign/a.png". IOExceptions are only logged, so the returned path
	 * alone does not confirm the file was written.
	 */
	public static String createSignImageFile(Bitmap bitmap, String imgName, String sign_file_path) {
		BufferedOutputStream bos = null;
		ByteArrayOutputStream baos = null;
		File sign_directory;
		String sign_filename = null;
		try {
			sign_directory = new File(sign_file_path);
			if (!sign_directory.exists()) sign_directory.mkdirs();
			sign_filename = sign_file_path + imgName + ".png";
			baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			if (bytes != null) {
				File img_file = new File(sign_filename);
				FileOutputStream fos = new FileOutputStream(img_file);
				bos = new BufferedOutputStream(fos);
				bos.write(bytes);
				bos.flush();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (baos != null) baos.close();
				if (bos != null) bos.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
		return sign_filename;
	}

	/**
	 * Writes into BaseApplication.DATA_STORAGE_PATH, which is joined without a separator and so
	 * must end with one. Failures are logged and the computed path is still returned.
	 */
	public static String createSignImageFile(Bitmap bitmap, String sign_filename) {
		ByteArrayOutputStream baos = null;
		File sign_directory;
		String sign_file_path = BaseApplication.DATA_STORAGE_PATH;
		String sign_filepath = null;
		try {
			sign_directory = new File(sign_file_path);
			if (!sign_directory.exists()) sign_directory.mkdirs();
			sign_filepath = sign_file_path + sign_filename + ".png";
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bytes = baos.toByteArray();
			if (bytes != null) {
				File img_file = new File(sign_filepath);
				FileOutputStream fos = new FileOutputStream(img_file);
				fos.write(bytes);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (baos != null) baos.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
		return sign_filepath;
	}

	/**
	 * Decoding happens on a new thread, and the callback runs on that thread. decodeStream returns
	 * null for data it cannot decode, and the callback then receives null. If an exception is
	 * thrown, the callback is never called.
	 */
	public static void downloadImage(final String httpUrl, final DownloadImageCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(httpUrl);
					InputStream inputStream = url.openConnection().getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					callback.onCallback(bitmap);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage() + " url:" + httpUrl, e);
				}
			}
		}).start();
	}

	public interface DownloadImageCallback {
		void onCallback(Bitmap bitmap);
	}

	public static boolean validIsNull(String value) {
		// Treats null, empty and whitespace-only strings alike; for example, "  " returns true.
		return (value == null || value.trim().length() == 0);
	}

	//获取位置
	public static Location getLocation(Context context, LocationListener locationListener) {
		// Prefers GPS when that provider is enabled and otherwise uses the network provider. The
		// listener is registered for updates every 1000 ms with no minimum distance and stays
		// registered, so the caller must remove it. The returned last-known fix may be null or
		// stale. Location permission must already be granted, or the location calls throw
		// SecurityException.
		LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location;
		if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);//位置监听
			location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);//采用GPS方式定位
		} else {
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);//位置监听
			location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);//采用网络方式定位
		}
		return location;
	}

	//显示Toast信息
	public static void showToast(CharSequence text) {
		// Empty text and calls from any thread other than the main looper are silently ignored.
		// The application context is used, so the toast does not depend on an Activity.
		if (TextUtils.isEmpty(text)) return;
		if (!isMainThread()) return;
		Toast.makeText(BaseApplication.instance().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 计算两点之间的直线距离
	 * 地理坐标系中高纬度地区的地图距离算法
	 */
	public static double shortDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
		// Flat-earth approximation: the longitude difference is scaled by the cosine of the first
		// latitude and combined with the latitude difference by Pythagoras. For the points (0,0)
		// and (1,0), x is about 0.017453 rad and y is 0, giving roughly 111,190 m. This is
		// accurate only over short spans.
		double x, y, out;
		double PI = DEF_PI180;
		latitude1 = latitude1 * PI;
		latitude2 = latitude2 * PI;
		longitude1 = longitude1 * PI;
		longitude2 = longitude2 * PI;
		x = (longitude1 - longitude2);
		// Wraps the longitude difference across the antimeridian. With longitudes 179 and -179 the
		// raw difference is 358° (6.248 rad), which becomes 2π minus that, about 0.0349 rad (2°).
		// The sign of x does not matter because it is squared.
		if (x > DEF_PI) {
			x = DEF_2PI - x;
		} else if (x < -DEF_PI) {
			x = x + DEF_2PI;
		}
		//当到底180度时，得到的结果是 DEF_2PI -而不是  +
		x = x * Math.cos(latitude1);
		y = (latitude1 - latitude2);

		out = DEF_R * Math.sqrt(x * x + y * y);
		return out;
	}

	/**
	 * 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
	 */
	public static double longDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
		double x, y, out;
		double PI = DEF_PI180;
		latitude1 = latitude1 * PI;
		latitude2 = latitude2 * PI;
		longitude1 = longitude1 * PI;
		longitude2 = longitude2 * PI;
		// Spherical law of cosines: x is the cosine of the central angle between the two points,
		// and acos(x) times DEF_R gives the great-circle distance.
		x = Math.sin(latitude1) * Math.sin(latitude2) + Math.cos(latitude1) * Math.cos(latitude2) * Math.cos(longitude1 - longitude2);
		// Rounding can push x slightly outside [-1, 1] for identical or antipodal points, and acos
		// would then return NaN. Clamping makes identical points give 0 instead.
		if (x > 1) {
			x = 1;
		} else if (x < -1) {
			x = -1;
		}
		out = DEF_R * (Math.acos(x));
		return out;
	}

	/**
	 * 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
	 */
	public static double gps2m(double lng1, double lat1, double lng2, double lat2) {
		double radLat1 = (lat1 * Math.PI / 180.0);
		double radLat2 = (lat2 * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng1 - lng2) * Math.PI / 180.0;
		// Haversine formula: s is the central angle in radians, which stays well conditioned for
		// short distances where the law of cosines loses precision.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimal places of a metre. Two points one degree of latitude apart on the
		// same meridian give about 111319.4908.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/**
	 * 返回两点之间的方位角，单位为度
	 */
	public static double gps2d(double lng1, double lat1, double lng2, double lat2) {
		// Initial bearing from point 1 to point 2 in degrees, in the range (-180, 180], where 0 is
		// north and 90 is east. Both atan2 arguments carry a common factor of cos(lat1), which
		// cancels out, so the result matches the standard bearing formula. Example: from (0,0) to
		// (1,0), z is positive and the second argument is 0, giving 90.
		double radLat1 = (lat1 * Math.PI / 180.0);
		double radLat2 = (lat2 * Math.PI / 180.0);
		double x = Math.sin(radLat1) * Math.sin(radLat2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(lng2 * Math.PI / 180.0 - lng1 * Math.PI / 180.0);
		double y = Math.sqrt(1 - x * x);
		double z = Math.cos(radLat2) * Math.sin(lng2 * Math.PI / 180.0 - lng1 * Math.PI / 180.0);
		double q = Math.atan2(z * Math.cos(radLat1), Math.sin(radLat2) - Math.sin(radLat1) * x);
		return q * 180 / Math.PI;
	}

	/**
	 * Returns true immediately when GPS is enabled. Otherwise it opens the location settings
	 * screen with request code 0 and returns false, so the caller must check again once the user
	 * comes back.
	 */
	public static boolean openGPSSettings(Activity c) {
		LocationManager myLocManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		if (myLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		} else {
			showToast("请开启GPS");
			//设置成功完成后自动调用onActivityResult
			Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			c.startActivityForResult(i, 0);
			return false;
		}
	}

	/**
	 * A single loading dialog shared across the whole app. dialog_counter counts the open
	 * requests; every processDialog call must be balanced by a closeDialog call.
	 */
	private static Dialog loadingDialog;
	private static int dialog_counter = 0;

	/**
	 * The first call inflates and shows the dialog. Nested calls only increment the counter and
	 * return the existing dialog, and their msg is ignored. For example, two opens followed by one
	 * close leave the counter at 1 and the dialog still showing; the second close dismisses it.
	 */
	public static synchronized Dialog processDialog(Context a, CharSequence msg) {
		// Resets a stale count when no dialog exists, such as after a failed show, so the next
		// call creates a new dialog instead of returning null.
		if (loadingDialog == null || dialog_counter < 0) dialog_counter = 0;
		dialog_counter++;
		if (dialog_counter > 1) return loadingDialog;
		View v = LayoutInflater.from(a).inflate(R.layout.process_dialog, null);
		View view_content = v.findViewById(R.id.dialog_view);
		TextView tv = (TextView) v.findViewById(R.id.loading_msg);
		tv.setText(msg);
		loadingDialog = new Dialog(a, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(view_content);
		try {
			loadingDialog.show();
		} catch (Throwable t) {
			loadingDialog = null;
			dialog_counter--;
		}
		return loadingDialog;
	}

	public static synchronized void closeDialog() {
		dialog_counter--;
		// Clamping at zero makes extra closeDialog calls harmless; they cannot make a later open
		// count as nested.
		if (dialog_counter < 0) dialog_counter = 0;
		if (dialog_counter > 0) return;
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
			} catch (Exception ex) {

			}
		}
		// Clearing the field forces the next processDialog to build a new dialog bound to the
		// caller's current context.
		loadingDialog = null;
	}

	//判断是否为 540x960、240dpi 的设备(I9152)
	public static boolean isI9152Devices(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;
		int x = dm.widthPixels;
		int y = dm.heightPixels;
		// Swaps the sides so that x is the shorter one, which makes the check independent of
		// orientation. Only exactly 240 dpi with 540×960 sides matches.
		if (x > y) {
			int temp = x;
			x = y;
			y = temp;
		}
		if (densityDpi == 240 && x == 540 && y == 960) {
			return true;
		}
		return false;
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds half up by adding 0.5 before the int cast; for example, 10 dp at density 1.75
		// gives 17.5 + 0.5 = 18.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 获取设备序列号信息(序列号:mac地址)
	 */
	public static String getDeviceInfo(Context context) {
		// Returns JSON with the keys "mac" and "device_id". device_id falls back first to the
		// Wi-Fi MAC and then to ANDROID_ID whenever the previous value is blank. Any exception,
		// including a SecurityException from the telephony call, is printed and makes the method
		// return null.
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			if (validIsNull(device_id)) {
				device_id = mac;
			}
			if (validIsNull(device_id)) {
				device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			json.put("mac", mac);
			json.put("device_id", device_id);
			return json.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches only the interface named "wlan0", ignoring case, and formats its hardware bytes as
	 * uppercase hex pairs joined by colons; the bytes 0x0A, 0x1B give "0A:1B". Returns null when
	 * there is no such interface, when it has no hardware address, or when enumeration throws.
	 */
	public static String getLocalMacAddress(Context c) {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) return null;
				StringBuilder mac = new StringBuilder();
				for (byte b : macBytes) {
					mac.append(String.format("%02X:", b));
				}
				if (mac.length() > 0) {
					// Removes the colon added after the last byte.
					mac.deleteCharAt(mac.length() - 1);
				}
				return mac.toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取并/读取设备ID
	 */
	public static String getDeviceID(Context c) {
		// Resolution order is the stored ID, then the wlan0 MAC, then a random UUID. Whichever
		// value is chosen on the fallback path is persisted with saveDeviceID, so later calls can
		// return it from storage.
		String device_id = getSavedDeviceID();
		if (!TextUtils.isEmpty(device_id)) return device_id;
		device_id = getLocalMacAddress(c);
		if (TextUtils.isEmpty(device_id)) {
			device_id = UUID.randomUUID().toString();
		}
		saveDeviceID(device_id);
		return device_id;
	}

	/**
	 * Reads at most 256 bytes in a single read and decodes them with the platform default charset,
	 * the same charset saveDeviceID writes with. A missing file, an empty file or a read error
	 * returns null.
	 */
	public static String getSavedDeviceID() {
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + ".qsid");
		if (!f.exists()) return null;
		FileInputStream fis = null;
		String device_id = null;
		try {
			fis = new FileInputStream(f);
			byte[] buff = new byte[256];
			int count = fis.read(buff);
			if (count > 0) {
				device_id = new String(Arrays.copyOfRange(buff, 0, count), Charset.defaultCharset());
			}
		} catch (Exception ex) {

		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {

			}
		}
		return device_id;
	}

	/**
	 * Blank IDs are ignored. The file is created if needed and its contents are replaced, because
	 * FileOutputStream opens without append. Errors are printed only.
	 */
	public static void saveDeviceID(String deviceid) {
		if (TextUtils.isEmpty(deviceid)) return;
		File f = new File(BaseApplication.DATA_STORAGE_PATH + ".qsid");
		FileOutputStream fos = null;
		try {
			if (!f.exists()) {
				if (!f.createNewFile()) throw new IOException("创建id缓存文件失败");
			}
			fos = new FileOutputStream(f);
			byte[] data = deviceid.getBytes(Charset.defaultCharset());
			fos.write(data);
			fos.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException ex) {

			}
		}
	}


	/**
	 * Picks one of two fixed label pairs based on the first four characters of the trimmed code.
	 * Null input or input shorter than four characters returns an empty list.
	 */
	public static List<String> getQualifytypecodebyareacode(String orgcode) {
		List<String> codelist = new ArrayList<String>();
		if (orgcode != null && orgcode.trim().length() >= 4) {
			String orgcode4 = orgcode.trim().substring(0, 4);

			if (orgcode4.equals("5105") || orgcode4.equals("5111")) {
				codelist.add("客运（含危险品货物运输）");
				codelist.add("普通货物运输");
			} else {
				codelist.add("一类合格证");
				codelist.add("二类合格证");
			}
		}
		return codelist;

	}

	/**
	 * Shared mutable state that only getStatubyareacode writes. It keeps its last value across
	 * calls and across callers.
	 */
	public static int typebyareacode = 0;

	/**
	 * Returns 1 for the two listed four-character prefixes and 0 for any other prefix. Null or
	 * short input leaves typebyareacode unchanged and returns whatever the last call stored, which
	 * is initially 0.
	 */
	public static int getStatubyareacode(String orgcode) {
		if (orgcode != null && orgcode.trim().length() >= 4) {
			String orgcode4 = orgcode.trim().substring(0, 4);
			if (orgcode4.equals("5105") || orgcode4.equals("5111")) {
				typebyareacode = 1;
			} else {
				typebyareacode = 0;
			}
		}
		return typebyareacode;
	}


	/**
	 * code字符串左侧补0至指定位数
	 */
	public static String codeAddOne(String idx, int code_len) {
		// Parsing drops leading zeros and then left-pads with zeros; longer results are never
		// truncated. ("7", 3) gives "007", ("0012", 3) gives "012", and ("12345", 3) gives
		// "12345". A non-numeric idx throws NumberFormatException.
		String result = Integer.valueOf(Integer.parseInt(idx)).toString();
		while (result.length() < code_len) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * 复制单个文件
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		// An existing target is overwritten. A missing source still returns true and creates
		// nothing. Any exception is logged with the full stack trace and returns false.
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				return true;
			}
			return true;
		} catch (Exception e) {
			Logger.e("复制文件{" + oldPath + "}到{" + newPath + "}失败: " + Utils.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * 复制整个文件夹内容
	 */
	public static boolean copyFolder(String oldPath, String newPath) {
		// A missing source counts as success. Separators are appended to both paths when absent,
		// so "a" and "a/" behave the same. Files are copied with 5 KB buffers and subfolders
		// recursively; the results of the recursive calls are discarded, so only a failure at this
		// level makes the method return false.
		try {
			File oldfile = new File(oldPath);
			if (!oldfile.exists()) return true;
			String[] file = oldfile.list();
			File temp;
			File targetFile = new File(newPath);
			targetFile.mkdirs();
			String old_dir = oldPath;
			if (!old_dir.endsWith(File.separator)) {
				old_dir += File.separator;
			}
			String new_dir = newPath;
			if (!new_dir.endsWith(File.separator)) {
				new_dir += File.separator;
			}
			for (int i = 0; i < file.length; i++) {
				temp = new File(old_dir + file[i]);
				if (temp.isFile()) {
					FileInputStream input = new FileInputStream(temp);
					FileOutputStream output = new FileOutputStream(new_dir + temp.getName());
					byte[] b = new byte[1024 * 5];
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
					output.close();
					input.close();
				}
				if (temp.isDirectory()) {//如果是子文件夹
					copyFolder(old_dir + file[i], new_dir + file[i]);
				}
			}
			return true;
		} catch (Exception e) {
			Logger.e("复制文件夹{" + oldPath + "}到{" + newPath + "}失败: " + Utils.getExceptionInfo(e));
		}
		return false;

	}

	/**
	 * 移除文件夹下所有文件
	 */
	public static boolean removeFolder(String path) {
		// Deletes a file, or a folder together with everything under it. It returns false when the
		// listing is null or something throws. Individual delete results inside the loop are not
		// checked, so true does not guarantee everything was removed.
		try {
			File folder = new File(path);
			if (!folder.exists()) return true;
			if (folder.isFile()) return folder.delete();
			String[] file = folder.list();
			if (file == null) return false;
			if (file.length < 1) {
				return folder.delete();
			}
			File temp;
			String dir = path;
			if (!dir.endsWith(File.separator)) {
				dir += File.separator;
			}
			for (int i = 0; i < file.length; i++) {
				temp = new File(dir + file[i]);
				if (temp.isFile()) {
					temp.delete();
				}
				if (temp.isDirectory()) {//如果是子文件夹
					removeFolder(dir + file[i]);
				}
			}
			folder.delete();
			return true;
		} catch (Throwable e) {
			Logger.e("删除文件夹{" + path + "}失败: " + Utils.getExceptionInfo(e));
			return false;
		}
	}

	/**
	 * Entries are sorted oldest first by last-modified time. Returns null when the path is not a
	 * readable directory.
	 */
	public static File[] listFiles(String path) {
		File file = new File(path);
		File[] subFiles = file.listFiles();
		if (subFiles == null) return null;
		Arrays.sort(subFiles, new CompratorByLastModified());
		return subFiles;
	}

	static class CompratorByLastModified implements Comparator<File> {
		public int compare(File f1, File f2) {
			// Comparing by the sign of the long difference avoids the overflow that casting the
			// difference to int could cause.
			long diff = f1.lastModified() - f2.lastModified();
			if (diff > 0) return 1;
			else if (diff == 0) return 0;
			else return -1;
		}

		public boolean equals(Object obj) {
			return true;
		}
	}

	/**
	 * The path is read as a local file. A missing file returns null, and a file that cannot be
	 * decoded makes decodeStream return null.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			return BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 启动activity方法
	 */
	public static void startActivity(Context c, Intent intent) {
		// When c is not an Activity, the platform requires FLAG_ACTIVITY_NEW_TASK on the intent,
		// and the caller must add it.
		c.startActivity(intent);
	}

	/**
	 * 启动activity方法
	 */
	public static void startActivity(Activity c, Intent intent) {
		c.startActivity(intent);
	}

	/**
	 * level must be 0–7 and indexes the label array directly; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getVisualLevel(int level) {
		String[] levels = new String[]{"未判定", "合格", "不合格", "一级", "二级", "三级", "一级及二级", "二级及三级"};
		return levels[level];
	}

	/**
	 * Parses "k:v,k:v" into a map after removing one trailing separator, so "a:1,b:2," gives {a=1,
	 * b=2}. Text with no separator is stored whole under key "0", and "a:1" alone is therefore not
	 * split. An entry without ':' throws ArrayIndexOutOfBoundsException, and descript must not be
	 * null.
	 */
	public static HashMap<String, String> getDefaultDescription(String descript) {
		HashMap<String, String> result = new HashMap<>();
		int last_idx = descript.lastIndexOf(SEPARTOR);
		if (last_idx > -1 && last_idx == descript.length() - 1) descript = descript.substring(0, last_idx);
		String[] default_values = descript.split(SEPARTOR);
		if (default_values.length > 1) {
			for (String default_value : default_values) {
				String[] ds = default_value.split(":");
				result.put(ds[0], ds[1]);
			}
		} else {
			default_values = descript.split(SEPARTOR);
			if (default_values.length > 1) {
				for (String default_value : default_values) {
					String[] ds = default_value.split(":");
					result.put(ds[0], ds[1]);
				}
			} else {
				result.put(String.valueOf(0), descript);
			}
		}
		return result;
	}

	/**
	 * Inverse of getDefaultDescription. Maps with more than one entry are joined as k:v with
	 * separators, following HashMap iteration order rather than insertion order, and substring(1)
	 * removes the leading separator. Maps with one entry or none return the value stored under
	 * "0", which is null if that key is absent.
	 */
	public static String map2String(HashMap<String, String> data) {
		Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
		String result;
		if (data.size() > 1) {
			String joined = "";
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				joined = joined + SEPARTOR + entry.getKey() + ":" + entry.getValue();
			}
			result = joined.substring(1);
		} else {
			result = data.get("0");
		}
		return result;
	}


	/**
	 * Returns true only when the permission is already held; otherwise it returns false and the
	 * outcome arrives later in the Activity's permission or activity result callbacks. If the
	 * system suggests a rationale, a dialog asks first. If the permission has never been
	 * requested, the system prompt is shown directly. If it has been requested before and no
	 * rationale is offered, a dialog leads the user to the settings screen.
	 */
	public static boolean requestPermission(final Activity activity, final String permission, String content, final int request_code) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// && binds tighter than ||, so the WRITE_SETTINGS special case needs all three of its
		// conditions, and the general check covers every other permission.
		if (permission.equals(Manifest.permission.WRITE_SETTINGS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(activity)
				|| selfPermissionGranted(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle("权限请示说明");
			builder.setMessage(content);
			builder.setCancelable(false);
			builder.setPositiveButton("授权", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions(activity, new String[]{permission}, request_code);
				}
			});
			builder.create().show();
		} else if (pref.getInt(permission, 0) < 1) {
			requestPermissions(activity, new String[]{permission}, request_code);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle("权限设置说明");
			builder.setMessage(content);
			builder.setCancelable(false);
			builder.setPositiveButton("授权", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
					// Install-unknown-sources (on O and above) and write-settings (on M and above)
					// have their own settings screens; every other permission falls back to the
					// app details screen.
					switch (permission) {
						case Manifest.permission.REQUEST_INSTALL_PACKAGES:
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
							}
							break;
						case Manifest.permission.WRITE_SETTINGS:
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
							}
							break;
					}
					openAppSetting(activity, action);
				}
			});
			builder.show();
		}
		return false;
	}

	/**
	 * 批量申请权限(m+)
	 */
	public static boolean requestPermissions(Activity activity, final ArrayList<ReqPermission> permissions, int request_code) throws SecurityException {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		List<String> can_request = new ArrayList<>();
		List<String> already_request = new ArrayList<>();
		StringBuilder reason = new StringBuilder();
		final List<ReqPermission> force_request = new ArrayList<>();
		String msg;
		for (ReqPermission rp : permissions) {
			if (!(rp.permission.equals(Manifest.permission.WRITE_SETTINGS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(activity))
					&& selfPermissionGranted(activity, rp.permission) != PackageManager.PERMISSION_GRANTED) {  //大于23通过提示设置权限
				if (!already_request.contains(rp.toString())) {
					already_request.add(rp.toString());
					msg = rp.toString();
					if (reason.length() > 0) {
						reason.append("\n");
					}
					reason.append(msg);
				}
				// A permission is requestable if the system offers a rationale or if it has never
				// been prompted. Non-forced permissions that are not requestable are skipped but
				// still appear in the reason text.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, rp.permission) || pref.getInt(rp.permission, 0) < 1) {
					can_request.add(rp.permission);
				} else if (rp.force) {
					force_request.add(rp);
				}
			}
		}
		if (can_request.size() < 1 && force_request.size() < 1) return true;
		if (can_request.size() > 0) {
			Utils.requestPermissions(activity, can_request.toArray(new String[can_request.size()]), request_code);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle("权限请求说明");
			builder.setMessage(reason.toString());
			builder.setCancelable(false);
			builder.setPositiveButton("授权", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String action;
					// contains relies on ReqPermission.equals, so whether these probe objects
					// match depends on how that class defines equality. The
					// install-unknown-sources screen (O and above) takes priority, then write
					// settings (M and above), then app details.
					if (force_request.contains(new ReqPermission("", Manifest.permission.REQUEST_INSTALL_PACKAGES))) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
						} else if (force_request.contains(new ReqPermission("", Manifest.permission.WRITE_SETTINGS)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
						} else {
							action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
						}
					} else if (force_request.contains(new ReqPermission("", Manifest.permission.WRITE_SETTINGS)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
					} else {
						action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
					}
					Utils.openAppSetting(activity, action);
				}
			});
			builder.show();
		}

		// Reached after the prompt or dialog has been started, since both complete asynchronously;
		// the reason text becomes the exception message.
		throw new SecurityException(reason.toString());
	}

	/**
	 * Increments the request counter for each permission before showing the system prompt. A
	 * permission prompted twice stores 2. commit writes synchronously, so requestPermission and
	 * the batch requestPermissions see the new count right away.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		for (String permission : permissions) {
			int idx = pref.getInt(permission, 0);
			editor.putInt(permission, idx + 1);
		}
		editor.commit();
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	/**
	 * An empty action defaults to the app details screen. The package: URI points the settings
	 * screen at this app. The request code is always 0.
	 */
	public static void openAppSetting(Activity context, String action) {
		Intent intent = new Intent();
		if (TextUtils.isEmpty(action)) action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivityForResult(intent, 0);
	}

	/**
	 * 请求安装未知来源应用权限
	 */
	public static boolean requestPackageInstall(final Activity activity) {
		// Below O no runtime grant exists, so the method returns true. Otherwise it asks the
		// package manager and, if installs are not allowed, starts requestPermission with request
		// code 0, which returns false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
		PackageManager packageManager = activity.getApplicationContext().getPackageManager();
		if (packageManager.canRequestPackageInstalls()) return true;
		return requestPermission(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES, "需要设置系统允许安装未知来源的软件，才能自动安装更新", 0);
	}

	/**
	 * 安装应用
	 */
	public static boolean installApk(Activity activity, File apkFile) {
		// On M and below a plain file URI is used. Newer versions need a FileProvider whose
		// authority is the package name followed by ".provider", as declared in the manifest. If
		// it is not configured, the user sees a toast and the method returns false.
		if (!apkFile.exists()) {
			return false;
		}

		Uri uri;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			uri = Uri.fromFile(apkFile);
		} else {
			try {
				//参数2:清单文件中provider节点里面的authorities;参数3:共享的文件
				uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + ".provider", apkFile);
			} catch (Exception ex) {
				Log.e(LOG_TAG, Utils.getExceptionInfo(ex));
				showToast("apk安装路径配置错误");
				return false;
			}
		}
		return installApk(activity, uri);
	}

	/**
	 * 安装应用
	 */
	public static boolean installApk(Activity activity, Uri uri) {
		// true only means the install screen was launched without an exception, not that
		// installation succeeded.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//由于没有在Activity环境下启动Activity,设置下面的标签
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			//添加这一句表示对目标应用临时授权该Uri所代表的文件
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		try {
			activity.getApplicationContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the same URI rule as installApk. FileProvider throws IllegalArgumentException when the
	 * file lies outside its configured paths, and that exception propagates to the caller.
	 */
	public static Uri getUri(Context c, File file) throws IllegalArgumentException {
		Uri result;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			result = Uri.fromFile(file);
		} else {
			//参数2:清单文件中provider节点里面的authorities;参数3:共享的文件
			result = FileProvider.getUriForFile(c.getApplicationContext(), c.getApplicationContext().getPackageName() + ".provider", file);
		}
		return result;

	}


	/**
	 * 判断系统媒体库是否已存在文件
	 *
	 * @param path 指定文件路径或者目录路径
	 */
	public static Uri queryMedia(final Uri uri, final String path, String name) {
		// Prefix-matches both the stored file path and the display name with LIKE, so "%" and "_"
		// in either value act as wildcards and a longer name can also match. The first row's _ID
		// is appended to uri. A row without an _ID column returns the base uri, and no rows
		// returns null.
		Context context = BaseApplication.instance();

		String[] whereArgs = new String[]{path + '%', name + '%'};
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + " like ? and " + MediaStore.MediaColumns.DISPLAY_NAME + " like ?", whereArgs, null);
			if (c != null && c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(BaseColumns._ID);
				if (columnIndex < 0) return uri;
				int id = c.getInt(columnIndex);
				return ContentUris.withAppendedId(uri, id);
			} else {
				return null;
			}
		} finally {
			if (c != null) try {
				c.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 创建媒体库文件(默认存到Download目录)
	 */
	public static Uri getDownloadsUri(String name, String mimeType, String prefix_path) {
		// With no name, the current time in milliseconds is used. A MIME type replaces the
		// extension, so "report.txt" with "application/pdf" becomes "report.pdf". prefix_path is
		// appended directly and should start with a separator, for example "/app". On M and below
		// a plain file URI is returned without a MediaStore entry. Newer versions reuse a matching
		// entry or insert a new one.
		if (TextUtils.isEmpty(name)) name = String.valueOf(System.currentTimeMillis());
		if (!TextUtils.isEmpty(mimeType)) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (name.contains(".")) {
				name = name.substring(0, name.lastIndexOf(".")) + '.' + extension;
			} else {
				name += '.' + extension;
			}
		}
		File external_root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!external_root.exists()) external_root.mkdirs();
		String full_filepath = external_root.getAbsolutePath();
		if (!TextUtils.isEmpty(prefix_path)) {
			full_filepath += prefix_path;
		}
		File fp = new File(full_filepath);
		if (!fp.exists()) fp.mkdirs();
		full_filepath += File.separator + name;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			return Uri.fromFile(new File(full_filepath));
		} else {
			ContentValues values = new ContentValues();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			} else {
				uri = getUri(BaseApplication.instance(), new File(full_filepath));
			}
			Uri media = queryMedia(uri, full_filepath, name);
			if (media != null) return media;
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			// DATE_MODIFIED is stored in seconds, hence the division by 1000.
			values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (!TextUtils.isEmpty(prefix_path)) {
					// Q and above address the file by relative path instead of an absolute DATA
					// path; a prefix of "/app" gives the Downloads directory plus "/app".
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + prefix_path);
				}
			} else {
				values.put(MediaStore.MediaColumns.DATA, full_filepath);
			}
			media = BaseApplication.instance().getContentResolver().insert(uri, values);
			return media;
		}
	}

	public static Object[] saveToDownloads(final String name, final String mimeType) throws FileNotFoundException {
		return saveToDownloads(name, mimeType, true);
	}

	/**
	 * Returns {FileOutputStream, Uri}, and the caller must close the stream. It returns null when
	 * no target URI could be created. On versions above M the stream wraps a descriptor opened in
	 * "rw" mode through the content resolver.
	 */
	public static Object[] saveToDownloads(final String name, final String mimeType, final boolean delete) throws FileNotFoundException {
		Context context = BaseApplication.instance();
		Uri uri = getDownloadsUri(name, mimeType, null);
		if (uri == null) return null;
		FileOutputStream stream = null;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			stream = new FileOutputStream(uri.getPath());
		} else {
			ParcelFileDescriptor pdf = context.getContentResolver().openFileDescriptor(uri, "rw");
			stream = new FileOutputStream(pdf.getFileDescriptor());
		}
		return new Object[]{stream, uri};
	}

	public static Uri copyToDownloads(String filepath, String name, String mime) throws IOException {
		return copyToDownloads(new File(filepath), name, mime);
	}

	/**
	 * The file name defaults to the source file's name. Data is copied in 10 KB chunks, and both
	 * streams are closed in finally with close errors ignored. The returned URI identifies the
	 * copy in Downloads.
	 */
	public static Uri copyToDownloads(File file, String name, String mime) throws IOException {
		if (TextUtils.isEmpty(name)) name = file.getName();
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(file);
			Object[] stream = saveToDownloads(name, mime);
			if (stream == null) throw new IOException("生成目标文件失败");
			os = (OutputStream) stream[0];
			Uri uri = (Uri) stream[1];
			byte[] temp = new byte[10240];
			int len;
			while ((len = is.read(temp)) != -1) {
				os.write(temp, 0, len);
			}
			os.flush();
			return uri;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception ex) {
			}
			try {
				if (os != null) os.close();
			} catch (Exception ex) {
			}
		}
	}

	public static int selfPermissionGranted(Context c, String permission) {
		// Below M, permissions are granted at install time, so the method returns GRANTED; it also
		// returns GRANTED if the app's own package info cannot be read. Apps targeting M or later
		// use the platform check. Older targets use PermissionChecker, which also takes app-op
		// state into account.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int targetSdkVersion;
			try {
				targetSdkVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).applicationInfo.targetSdkVersion;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return PackageManager.PERMISSION_GRANTED;
			}
			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				return c.checkSelfPermission(permission);
			} else {
				return PermissionChecker.checkSelfPermission(c, permission);
			}
		} else {
			return PackageManager.PERMISSION_GRANTED;
		}
	}

	public static String getExceptionInfo(Throwable e) {
		return getExceptionInfo(e, true);
	}

	/**
	 * With all_info set, the full stack trace is captured into a string through a PrintStream over
	 * a byte buffer; otherwise only the message is returned, which may be null.
	 */
	public static String getExceptionInfo(Throwable e, boolean all_info) {
		String result;
		if (all_info) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream printStream = new PrintStream(baos);
			e.printStackTrace(printStream);
			result = baos.toString();
		} else {
			result = e.getMessage();
		}
		return result;
	}

	//生成随机字符串
	public static String create_nonce_str() {
		// A random UUID without dashes, always 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	//字节数组转十六进制字符串
	public static String byteToStr(byte[] byteArray) {
		// Lower-case hex with two characters per byte, so {0x0F, (byte)0xA0} gives "0fa0". Null or
		// empty input returns null rather than "".
		String strDigest = "";
		StringBuilder sbuf = new StringBuilder("");
		if (byteArray != null && byteArray.length > 0) {
			for (int i = 0; i < byteArray.length; i++) {
				// 由于是 byte 是符号类型,所以需要此步处理(~0xFF00)
				String hex = Integer.toHexString(byteArray[i] & 0xFF);
				if (hex.length() < 2) {
					// 不足两位前补0
					sbuf.append(0);
				}
				sbuf.append(hex);
			}
			strDigest = sbuf.toString();
		} else return null;
		return strDigest;
	}

	/**
	 * The image replaces the single placeholder character, so appending the result to a TextView
	 * shows the picture inline with the text.
	 */
	public static SpannableString getSpannableString(Context c, int resourceId) {
		//加载图片资源
		Bitmap b = BitmapFactory.decodeResource(c.getResources(), resourceId);
		//创建图片span
		ImageSpan ic = new ImageSpan(c, b, ImageSpan.ALIGN_BASELINE);
		//创建一个 SpannableString对象
		SpannableString sp = new SpannableString("0");
		//将图片span设置到文字上
		sp.setSpan(ic, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sp;
	}

	public static int parseInt(String text) {
		return parseInt(text, 0);
	}

	/**
	 * Any failure, including null, returns the fallback. Integer.parseInt does not trim, so " 12"
	 * and "12a" both return the fallback.
	 */
	public static int parseInt(String text, int if_error_return) {
		int result = if_error_return;
		try {
			result = Integer.parseInt(text);
		} catch (Exception ex) {
			result = if_error_return;
		}
		return result;
	}

	public static float parseFloat(String text) {
		return parseFloat(text, 0f);
	}

	/**
	 * Float.parseFloat trims whitespace, so " 1.5 " gives 1.5. It also accepts forms like "1e3"
	 * and "NaN"; null and other unparsable text return the fallback.
	 */
	public static float parseFloat(String text, float if_error_return) {
		float result = if_error_return;
		try {
			result = Float.parseFloat(text);
		} catch (Exception ex) {
			result = if_error_return;
		}
		return result;
	}

	public static boolean isPad(Context context) {
		// true for the LARGE and XLARGE screen-size classes.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isMainThread() {
		// myLooper is null on threads without a looper, which makes this false there.
		return Looper.getMainLooper() == Looper.myLooper();
	}

	/**
	 * 图片加载
	 */
	public static void loadImageToView(Context context, ImageView container, String url) {
		RequestOptions options = new RequestOptions();
		DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder()
				.setCrossFadeEnabled(true)
				.build();
		// Caches both source and transformed images on disk, scales with fitCenter, and
		// cross-fades from any placeholder; the request is tied to the lifecycle of context.
		Glide.with(context).load(url).apply(options.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).transition(DrawableTransitionOptions.withCrossFade(factory)).into(container);
	}

	/**
	 * 图片加载
	 */
	public static void loadImageToView(Context c, ImageView iv, int sourceId) {
		RequestOptions options = new RequestOptions();
		DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder()
				.setCrossFadeEnabled(true)
				.build();
		Glide.with(c).load(sourceId).apply(options.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).transition(DrawableTransitionOptions.withCrossFade(factory)).into(iv);
	}

	public static int getDrawableId(String userDrawable, int defaultId) {
		return getResourceId(userDrawable, "drawable", defaultId);
	}

	public static int getMipmapId(String userDrawable, int defaultId) {
		return getResourceId(userDrawable, "mipmap", defaultId);
	}

	/**
	 * Looks up a resource by name and type in the app's own package. getIdentifier returns 0 when
	 * nothing matches, and defaultId is returned in that case.
	 */
	public static int getResourceId(String userDrawable, String type, int defaultId) {
		Context context = BaseApplication.instance();
		int badgeResourceId = context.getResources().getIdentifier(userDrawable, type, context.getPackageName());
		if (badgeResourceId != 0) return badgeResourceId;
		return defaultId;
	}

	/**
	 * Clamps the indices instead of throwing: ("abcdef", -2, 10) gives "abcdef", while ("abc", 2,
	 * 1) and ("abc", 5, 9) give "". Null or empty input is returned as it is.
	 */
	public static String safeSubString(String value, int beginIndex, int endIndex) {
		if (TextUtils.isEmpty(value)) return value;
		if (beginIndex < 0) beginIndex = 0;
		if (endIndex > value.length()) endIndex = value.length();
		if (endIndex - beginIndex < 0) return "";
		return value.substring(beginIndex, endIndex);
	}

	/**
	 * Copies by Java serialization, so the list and every element must be Serializable; otherwise
	 * NotSerializableException is thrown. The copy shares no objects with the source.
	 */
	public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(src);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);
		@SuppressWarnings("unchecked")
		List<T> dest = (List<T>) in.readObject();
		return dest;
	}


	public static StringBuilder getInvalidDetail(View root, Map<String, Object> invalid_items) {
		return getInvalidDetail(root, null, invalid_items);
	}

	/**
	 * 显示错误详情信息
	 *
	 * @param tag_prefix    递归下层接口名称前缀
	 */
	public static StringBuilder getInvalidDetail(View root, String tag_prefix, Map<String, Object> invalid_items) {
		// Builds one line per invalid item. A Map value recurses with its key added to the prefix
		// without a separator. A view tagged "prefix_key" must be a TextView, and its text becomes
		// the label; without one, "prefix.key" is used. Given {"addr": {"city": "x"}} with no
		// tagged view, the line reads "addr.city：x". ArrayList values are joined with two tabs,
		// and values must not be null.
		if (invalid_items == null) return null;
		StringBuilder error_info = new StringBuilder();
		tag_prefix = tag_prefix == null ? "" : tag_prefix;
		for (String key : invalid_items.keySet()) {
			Object value = invalid_items.get(key);
			if (error_info.length() > 0) error_info.append("\n");
			if (value instanceof Map) {
				error_info.append(getInvalidDetail(root, tag_prefix + key, (Map<String, Object>) value));
				continue;
			}
			TextView tv = root.findViewWithTag(tag_prefix + ((tag_prefix.length() > 0) ? "_" : "") + key);
			if (tv != null) {
				error_info.append(tv.getText().toString());
			} else {
				error_info.append(tag_prefix + ((tag_prefix.length() > 0) ? "." : ""));
				error_info.append(key);
			}
			error_info.append("：");
			StringBuilder v = new StringBuilder();
			if (value instanceof ArrayList) {
				for (String item : (ArrayList<String>) value) {
					if (v.length() > 0) v.append("\t\t");
					v.append(item);
				}
			} else {
				v.append(value.toString());
			}
			error_info.append(v);
		}
		return error_info;
	}

	/**
	 * 根据view获取上下文的Activity
	 */
	public static Activity getActivityFromView(View view) {
		// Unwraps ContextWrapper layers such as theme wrappers until an Activity is found. Returns
		// null for a null view or a chain with no Activity in it.
		if (null == view) {
			return null;
		}
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public static Intent openCamara(Context context, String sign_file_path) {
		return openCamara(context, sign_file_path, false);
	}

	public static Intent openCamara(Context context, String sign_file_path, boolean front) {
		return openCamara(context, sign_file_path, front, false);
	}

	/**
	 * The system path creates the target file and its parent directories and passes a content or
	 * file URI with read/write grants. The in-app path passes the raw path and the front-camera
	 * flag, which only that path uses. Any failure is logged, reported to analytics and returns
	 * null; the caller launches the intent.
	 */
	public static Intent openCamara(Context context, String sign_file_path, boolean front, boolean use_system_api) {
		try {
			Intent intent;
			if (use_system_api) {
				intent = new Intent("android.media.action.IMAGE_CAPTURE");// 直接使用，不用intent-filter
				File file = new File(sign_file_path);
				Uri imageUri = getUri(context, file);
				if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
				if (!file.exists()) file.createNewFile();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// 指定图片输出地址
				intent.putExtra("orientation", 0);// 横竖屏
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//读写权限
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//读写权限
			} else {
				intent = new Intent(IntentAction.ACT_PAGE_CAMERA);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, sign_file_path); //传入文件路径而非Uri
				intent.putExtra("PARAM_USE_FRONT", front);
			}

			return intent;
		} catch (Exception ex) {
			Logger.e(getExceptionInfo(ex));
			MobclickAgent.reportError(context, ex);
			return null;
		}
	}

	/**
	 * 获取屏幕的高度
	 *
	 * @return 屏幕高度
	 */
	@SuppressWarnings("deprecation")
	public static int getHeight(Context cxt) {
		// cxt must be an Activity, or the cast throws ClassCastException. The reported size is the
		// area available to the app and may exclude system bars.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) cxt).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * 获取屏幕的宽度
	 *
	 * @return 屏幕宽度
	 */
	@SuppressWarnings("deprecation")
	public static int getWidth(Context cxt) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) cxt).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Besides checking, this creates the directory and an empty file when they are missing. It
	 * returns true if the file already existed or was created. filepath must end with a separator,
	 * since the two parts are concatenated directly.
	 */
	public static boolean isExist(String filepath, String file_name) {
		String save_path = filepath + file_name;
		File save_filepath = new File(filepath);
		if (!save_filepath.exists()) save_filepath.mkdirs();
		File fp = new File(save_path);
		if (!fp.exists()) {
			try {
				return fp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取密码的MD5值
	 *
	 * @return MD5值
	 */
	public static String getMD5Hash(String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset. The result is 32 lower-case hex characters.
			byte[] digest = md.digest(password.getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest) {
				String hex = String.format("%02x", b & 0xFF);
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 algorithm not found", e);
		}
	}

	/**
	 * 判断设备摄像头是否有闪光灯
	 */
	public static boolean hasFlash(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Reports the system feature flag only; it does not check which camera has the flash or
		// whether it is available at the moment.
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
}
