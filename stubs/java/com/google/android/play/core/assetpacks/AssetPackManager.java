/*
 * Stand-in for Play asset delivery's AssetPackManager (the library is not served; there is no
 * store to deliver packs). The installed packs are the files assetpacks/<pack>.apk in the app's
 * files dir, stored as APKs; an asset is the zip entry assets/<assetPath> inside one.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;

public class AssetPackManager {
    /** Storage method of a pack installed as an APK. */
    public static final int STORAGE_METHOD_APK = 1;

    private final Context context;

    AssetPackManager(Context context) {
        this.context = context;
    }

    private File packFile(String packName) {
        return new File(new File(context.getFilesDir(), "assetpacks"), packName + ".apk");
    }

    public AssetPackLocation getPackLocation(String packName) {
        File apk = packFile(packName);
        return apk.isFile() ? new AssetPackLocation(STORAGE_METHOD_APK) : null;
    }

    public AssetLocation getAssetLocation(String packName, String assetPath) {
        File apk = packFile(packName);
        if (!apk.isFile()) {
            return null;
        }
        try (ZipFile zip = ZipFile.builder().setFile(apk).get()) {
            ZipArchiveEntry entry = zip.getEntry("assets/" + assetPath);
            if (entry == null) {
                return null;
            }
            return new AssetLocation(apk.getAbsolutePath(), entry.getDataOffset(), entry.getSize());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
