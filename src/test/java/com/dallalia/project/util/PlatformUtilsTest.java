/*
 * Calls PlatformUtils and PhoneTools methods through run, each given as a class name, a method
 * name and a JSON array of arguments, and compares the results with what the Robolectric activity
 * reports. The tests cover device, app and resource facts, the notch event and the cutout mode
 * applied to the window, and asset lookup inside an asset-pack APK written to the files dir.
 * Values that depend on the machine are checked only for shape or range.
 */
package com.dallalia.project.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.dallalia.project.AppTestBase;
import com.dallalia.project.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PlatformUtilsTest extends AppTestBase {
    /**
     * The trailing space separates the class name from the method name appended in each call.
     */
    private static final String UTILS = "com.dallalia.project.util.PlatformUtils ";

    @Test
    public void deviceAndAppFactsAreThisDevicesValues() throws Exception {
        JSONObject stats = new JSONObject((String) run(UTILS + "getStatistics []"));
        assertEquals("0.17.26", stats.getString("version_name"));
        assertEquals("17", stats.getString("version_code"));
        // This is the ANDROID_ID that DeviceHost's constructor writes into Settings.Secure, and
        // device_id is expected to equal it.
        assertEquals("5a1e0d3c9b7f2e41", stats.getString("android_id"));
        assertEquals(stats.getString("android_id"), stats.getString("device_id"));
        assertEquals(activity.getExternalFilesDir(null).getPath(), stats.getString("sdcard_write_path"));
        assertEquals(activity.getFilesDir().getPath(), stats.getString("internal_write_path"));

        assertEquals(activity.getFilesDir().getPath(), run(UTILS + "GetInternalFilesDirPath []"));
        // The method returns a File, not a path string, so it is compared with the File itself.
        assertEquals(activity.getExternalFilesDir(null), run(UTILS + "GetSDCardFilesDir [null]"));
        assertEquals("com.nordera.godsimpact.afk", run(UTILS + "getPackageName []"));
        // Available memory, the low-memory flag and total memory vary with the machine, so only
        // the underscore-joined shape is checked.
        assertTrue(((String) run(UTILS + "getMemoryInfo []")).matches("\\d+_(true|false)_\\d+"));
        assertTrue((Integer) run(UTILS + "getWifiLevel []") >= 0);
        assertEquals(activity.getString(R.string.game_check_version_error), run(UTILS + "getString [\"game_check_version_error\"]"));
        // A key with no string resource comes back unchanged, not as null or an error.
        assertEquals("no_such_key", run(UTILS + "getString [\"no_such_key\"]"));
        assertEquals(R.layout.game_dialog_input, run(UTILS + "GetResID [null, \"layout\", \"game_dialog_input\"]"));

        String phone = "com.dallalia.project.messagepush.PhoneTools ";
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels + "*" + metrics.heightPixels, run(phone + "getWeithAndHeight [null]"));
        assertTrue(((String) run(phone + "getMemory [null]")).matches("[\\d.]+ [KMGT]?B"));
        assertEquals("android", run(phone + "getOSName []"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("0000000000000", run(phone + "getDeviceID [null]"));
        assertEquals("000000000000000", run(phone + "getIMSI [null]"));
    }

    @Test
    public void notchIsReportedAndItsModeApplied() throws Exception {
        output();
        run(UTILS + "getNotchType []");
        // Lets delayed main-thread work and background threads run for 200 ms so the notch report
        // is sent before it is checked.
        host.waitFor(200);
        assertSent("_PlatformSDK DispatchLuaEvent onHandleNotchInfo:None");

        // true lets content extend into the cutout on the short edges, and false keeps it out of
        // the cutout entirely.
        run(UTILS + "applyNotch [true]");
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        run(UTILS + "applyNotch [false]");
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void assetPackApkGivesTheAssetsPathOffsetAndSize() throws Exception {
        byte[] level = "level one data".getBytes("UTF-8");
        // assetpacks/<pack>.apk under the files dir is where the asset-pack manager looks for an
        // installed pack.
        File apk = new File(activity.getFilesDir(), "assetpacks/maps.apk");
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/maps/level1.bin");
            // A STORED entry keeps the bytes uncompressed, so the reported offset points at the
            // raw text. ZipOutputStream needs the size and CRC set before putNextEntry for this
            // method.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(level.length);
            CRC32 crc = new CRC32();
            crc.update(level);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(level);
        }
        assertEquals(true, run(UTILS + "HasAssetPackApk [\"maps\"]"));
        assertEquals(false, run(UTILS + "HasAssetPackApk [\"music\"]"));
        assertEquals(apk.getPath(), run(UTILS + "GetAssetPackApkPath [\"maps\", \"maps/level1.bin\"]"));
        // A missing entry in an existing pack and a missing pack both give null.
        assertNull(run(UTILS + "GetAssetPackApkPath [\"maps\", \"maps/level2.bin\"]"));
        assertNull(run(UTILS + "GetAssetPackApkPath [\"music\", \"maps/level1.bin\"]"));

        run(UTILS + "PrintAssetLocation [\"maps\", \"maps/level1.bin\"]");
        // The location is only logged, so the offset and size are parsed from the PlatformUtils
        // tag. The bytes are then read straight from the APK, and getting the text back shows that
        // both values are right.
        Matcher m = Pattern.compile("path=(.+), offset=(\\d+), size=(\\d+)").matcher(ShadowLog.getLogsForTag("PlatformUtils").toString());
        assertTrue(m.find());
        assertEquals(apk.getPath(), m.group(1));
        byte[] read = new byte[Integer.parseInt(m.group(3))];
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            file.seek(Long.parseLong(m.group(2)));
            file.readFully(read);
        }
        assertEquals("level one data", new String(read, "UTF-8"));
    }
}
