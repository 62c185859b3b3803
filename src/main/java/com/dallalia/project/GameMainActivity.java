/*
 * Hosts the Unity player and connects it to Android services. Window setup, speech model lifetime,
 * app updater lifecycle, input view handling and permission results are each forwarded to their
 * singleton from the matching activity callback. Battery and Wi-Fi broadcasts update static fields
 * and feed a throttled status message to Unity. The receiver is registered in onResume and
 * unregistered in onPause, so status updates only arrive while the activity is in the foreground.
 */
package com.dallalia.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dallalia.project.appupdater.AppUpdaterUtils;
import com.dallalia.project.edittext.EditTextModel;
import com.dallalia.project.platformsdk.PlatformSdkModel;
import com.dallalia.project.speech.SpeechModel;
import com.dallalia.project.unitylog.UnityLogModel;
import com.dallalia.project.util.MainThreadHandler;
import com.dallalia.project.util.PermissionMgr;
import com.dallalia.project.util.PlatformUtils;
import com.dallalia.project.util.ToastNoticeRunable;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class GameMainActivity extends UnityPlayerActivity {

	public PlatformSdkModel getSdkModel() {
		return PlatformSdkModel.instance();
	}
	public SpeechModel getSpeechModel() {
		return SpeechModel.instance();
	}
	public static void ShowToastLog(String msg) {
		MainThreadHandler.instance().post(new ToastNoticeRunable(msg));
	}
	protected void OnRequestPermissionsGranted() {
		MainThreadHandler.instance().post(new Runnable() {
			@Override
			public void run() {
				getSdkModel().onRequestPermissionsGranted();	
			}
		});
	}
	/**
	 * Broadcasts a media-scan request carrying a file URI built from the given path, so the media
	 * scanner indexes that file.
	 */
	protected void ScanFile(String filePath) {
		Log.i("dallalia", "------------filePath: " + filePath);
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(filePath));
		Log.i("dallalia", "------------Uri: " + uri.toString());
		intent.setData(uri);
		sendBroadcast(intent);
	}
	//========================Status============================//
	public static String _csDeviceStatusMethodName = "DeviceStatusChange";
	/**
	 * Set while a delayed send is pending; any SendDeviceStatus call in that window returns at
	 * once, and the pending runnable clears the flag when it runs.
	 */
	private static boolean _sending = false;
	/**
	 * Time of the last message in milliseconds; starting at 0 makes the first call send
	 * immediately.
	 */
	public static long lastSendTime = 0;
	
	private static WifiManager _wifiMgr;
	public static int wifi_level;
	public static int wifi_state = WifiManager.WIFI_STATE_UNKNOWN;
	public static int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	public static int batteryLevel = 0;
	public static int batteryTemperature = 0;
	public static void RefreshWifiLevel() {
		if (_wifiMgr != null) {
			WifiInfo info = _wifiMgr.getConnectionInfo();
			if (info != null) {
				// calculateSignalLevel maps the RSSI into 10 buckets, so wifi_level ranges from 0
				// to 9; it keeps its previous value when there is no manager or no connection
				// info.
				wifi_level = WifiManager.calculateSignalLevel(info.getRssi(), 10);
			}
		}
	}
	// Sends at most one status message every 5 seconds; later changes are batched into a delayed send
	public static void SendDeviceStatus() {
		if (_sending) {
			return;
		}
		long now = System.currentTimeMillis();
		// Example: last send at 10000 ms and now 12000 ms gives a delay of 3000, so one send is
		// scheduled 3 s later; at 16000 ms the delay is -1000 and the message goes out
		// immediately.
		long delay = 5000 - (now - lastSendTime);
		if (delay > 0) {
			MainThreadHandler.instance().postDelayed(new Runnable() {
				@Override
				public void run() {
					_sending = false;
					lastSendTime = System.currentTimeMillis();
					RefreshWifiLevel();
					// The payload is five integers joined by underscores in the order
					// status_level_temperature_wifiState_wifiLevel, sent to the Unity object named
					// by UnityLogModel._csObjectName.
					UnityPlayer.UnitySendMessage(UnityLogModel._csObjectName, _csDeviceStatusMethodName, batteryStatus + "_" + batteryLevel + "_" + batteryTemperature + "_" + wifi_state + "_" + wifi_level);
				}
			}, delay);
			_sending = true;
		} else {
			lastSendTime = System.currentTimeMillis();
			RefreshWifiLevel();
			UnityPlayer.UnitySendMessage(UnityLogModel._csObjectName, _csDeviceStatusMethodName, batteryStatus + "_" + batteryLevel + "_" + batteryTemperature + "_" + wifi_state + "_" + wifi_level);
		}
	}
	protected final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The raw "temperature" and "level" extras default to 0 when absent.
				batteryTemperature = intent.getIntExtra("temperature", 0);
				batteryLevel = intent.getIntExtra("level", 0);
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				SendDeviceStatus();
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// A missing state extra yields 0 here, not WIFI_STATE_UNKNOWN.
				wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				SendDeviceStatus();
			} else {
				ShowToastLog("unknow intent :" + action);
			}
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {

		// requestFeature must be called before any content view is set, so all window setup runs
		// before super.onCreate.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		PlatformUtils.SetWindowFullScreen(this);
		super.onCreate(bundle);
		MainThreadHandler.instance();
		// Uses the application context for the Wi-Fi service so the manager is not tied to this
		// activity instance.
		_wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		SpeechModel.instance().initModel();
	}

	@Override
	protected void onResume() {

		super.onResume();
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mBatInfoReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// Posted with a 200 ms delay, so the input view refresh runs after onResume has returned.
		MainThreadHandler.instance().postDelayed(new Runnable() {
			@Override
			public void run() {
				EditTextModel.instance().invalidateInputView();
			}
		}, 200);
	}
	@Override
	protected void onStart() {
		
		super.onStart();
		AppUpdaterUtils.OnMainActivityStart(this);
	}
	@Override
	protected void onStop() {

		super.onStop();
		AppUpdaterUtils.OnMainActivityStop(this);
	}
	@Override
	protected void onPause() {
		
		// The input is closed before super.onPause, while the activity is still in its resumed
		// state.
		EditTextModel.instance().forceCloseInput();
		super.onPause();
		unregisterReceiver(mBatInfoReceiver);
	}
	@Override
	protected void onDestroy() {
		
		SpeechModel.instance().destroyModel();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This request code is the one AppUpdaterUtils passes to installApk; when the installer
		// returns, the activity finishes whatever the resultCode is.
		if (requestCode == AppUpdaterUtils.INSTALL_NEW_APP_CODE) {
			finish();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to PermissionMgr after the base class has handled them.
		PermissionMgr.Instance().HandleRequestPermissionsResult(requestCode, permissions, grantResults);
	}


}
