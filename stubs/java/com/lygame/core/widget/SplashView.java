/*
 * Stand-in for the publisher SDK's splash screen (the SDK is not served): only the finish
 * listener that the game's activity hands to LySDKManager.showSplashView.
 */
package com.lygame.core.widget;

public class SplashView {
    public interface SplashFinishListener {
        void onFinish();
    }
}
