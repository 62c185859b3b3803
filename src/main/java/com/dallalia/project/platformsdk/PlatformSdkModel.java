/*
 * Defines the contract every platform SDK adapter must implement: ids, login and logout, user
 * switching, the user center, the exit dialog, the permission callback, the plugin name, the
 * version check and payment. It also holds one shared instance. instance() lazily falls back to
 * the do-nothing default adapter when nothing has assigned the protected _instance, so a subclass
 * must set _instance before the first call to take effect. DispatchLuaEvent and debugLog forward
 * text to Unity, and debugLog also writes to Logcat.
 */
package com.dallalia.project.platformsdk;

import android.util.Log;

import com.dallalia.project.unitylog.UnityLogModel;
import com.unity3d.player.UnityPlayer;

public abstract class PlatformSdkModel
{
    /**
     * Name of the Unity game object that receives every DispatchLuaEvent message.
     */
    public static final String UNITY_GO_NAME = "_PlatformSDK";
    private static final String TAG = "PlatformSdkModel";
    protected static PlatformSdkModel _instance = null;

    public static PlatformSdkModel instance()
    {
        if (_instance == null)
        {
            debugLog("_instance is null, will use default PlatformSdkModel");
            _instance = new PlatformSdkModel_Default();
        }
        return _instance;
    }
    protected static void debugLog(String s)
    {
        Log.i(TAG, s);
        UnityLogModel.instance().log(TAG + ":" + s);
    }

    /**
     * Sends "eventName:eventData" to the Unity game object; a null eventData is sent as empty.
     */
    public void DispatchLuaEvent(String eventName, String eventData)
    {
        String methodName = "DispatchLuaEvent";
        eventData = eventData != null ? eventData : "";
        // Event name and data are joined by one colon; for example, "login" with null data is sent
        // as "login:".
        String message = String.format("%s:%s", eventName, eventData);
        UnityPlayer.UnitySendMessage(UNITY_GO_NAME, methodName, message);
    }

    public abstract int getPlatformId();
    public abstract int getSdkId();
    public abstract void loginSdk();
    public abstract boolean logoutSdk();
    public abstract boolean switchUser();
    public abstract boolean showUserCenter();
    public abstract boolean showPlatformExitDialog();
    public abstract void onRequestPermissionsGranted();

    public abstract String getPlugin();
    public abstract boolean checkAndUpdateVersion();
    public abstract void pay(String jsonString);
}
