/*
 * Tests PermissionMgr: startup permissions given by short name are collected, requested together
 * and answered to _PlatformSDK, while coded requests ask only for what is missing and report each
 * result as a Lua event. The held checks and the opening of the app's settings screen are covered
 * as well.
 */
package com.dallalia.project.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.dallalia.project.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionMgrTest extends AppTestBase {
    private static final String MGR = "com.dallalia.project.util.PermissionMgr ";

    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void startupPermissionsAreRequestedAndAnswered() throws Exception {
        // Short names are accepted; an unknown name returns false and is not added.
        assertEquals(true, run(MGR + "AddStartupPermission [\"READ_PHONE_STATE\"]"));
        assertEquals(true, run(MGR + "AddStartupPermission [\"RECORD_AUDIO\"]"));
        assertEquals(false, run(MGR + "AddStartupPermission [\"NO_SUCH_PERMISSION\"]"));
        // Returns how many startup permissions are still to be requested, two here, sent together
        // under RP_CODE_ALL.
        assertEquals(2, run(MGR + "TryRequestStartupPermissions []"));
        assertEquals(PermissionMgr.RP_CODE_ALL, lastRequest().requestCode);
        output();
        // Denial reports false and leaves both pending, so a second try asks for both again.
        run("deny");
        assertSent("_PlatformSDK HandleRequestPermissionsResult false");
        assertEquals(2, run(MGR + "TryRequestStartupPermissions []"));
        run("allow");
        assertSent("_PlatformSDK HandleRequestPermissionsResult true");
        // Once they are granted, nothing is left to request.
        assertEquals(0, run(MGR + "TryRequestStartupPermissions []"));
    }

    @Test
    public void ignoredStartupPermissionCountsAsHeld() throws Exception {
        run(MGR + "AddStartupPermission [\"READ_PHONE_STATE\"]");
        // Ignoring works by the short name the permission was added under; the full
        // android.permission name returns false.
        assertEquals(true, run(MGR + "IgnoreStartupPermission [\"READ_PHONE_STATE\"]"));
        assertEquals(false, run(MGR + "IgnoreStartupPermission [\"android.permission.READ_PHONE_STATE\"]"));
        assertEquals(0, run(MGR + "TryRequestStartupPermissions []"));
        // The ignored permission counts toward the startup set even though the permission itself
        // stays not held.
        assertTrue(PermissionMgr.Instance().CheckAppHasStartupPermissions());
        assertFalse(PermissionMgr.Instance().CheckHasPermission("android.permission.READ_PHONE_STATE"));
    }

    @Test
    public void codedRequestAsksOnlyForMissingOnesAndReportsTheirState() throws Exception {
        // INTERNET is already held, so only RECORD_AUDIO is requested, under the caller's code 7,
        // and the count 1 is returned.
        assertEquals(1, run(MGR + "CheckAndRequestPermissions [[\"android.permission.RECORD_AUDIO\", \"android.permission.INTERNET\"], 7]"));
        assertEquals(7, lastRequest().requestCode);
        assertEquals("[android.permission.RECORD_AUDIO]", java.util.Arrays.toString(lastRequest().requestedPermissions));
        output();
        run("allow");
        assertSent("_PlatformSDK DispatchLuaEvent OnRequestPermissionResult:{\"permissions\":{\"android.permission.RECORD_AUDIO\":true},\"code\":7}");
        ShadowActivity.PermissionsRequest before = lastRequest();
        // With nothing missing it returns 0 and makes no new request, which the unchanged request
        // object shows.
        assertEquals(0, run(MGR + "CheckAndRequestPermissions [[\"android.permission.RECORD_AUDIO\"], 8]"));
        host.runDue();
        assertTrue(before == lastRequest());
    }

    @Test
    public void heldMeansDeclaredAndNormalOrGranted() throws Exception {
        // CAMERA is granted yet reads as not held, so being held also needs the permission
        // declared; INTERNET counts as held without any grant.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.READ_PHONE_STATE");
        shadowOf(activity.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        assertEquals(false, run(MGR + "CheckHasPermission [\"android.permission.CAMERA\"]"));
        assertEquals(true, run(MGR + "CheckHasPermission [\"android.permission.INTERNET\"]"));
        assertEquals(true, run(MGR + "CheckHasPermission [\"android.permission.READ_PHONE_STATE\"]"));
        assertEquals(false, run(MGR + "CheckHasPermission [\"android.permission.RECORD_AUDIO\"]"));
        // The plural check is true only when every listed permission is held.
        assertEquals(true, run(MGR + "CheckHasPermissions [[\"android.permission.INTERNET\", \"android.permission.READ_PHONE_STATE\"]]"));
        assertEquals(false, run(MGR + "CheckHasPermissions [[\"android.permission.INTERNET\", \"android.permission.RECORD_AUDIO\"]]"));
    }

    @Test
    public void permissionSettingOpensTheAppsSettingsScreen() throws Exception {
        assertEquals(true, run(MGR + "OpenPermissionSetting []"));
        // The settings intent names this app's own package through a package: URI.
        Intent settings = host.startedActivities.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.nordera.godsimpact.afk", settings.getDataString());
    }
}
