/*
 * Stand-in for the publisher SDK's entry point (splash, init, sign-in, payment, share, tracking);
 * the SDK is not served and its services are not rebuilt. The splash finishes at once, init
 * succeeds, login signs in a guest named after the device's ANDROID_ID with a fresh token, logout
 * succeeds, payment answers unpaid, the exit dialog answers "exit", share succeeds. Everything it
 * is handed is printed as one line starting "LySDK ".
 */
package com.lygame.sdk;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.lygame.core.common.entity.RoleInfo;
import com.lygame.core.common.entity.SdkPaymentInfo;
import com.lygame.core.common.share.ShareObject;
import com.lygame.core.entrance.listener.SdkListener;
import com.lygame.core.widget.SplashView;

import java.util.Map;
import java.util.UUID;

public class LySDKManager {
    /** The code onPayFail carries: no billing service stands behind this stand-in. */
    public static final int CODE_UNPAID = -1;

    private static LySDKManager instance;
    private Activity gameActivity;
    private SdkListener listener;

    public static LySDKManager getInstance() {
        if (instance == null) {
            instance = new LySDKManager();
        }
        return instance;
    }

    private static void print(String what) {
        System.out.println("LySDK " + what);
    }

    public void setGameActivityClazz(Class<?> clazz) {
        // The stand-in starts no activity of its own, so it has no use for the class.
    }

    public void showSplashView(Activity activity, SplashView.SplashFinishListener finishListener) {
        finishListener.onFinish();
    }

    public void init(Activity activity, SdkListener sdkListener, Object initConfig) {
        gameActivity = activity;
        listener = sdkListener;
        listener.onInitSuccess();
    }

    public void login(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        listener.onLogin("guest_" + androidId, UUID.randomUUID().toString());
    }

    public void logout() {
        listener.onLogoutSuccess();
    }

    public void pay(Activity activity, SdkPaymentInfo payInfo, String channel) {
        print("pay " + channel + " " + payInfo);
        listener.onPayFail(payInfo.getGameExt(), CODE_UNPAID, "unpaid: no billing service");
    }

    public void showExitDialog(Activity activity) {
        listener.onExit(0);
    }

    public void exitGame() {
        gameActivity.finish();
    }

    public void share(Activity activity, ShareObject shareObject) {
        print("share " + shareObject);
        listener.onShareSuccess("");
    }

    public void mailto(Activity activity, String mailAddress, String subject, String content) {
        print("mailto " + mailAddress + " subject=" + subject + " content=" + content);
    }

    public void onLoginServerSuc(RoleInfo roleInfo) {
        print("onLoginServerSuc " + roleInfo);
    }

    public void onCreateRoleSuc(RoleInfo roleInfo) {
        print("onCreateRoleSuc " + roleInfo);
    }

    public void updateRoleInfo(RoleInfo roleInfo) {
        print("updateRoleInfo " + roleInfo);
    }

    public void onGameReady() {
        print("onGameReady");
    }

    public void trackEvent(String eventName, String eventToken, Map<String, String> extendParams) {
        print("trackEvent " + eventName + " " + eventToken + " " + extendParams);
    }

    public void sensorsTrack(String eventId, Map<String, String> properties) {
        print("sensorsTrack " + eventId + " " + properties);
    }

    public void rateUs(Activity activity) {
        print("rateUs");
    }

    public void openMarketDetailPage(Activity activity) {
        print("openMarketDetailPage");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    public void onBackPressed(Activity activity) {
    }
}
