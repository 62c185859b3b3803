/*
 * Static helpers that read device, network and system details from Android system services,
 * /proc/meminfo and Build, and return them as strings. Nothing is cached or shared between calls.
 * Several methods replace a null result with a fixed fallback so callers get a string. The
 * phone-identifier reads depend on the phone-state permission, and only getOperator catches
 * exceptions.
 */
package com.dallalia.project.messagepush;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class PhoneTools {
    // 得到手机IMEI值
    public static String getDeviceID(Context ct) {
        TelephonyManager tm = (TelephonyManager) ct
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        // A null device id is replaced with a fixed placeholder, so callers always get a non-null
        // string.
        if (imei == null) {
            imei = "0000000000000";
        }
        return imei;
    }

    // 手机IMSI值
    public static String getIMSI(Context ct) {
        TelephonyManager tm = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSubscriberId();
        if (imsi == null) {
            imsi = "000000000000000";
        }

        return imsi;
    }

    // 运营商
    public static String getOperator(Context ct) {

        String res = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ct
                    .getSystemService(Context.TELEPHONY_SERVICE);
            res = telephonyManager.getSimOperatorName();
            // When the SIM operator name is missing, the operator is derived from the first five
            // IMSI digits. If the name was null and no prefix matches, null is returned.
            if (res == null || "".equals(res)) {
                String imsi = telephonyManager.getSubscriberId();
                if (imsi == null) {
                    return "";
                }
                if (imsi.startsWith("46000") || imsi.startsWith("46002")) {// 中国移动
                    res = "中国移动";
                } else if (imsi.startsWith("46001")) {// 中国联通
                    res = "中国联通";
                } else if (imsi.startsWith("46003")) {// 中国电信
                    res = "中国电信";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    // 网络类型
    public static String getNetWorkType(Context ct) {
        String type = "";
        ConnectivityManager connectMgr = (ConnectivityManager) ct
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
        // With no active network, the empty default is returned.
        if (mNetworkInfo != null) {
            type = mNetworkInfo.getTypeName();
        }

        return type;
    }

    // MAC地址
    public static String getMacAddress(Context ct) {
        WifiManager wifi = (WifiManager) ct.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The address is returned as WifiInfo reports it, with no fallback.
        return info.getMacAddress();
    }

    // 分辨率
    public static String getWeithAndHeight(Context ct) {
        WindowManager wm = (WindowManager) ct.getSystemService(Context.WINDOW_SERVICE);
        // Width and height in pixels joined by "*", for example "1080*1920".
        return wm.getDefaultDisplay().getWidth() + "*" + wm.getDefaultDisplay().getHeight();
    }

    // 总内存
    public static String getMemory(Context ct) {
        String path = "/proc/meminfo";
        String line = "";
        long totalMemory = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            // Only the first line is read, e.g. "MemTotal:  3951236 kB", which splits into
            // ["MemTotal:", "3951236", "kB"]. Index 1 is in kB, so multiplying by 1024L gives
            // 4045365664 bytes.
            line = reader.readLine();
            String[] fields = line.split("\\s+");
            totalMemory = Integer.parseInt(fields[1]) * 1024L;
            reader.close();
        } catch (IOException e) {
        }
        return Formatter.formatFileSize(ct, totalMemory);
    }

    // 系统版本
    public static String getOSVersion() {
        // Build values are checked for null so callers always receive a string.
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    // 手机品牌
    public static String getPhoneBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    // 手机型号
    public static String getPhoneType() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    // 系统
    public static String getOSName() {
        return "android";
    }

}
