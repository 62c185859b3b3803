/*
 * Stand-in for Play asset delivery's factory (the library is not served): gives the
 * AssetPackManager stand-in for the app's files.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context.getApplicationContext());
    }
}
