/*
 * Tracks which permissions the app declares and holds, requests missing ones through the current
 * Unity activity, and reports results to Unity or Lua. Instance() loads the declared list once;
 * CheckHasPermission then treats undeclared as missing, non-dangerous as held, and asks
 * checkSelfPermission on M and later or a reflective AppOpsManager check from KitKat. A startup
 * set, with an ignore set that counts as held, is requested under RP_CODE_ALL;
 * HandleRequestPermissionsResult answers Unity for that code and raises a Lua event for any other.
 */
package com.dallalia.project.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dallalia.project.platformsdk.PlatformSdkModel;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionMgr {
    /**
     * toArray copies into a new right-sized array when the list has items and returns this shared
     * array itself when it is empty.
     */
    public static final String[] EMPTY_STRING_ARR = new String[0];
    /**
     * Request code of the startup batch; results under any other code go to the Lua event, so
     * other requests must not reuse it.
     */
    public static final int RP_CODE_ALL = 20171226;
    protected static final String TAG = "PermissionMgr";
    protected static PermissionMgr _instance;
    protected boolean _debugMode = true;

    protected Context _context = null;
    /**
     * Set by Init_API19; if its reflection fails they keep these defaults and
     * CheckHasPermission_API19 treats every permission as granted.
     */
    protected Object _opsMgr = null;
    protected int _opCount = 0;
    protected String[] _opPerms = null;
    protected Method _checkOpMethod = null;
    protected String[] _permissionArr = null;
    //SYSTEM_ALERT_WINDOW和WRITE_SETTINGS是在API23中加入的特殊权限
    //因为这两个权限比较特殊, 不能和一般的权限一样动态申请, 而必须先跳转到系统界面修改
    protected HashSet<String> _specialPermDict23 = new HashSet<String>() {
        {
            add("android.permission.WRITE_SETTINGS");
            add("android.permission.SYSTEM_ALERT_WINDOW");
        }
    };
    //当前app的权限列表, 从AndroidManifest.xml中读取
    protected HashSet<String> _appPermDict = new HashSet<String>();
    //app启动时, 需要打开的权限列表, 只有都获取后才能进入游戏
    protected HashSet<String> _startupPermDict = new HashSet<String>();
    /**
     * Holds full permission strings whose startup check always passes, even when denied.
     */
    protected HashSet<String> _ignoreStartupPermDict = new HashSet<String>();
    //危险权限字典, 不在这个字典中的权限都是普通权限, 其他权限需要动态申请权限的
    protected HashSet<String> _dangerousPermDict = new HashSet<String>() {
        {
            add("android.permission.WRITE_CONTACTS");
            add("android.permission.GET_ACCOUNTS");
            add("android.permission.READ_CONTACTS");
            add("android.permission.READ_CALL_LOG");
            add("android.permission.READ_PHONE_STATE");
            add("android.permission.CALL_PHONE");
            add("android.permission.WRITE_CALL_LOG");
            add("android.permission.USE_SIP");
            add("android.permission.PROCESS_OUTGOING_CALLS");
            add("com.android.voicemail.permission.ADD_VOICEMAIL");
            add("android.permission.READ_CALENDAR");
            add("android.permission.WRITE_CALENDAR");
            add("android.permission.CAMERA");
            add("android.permission.BODY_SENSORS");
            add("android.permission.ACCESS_FINE_LOCATION");
            add("android.permission.ACCESS_COARSE_LOCATION");
            add("android.permission.READ_EXTERNAL_STORAGE");
            add("android.permission.WRITE_EXTERNAL_STORAGE");
            add("android.permission.RECORD_AUDIO");
            add("android.permission.READ_SMS");
            add("android.permission.RECEIVE_WAP_PUSH");
            add("android.permission.RECEIVE_MMS");
            add("android.permission.RECEIVE_SMS");
            add("android.permission.SEND_SMS");
        }
    };

    /**
     * The first call must come while UnityPlayer.currentActivity is set, since Init takes the
     * application context from it.
     */
    public static PermissionMgr Instance() {
        if (_instance == null) {
            _instance = new PermissionMgr();
            _instance.Init();
        }

        return _instance;
    }

    protected void Init() {
        _context = UnityPlayer.currentActivity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Init_API19();
        }

        // If this lookup fails _appPermDict stays empty and CheckHasPermission returns false for
        // every permission.
        try {
            _permissionArr = _context.getPackageManager()
                    .getPackageInfo(_context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            if (_permissionArr != null) {
                for (int len = _permissionArr.length, i = 0; i < len; ++i) {
                    _appPermDict.add(_permissionArr[i]);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "获取应用权限列表失败");
        }
    }

    public void SetDebugMode(boolean mode) {
        _debugMode = mode;
    }

    /**
     * Maps a Manifest.permission field name to its value, e.g. "CAMERA" gives
     * "android.permission.CAMERA"; an unknown name or an already full string has no such field and
     * returns null.
     */
    public String GetPermissionEnum(String permission) {
        try {
            Field field = Manifest.permission.class.getField(permission);
            return (String) field.get(Manifest.permission.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * PermissionToOp treats the index in sOpPerms as the op code passed to checkOpNoThrow; a
     * caught failure leaves the fields at their defaults.
     */
    protected void Init_API19() {
        _opsMgr = _context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // 获取op相关数据
            Class<?> appOpsMgrClass = AppOpsManager.class;
            Field opPermsField = appOpsMgrClass.getField("sOpPerms");
            _opPerms = (String[]) opPermsField.get(AppOpsManager.class);
            _opCount = _opPerms.length;

            _checkOpMethod = appOpsMgrClass.getMethod("checkOpNoThrow",
                    new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            if (_checkOpMethod != null) {
                _checkOpMethod.setAccessible(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        Log.i(TAG, "Init_API19成功");
    }

    /**
     * Returns -1 when absent, including when Init_API19 did not fill the table, since _opCount
     * stays 0.
     */
    public int PermissionToOp(String permission) {
        for (int i = 0; i < _opCount; ++i) {
            // 按内容比较, 传入的权限字符串不一定是同一个实例
            if (TextUtils.equals(_opPerms[i], permission)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Grant state is rechecked with CheckHasPermission rather than taken from the callback, so an
     * undeclared permission reports false. Example: code 7 with camera granted sends
     * {"permissions":{"android.permission.CAMERA":true},"code":7}.
     */
    public void DispatchRequestPermissionResult(int code, String[] permissions) {
        //回调给Lua, 让它自己处理
        JSONObject root = new JSONObject();

        try {
            JSONObject permissionRoots = new JSONObject();
            for (String permission : permissions) {
                boolean granted = CheckHasPermission(permission);
                permissionRoots.put(permission, granted);
            }

            root.put("permissions", permissionRoots);
            root.put("code", code);

            PlatformSdkModel.instance().DispatchLuaEvent("OnRequestPermissionResult",
                    root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For RP_CODE_ALL grantResults are ignored and the whole startup set is re-evaluated, ignored
     * entries included, and Unity receives the string "true" or "false".
     */
    public void HandleRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RP_CODE_ALL) {
            UnityPlayer.UnitySendMessage("_PlatformSDK", "HandleRequestPermissionsResult",
                    CheckAppHasStartupPermissions() ? "true" : "false");
        } else {
            DispatchRequestPermissionResult(requestCode, permissions);
        }
    }

    public boolean CanRequestPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // 添加启动时需要获取的权限
    public boolean AddStartupPermission(String permission) {
        // Takes the field name, as for GetPermissionEnum, and stores the resolved string; returns
        // false without adding when it does not resolve.
        String enumStr = GetPermissionEnum(permission);
        if (enumStr != null) {
            _startupPermDict.add(enumStr);
            return true;
        }

        return false;
    }

    /**
     * Returns as RequestPermissions does: 0 when nothing is missing, the number requested on M and
     * later, or -1 below M.
     */
    public int TryRequestStartupPermissions() {
        ArrayList<String> reqList = GetStartupPermissionReqList();
        return RequestPermissions(reqList.toArray(EMPTY_STRING_ARR), RP_CODE_ALL);
    }

    /**
     * Only entries CheckHasPermission reports missing are requested; e.g. CAMERA and RECORD_AUDIO
     * with camera held requests RECORD_AUDIO alone and returns 1. Undeclared permissions always
     * count as missing.
     */
    public int CheckAndRequestPermissions(String[] permissions, int code) {
        int len = permissions.length;
        ArrayList<String> reqList = new ArrayList<String>();

        for (int i = 0; i < len; ++i) {
            String permission = permissions[i];
            if (!CheckHasPermission(permission)) {
                reqList.add(permission);
            }
        }

        if (reqList.size() <= 0) {
            return 0;
        }

        permissions = reqList.toArray(EMPTY_STRING_ARR);
        return RequestPermissions(permissions, code);
    }

    /**
     * The count is returned once the request is posted, before the user answers; the outcome comes
     * only through the activity's permission result.
     */
    public int RequestPermissions(final String[] permissions, final int code) {
        int len = permissions.length;
        if (len <= 0) {
            return 0;
        }

        if (CanRequestPermissions()) {
            RequestPermissions_API23(permissions, code);
            return len;
        }

        return -1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void RequestPermissions_API23(final String[] reqList, final int code) {
        // Posting moves the requestPermissions call onto the handler's thread instead of the
        // caller's.
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.currentActivity.requestPermissions(reqList, code);
            }
        });
    }

    public boolean OpenPermissionSetting() {
        return PermissionSettingUtils.gotoPermissionSetting(UnityPlayer.currentActivity);
    }

    public ArrayList<String> GetStartupPermissionReqList() {
        ArrayList<String> reqList = new ArrayList<String>();
        // HashSet order, so the request order need not match the order of AddStartupPermission
        // calls.
        for (String permission : _startupPermDict) {
            if (!CheckHasStartupPermission(permission)) {
                reqList.add(permission);
            }
        }

        return reqList;
    }

    /**
     * An empty startup set gives true; the loop stops at the first missing permission, so debug
     * mode logs just that one.
     */
    public boolean CheckAppHasStartupPermissions() {
        for (String permission : _startupPermDict) {
            if (!CheckHasStartupPermission(permission)) {
                if (_debugMode) {
                    Log.e(TAG, String.format("权限%s没有获取", permission));
                }

                return false;
            }
        }

        return true;
    }

    public boolean IgnoreStartupPermission(String permission) {
        String enumStr = GetPermissionEnum(permission);
        if (enumStr != null) {
            _ignoreStartupPermDict.add(enumStr);
            return true;
        }

        if (_debugMode) {
            Log.e(TAG, String.format("IgnoreStartupPermission找不到权限%s", permission));
        }

        return false;
    }

    /**
     * Expects the full permission string, as stored by AddStartupPermission and
     * IgnoreStartupPermission.
     */
    public boolean CheckHasStartupPermission(String permission) {
        if (_ignoreStartupPermDict.contains(permission)) {
            return true;
        }

        return CheckHasPermission(permission);
    }

    /**
     * An empty array gives true.
     */
    public boolean CheckHasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (!CheckHasPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    public boolean CheckHasPermission(String permission) {
        // 先判断处理，app是否声明了这个权限
        if (!_appPermDict.contains(permission)) {
            return false;
        }

        // 如果权限不在危险权限字典中, 当前app已含有该权限
        // 因为该权限都是普通权限，这种权限只要app声明了就可以使用
        if (!_dangerousPermDict.contains(permission)) {
            return true;
        }

        // Example: a declared CAMERA on API 30 goes to checkSelfPermission, on API 21 to the
        // app-ops check, and below KitKat it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return CheckHasPermission_API23(permission);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return CheckHasPermission_API19(permission);
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean CheckHasPermission_API23(String permission) {
        return _context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean CheckHasPermission_API19(String permission) {
        // 如果当前版本的Android就不支持checkOp的话，也就检查不到了
        if (_checkOpMethod == null || _opCount <= 0) {
            return true;
        }

        // A missing op, like an invoke failure below, counts as granted, so this method gives
        // false only when checkOpNoThrow returns a nonzero mode.
        int opInt = PermissionToOp(permission);
        if (opInt < 0) {
            Log.e(TAG, String.format("找不到permission:%s对应的op", permission));
            return true;
        }

        int result = 0;
        try {
            // Outside a binder call getCallingUid returns this process's uid, so the app's own op
            // state is checked.
            Object objResult = _checkOpMethod.invoke(
                    _opsMgr, opInt, Binder.getCallingUid(), _context.getPackageName());
            result = (Integer) objResult;
        } catch (Exception ex) {
            Log.e(TAG, String.format("调用checkOpNoThrow异常:%s", ex.toString()));
            return true;
        }

        // Any mode other than MODE_ALLOWED counts as denied.
        return result == AppOpsManager.MODE_ALLOWED;
    }
}
