/*
 * Static helpers on top of UnityPlayer.currentActivity that query or act on the device for the
 * game: settings screens, resources, cutout handling, storage paths, Play asset pack locations,
 * memory and Wi-Fi readings, and an app restart. Each call reads the current activity when it
 * runs; some return early or fall back when it is null, others assume it is set. The
 * AssetPackManager is built once and cached in a static field.
 */
package com.dallalia.project.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.dallalia.project.GameMainActivity;
import com.dallalia.project.statistics.StatisticsModel;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class PlatformUtils {
    public static String TAG = "PlatformUtils";
    protected static AssetPackManager _assetPackMgr;

    public static void restartApplication()
    {
        _restartApplicationByPI();
    }

    /**
     * With no current activity nothing happens; otherwise the Wi-Fi settings screen is started.
     */
    public static void openNetworkSetting() {
        Activity mainAct = UnityPlayer.currentActivity;
        if (mainAct != null) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            mainAct.startActivity(intent);
        }
    }

    /// <summary>
    /// 获取资源字符串
    /// </summary>
    /// <param name="key">字符串资源的名字</param>
    /// <returns>找不到资源时返回key本身</returns>
    public static String getString(String key) {
        Activity curAct = UnityPlayer.currentActivity;
        if (curAct == null) {
            return key;
        }

        Context context = curAct.getApplicationContext();
        // getIdentifier returns 0 for an unknown name, which picks the fallback; e.g. "app_name"
        // resolves only if a string resource with that name exists, else "app_name" itself comes
        // back.
        int strId = context.getResources().getIdentifier(key, "string", context.getPackageName());

        return strId == 0 ? key : curAct.getResources().getString(strId);
    }

    public static void getNotchType() {
        NotchUtils.getNotch();
    }

    public static void applyNotch(boolean isOpen) {
        NotchUtils.applyNotch(isOpen);
    }

    /**
     * Arguments run type then name, the reverse of getIdentifier; 0 means not found.
     */
    public static int GetResID(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }


    public static String getStatistics() {
        return StatisticsModel.instance().getStatisticsJsonString();
    }

    /**
     * Arms a one-shot alarm that fires the launch intent one second later, then finishes the
     * activity and ends the process, so the app comes back in a new process. Without an activity
     * nothing happens.
     */
    private static void _restartApplicationByPI()
    {
        final int ALARM_INTEVAL = 1000;		
        Activity mainActivity = UnityPlayer.currentActivity;
        if(mainActivity != null)
        {
        	Log.d(TAG, "will restart application");
        	Context ctx = mainActivity.getBaseContext();
        	Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        	// FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so the
        	// alarm always carries the intent built here.
        	PendingIntent restartIntent = PendingIntent.getActivity(
        		ctx, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
        	AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        	// RTC is wall-clock based and does not wake a sleeping device.
        	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + ALARM_INTEVAL, restartIntent);
        	mainActivity.finish();
	        int pid = android.os.Process.myPid();
	        if (pid != 0)
	        {
	            android.os.Process.killProcess(pid);
	        }

	        //防止killProcess没起作用
	        System.exit(0);
        }
    }

    public static File GetSDCardFilesDir(Context context)
    {
    	// Null unless external storage is mounted read-write; a read-only mount also gives null.
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
    		return context.getExternalFilesDir(null);
    	}
    	
    	return null;
    }
    
    public static String GetInternalFilesDirPath()
    {
    	File internalDir = UnityPlayer.currentActivity.getFilesDir();
    	return internalDir.getAbsolutePath();
    }
    
    /**
     * The first call needs a live current activity; later calls reuse the cached manager.
     */
    public static AssetPackManager GetAssetPackManager() {
        if (_assetPackMgr == null) {
            _assetPackMgr = AssetPackManagerFactory.getInstance(UnityPlayer.currentActivity);
        }

        return _assetPackMgr;
    }

    public static void PrintAssetLocation(String packName, String assetPath) {
        AssetPackManager assetPackManager = GetAssetPackManager();
        AssetLocation assetLocation = assetPackManager.getAssetLocation(packName, assetPath);
        // An asset not found in the pack logs nothing.
        if (assetLocation == null) {
            return;
        }

        Log.i(TAG, String.format("PrintAssetLocation, packName=%s, assetPath=%s, path=%s, offset=%s, size=%s", packName, assetPath,
                assetLocation.path(), assetLocation.offset(), assetLocation.size()));
    }

    public static boolean HasAssetPackApk(String packName) {
        AssetPackManager assetPackManager = GetAssetPackManager();
        // getPackLocation gives null for a pack that is not installed, which returns false.
        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(packName);
        if (assetPackLocation == null) {
           return false;
        }

        // 1: 资源包以APK形式安装
        return assetPackLocation.packStorageMethod() == 1;
    }


    /**
     * Gives a path only for an installed APK-stored pack and an asset found in it; the path is
     * that APK file, with the asset at the offset and size PrintAssetLocation logs.
     */
    public static String GetAssetPackApkPath(String packName, String assetPath) {
        AssetPackManager assetPackManager = GetAssetPackManager();

        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(packName);
        if (assetPackLocation == null) {
            return null;
        } else if (assetPackLocation.packStorageMethod() != 1) {
            return null;
        }

        AssetLocation assetLocation = assetPackManager.getAssetLocation(packName, assetPath);
        if (assetLocation != null) {
            return assetLocation.path();
        }

        return null;

    }

    private static void SetWindowLayoutInDisplayCutoutMode(Activity act) {
        WindowManager.LayoutParams lp = act.getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        act.getWindow().setAttributes(lp);
    }

    public static void SetWindowFullScreen(Activity act) {
        // requestWindowFeature must run before the content view is set, so call this early in
        // activity creation; from P it also lets content use short-edge cutouts.
        act.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SetWindowLayoutInDisplayCutoutMode(act);
        }
    }

    public static int getWifiLevel() {
        // The level comes from GameMainActivity's static field after asking it to refresh.
        GameMainActivity.RefreshWifiLevel();
        return GameMainActivity.wifi_level;
    }
    
    public static String getMemoryInfo() {
    	Activity act = UnityPlayer.currentActivity;
    	ActivityManager mgr = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);
		// Example: 2147483648 bytes free, not low, threshold 226492416 gives
		// "2147483648_false_226492416".
		return memInfo.availMem + "_" +  memInfo.lowMemory + "_" + memInfo.threshold;
    }

    public static String getPackageName () {
    	Activity act = UnityPlayer.currentActivity;
    	
    	return act.getPackageName();
    }
}
