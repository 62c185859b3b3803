/*
 * Stand-in for Play asset delivery's AssetPackLocation (the library is not served): how a pack is
 * stored.
 */
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final int packStorageMethod;

    AssetPackLocation(int packStorageMethod) {
        this.packStorageMethod = packStorageMethod;
    }

    public int packStorageMethod() {
        return packStorageMethod;
    }
}
