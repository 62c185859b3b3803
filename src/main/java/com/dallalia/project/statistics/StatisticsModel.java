/*
 * Gathers device and app facts into one flat JSON object for the game: OS version, carrier label,
 * network type, Android ID, app version, manufacturer, model, serial, MAC address and writable
 * storage paths. A lazily created singleton takes the application context from GameApplicationBase
 * in init. Every getter reads that static context, so instance() must run before any member is
 * used. Separate getters return single values and fall back to fixed defaults when a lookup fails.
 */
package com.dallalia.project.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dallalia.project.GameApplicationBase;
import com.dallalia.project.util.PlatformUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsModel {
    protected static StatisticsModel _instance = null;
    /**
     * Static and set only in init, so it is null until instance() has run once.
     */
    protected static Context _context;
    public static StatisticsModel instance() {
        if (_instance == null) {
            _instance = new StatisticsModel();
            _instance.init();
        }
        return _instance;
    }

    protected void init() {
        _context = GameApplicationBase.GetApplication();
    }

	/**
	 * Throws JSONException rather than returning partial data; getStatisticsJsonString turns that
	 * exception into an empty string.
	 */
	public JSONObject getStatistics() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		String os_version = Build.VERSION.RELEASE;
		String network_operator = getNetworkOperator();
		String network_state = getNetworkState();
		String device_id = getDeviceId();
		String mac_address = getMacAddress();

		// These stay empty strings if the package lookup throws. The storage paths are read inside
		// the same try block, so a lookup failure leaves them empty too.
		String version_name = "";
		String version_code = "";
		String sdcard_write_path = "";
		String internal_write_path = "";
		try {
			PackageManager pm = _context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(_context.getPackageName(), 0);
			version_name = pi.versionName;
			version_code = Integer.toString(pi.versionCode);

			// The SD-card directory may be null, which leaves that path empty; the internal files
			// directory is always recorded.
			File dir = PlatformUtils.GetSDCardFilesDir(_context);
			if (dir != null) {
				sdcard_write_path = dir.getAbsolutePath();
			}
			dir = _context.getFilesDir();
			internal_write_path = dir.getAbsolutePath();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String serial = Build.SERIAL;

		jsonObj.put("os_version", os_version);
		jsonObj.put("network_operator", network_operator);
		jsonObj.put("network_state", network_state);
		jsonObj.put("device_id", device_id);

		jsonObj.put("version_name", version_name);
		jsonObj.put("version_code", version_code);

		jsonObj.put("manufacturer", manufacturer);
		jsonObj.put("model", model);
		jsonObj.put("serial", serial);

		jsonObj.put("mac_address", mac_address);
		jsonObj.put("sdcard_write_path", sdcard_write_path);
		jsonObj.put("internal_write_path", internal_write_path);

        // device_id and android_id hold the same value, because getDeviceId delegates to
        // getAndroidID.
        String android_id = getAndroidID();
        jsonObj.put("android_id", android_id);

		return jsonObj;
	}

	public String getStatisticsJsonString() {
		String jsonString = "";
		try {
			jsonString = getStatistics().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Returns "0" when the package cannot be found; otherwise the integer versionCode as text, so
	 * 12 gives "12".
	 */
	public String getVersionCode() {
		String info = "0";
		try {
			info = Integer.toString(_context.getPackageManager()
					.getPackageInfo(_context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	public String getVersionName() {
		String info = "0";
		try {
			info = _context.getPackageManager()
					.getPackageInfo(_context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getMacAddress() {
		// Uses Unity's current activity instead of the stored application context; MacUtils only
		// uses it below API 23.
		return MacUtils.getLocalMacAddress(UnityPlayer.currentActivity);
	}

	public String getNetworkOperator() {
		// Starts from a default label, which stays unless the SIM operator code matches one of
		// four fixed codes. Any exception is swallowed and also leaves the default.
		String info = "未知";
		try {
			TelephonyManager phone = (TelephonyManager) _context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = phone.getSimOperator();
			if (imsi != null && imsi.length() > 0) {
				// Two codes share one label here, and each of the other two has its own.
				if (imsi.equals("46000") || imsi.equals("46002")) {
					info = "中国移动";
				} else if (imsi.equals("46001")) {
					info = "中国联通";
				} else if (imsi.equals("46003")) {
					info = "中国电信";
				}
			}
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Wi-Fi wins: a connected or connecting Wi-Fi network returns "WIFI" without checking mobile.
	 * Otherwise, an active mobile network is classed by radio type into 3G, 4G or 2G labels, with
	 * "Mobile Unkown" for any other type; for example, NETWORK_TYPE_LTE gives "Mobile 4G". If
	 * neither network is up, or any call throws, the result stays "Unkown".
	 */
	public String getNetworkState() {
		String info = "Unkown";
		try {
			ConnectivityManager conn = (ConnectivityManager) _context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
			if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				info = "WIFI";
			} else {
				NetworkInfo.State mobile = conn
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
					int type = ((TelephonyManager) _context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getNetworkType();
					switch (type) {
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						info = "Mobile 3G";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						info = "Mobile 4G";
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						info = "Mobile 2G";
						break;
					default:
						info = "Mobile Unkown";
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		return info;
	}

	public String getDeviceId() {
		return getAndroidID();
	}

    /**
     * A null from the settings provider becomes an empty string, so the JSON always holds a string
     * here.
     */
    public String getAndroidID() {
        String android_id = Settings.Secure.getString(
                _context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            android_id = "";
        }
        return android_id;
    }
}
