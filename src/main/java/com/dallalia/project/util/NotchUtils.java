/*
 * Reports the screen cutout to the Lua side through the onHandleNotchInfo event and switches
 * whether the window may draw into it. On Android P and later it reads the decor view's
 * DisplayCutout from a delayed handler task; before P it runs a reflection or system-property
 * probe picked by Build.MANUFACTURER. The payload is one of the status strings below, a vendor
 * tag, NoneActivity, or "width#height" of the first cutout rect.
 */
package com.dallalia.project.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowManager;

import com.dallalia.project.platformsdk.PlatformSdkModel;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class NotchUtils {
    public static final String ApiUnsupported = "ApiUnsupported";
    public static final String NONE = "None";
    public static final String NOTCH_TYPE_HUAWEI = "huawei";
    public static final String NOTCH_TYPE_MIUI = "miui";
    public static final String NOTCH_TYPE_OPPO = "oppo";
    public static final String MANU_NONE = "ManuNone";
    public static final String NOTCH_TYPE_SMART = "smartisan";
    public static final String NOTCH_TYPE_VIVO = "vivo";

    private static int VIVO_FILLET = 0x00000008;
    private static int VIVO_NOTCH = 0x00000020;


    /**
     * Below P the event is dispatched before this returns; from P on it arrives about 100 ms later
     * from the handler, so callers must wait for the event.
     */
    public static void getNotch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            String notchType = getNotchByManufacturer();
            PlatformSdkModel.instance().DispatchLuaEvent("onHandleNotchInfo", notchType);
            return;
        }

        // getRootWindowInsets returns null while the decor view is not attached, so the insets are
        // read later on the handler instead of inline.
        MainThreadHandler.instance().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = UnityPlayer.currentActivity;
                if (currentActivity == null) {
                    PlatformSdkModel.instance().DispatchLuaEvent("onHandleNotchInfo", "NoneActivity");
                    return;
                }

                if (!isNotchEnable(currentActivity)) {
                    PlatformSdkModel.instance().DispatchLuaEvent("onHandleNotchInfo", NONE);
                    return;
                }

                int[] size = getNotchInfo(currentActivity);
                // Example: a cutout 120 px wide and 80 px tall is sent as "120#80".
                String value = size[0] + "#" + size[1];
                PlatformSdkModel.instance().DispatchLuaEvent("onHandleNotchInfo", value);

            }
        }, 100);
    }


    /**
     * True only when a cutout exists with at least one bounding rect; a screen without a cutout
     * gives a null cutout and so false.
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected static boolean isNotchEnable(Activity act) {
        DisplayCutout cutout = act.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (cutout == null || cutout.getBoundingRects() == null || cutout.getBoundingRects().size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Call only after isNotchEnable returned true, since it reads the cutout directly; an empty
     * rect list leaves the result at {0, 0}.
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected static int[] getNotchInfo(Activity act) {
        int[] size = {0, 0};
        List<Rect> rects = act.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getBoundingRects();
        if (rects.size() != 0)
        {
            Rect rect = rects.get(0);
            size[0] = rect.width();
            size[1] = rect.height();
        }
        return size;
    }


    /**
     * Does nothing below P or without an activity; otherwise isOpen picks SHORT_EDGES, letting
     * content extend into the cutout, or NEVER, keeping it out. setAttributes is what pushes the
     * edited params to the window.
     */
    public static void applyNotch(boolean isOpen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return;
        }

        if (isOpen) {
            WindowManager.LayoutParams attrs = currentActivity.getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            currentActivity.getWindow().setAttributes(attrs);
        } else {
            WindowManager.LayoutParams attrs = currentActivity.getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            currentActivity.getWindow().setAttributes(attrs);
        }
    }

    /**
     * Only the probe for the lowercased manufacturer runs. An unlisted manufacturer gives
     * ApiUnsupported, while a listed one whose probe finds nothing gives MANU_NONE, so
     * ApiUnsupported means the check was not possible.
     */
    public static String getNotchByManufacturer() {
        Activity currentActivity = UnityPlayer.currentActivity;
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (TextUtils.equals(manufacturer, "huawei")) {
            if (hasNotchInHuawei(currentActivity)) {
                return NOTCH_TYPE_HUAWEI;
            }
        } else if (TextUtils.equals(manufacturer, "xiaomi")) {
            if (hasNotchInMIUI(currentActivity)) {
                return NOTCH_TYPE_MIUI;
            }
        } else if (TextUtils.equals(manufacturer, "oppo")) {
            if (hasNotchInOppo(currentActivity)) {
                return NOTCH_TYPE_OPPO;
            }
        } else if (TextUtils.equals(manufacturer, "vivo")) {
            if (hasNotchInVivo(currentActivity)) {
                return NOTCH_TYPE_VIVO;
            }
        } else if (TextUtils.equals(manufacturer, "smartisan")) {
            if (hasNotchInSmart(currentActivity)) {
                return NOTCH_TYPE_SMART;
            }
        } else {
            return ApiUnsupported;
        }

        return MANU_NONE;
    }


    public static boolean hasNotchInMIUI(Context context) {
        boolean ret = false;
        try {
            // Only a property value of 1 counts; a missing property reads as the default 0, and an
            // exception also leaves false.
            ret = (SystemProperties.getInt("ro.miui.notch", 0) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * OPPO是否刘海屏
     */
    public static boolean hasNotchInOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }


    /**
     * Calls isFeatureSupport with the constant defined above through reflection, passing the Class
     * as receiver, which only works for a static method; a missing class or any invoke failure is
     * logged and gives false.
     */
    public static boolean hasNotchInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) method.invoke(FtFeature, VIVO_NOTCH);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same reflective pattern with a no-argument method; where the class is absent loadClass
     * throws and the result stays false.
     */
    public static boolean hasNotchInHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) method.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean hasNotchInSmart(Context context) {
        try {
            // Class.forName uses this class's loader rather than the context's; any reflection
            // failure returns false.
            Class DisplayUtilsSmt = Class.forName("smartisanos.api.DisplayUtilsSmt");
            Method method = DisplayUtilsSmt.getMethod("isFeatureSupport", int.class);
            boolean ret = (boolean) method.invoke(DisplayUtilsSmt, 1);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }
}
