/*
 * Hosts the game inside the SDK: onCreate hands this activity to the LyGameSDKModel singleton and
 * registers this class with LySDKManager before the base setup runs, then starts the splash screen
 * whose finish leads to SDK initialisation. Activity results, permission results, focus changes
 * and back presses go to the base class first and are then forwarded to LySDKManager.
 */
package com.dallalia.project.lygamesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallalia.project.GameMainActivity;
import com.lygame.core.common.util.ResourceUtil;
import com.lygame.sdk.LySDKManager;

public class LyGameSDKMainActivity extends GameMainActivity {
    protected LyGameSDKModel _sdk = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // InitActivity must come before ShowSplashView, because the splash call passes the stored
        // activity to the SDK and would pass null otherwise.
        _sdk = (LyGameSDKModel) LyGameSDKModel.instance();
        _sdk.InitActivity(this);
        LySDKManager.getInstance().setGameActivityClazz(getClass());

        super.onCreate(savedInstanceState);

        _sdk.ShowSplashView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LySDKManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        // The base context is swapped for the one returned by ResourceUtil.changeLocale before
        // anything else can read resources.
        super.attachBaseContext(ResourceUtil.changeLocale(ctx, null));
    }

    //处理权限结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LySDKManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LySDKManager.getInstance().onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LySDKManager.getInstance().onBackPressed(this);
    }
}
