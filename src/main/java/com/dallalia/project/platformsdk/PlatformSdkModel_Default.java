/*
 * Fallback adapter that instance() creates when no platform SDK has been set. Every id is 0, every
 * boolean action reports false and getPlugin returns null. Login, pay, permission and version
 * calls do nothing, so callers must accept these neutral results.
 */
package com.dallalia.project.platformsdk;

public class PlatformSdkModel_Default extends PlatformSdkModel
{
    @Override
    public int getPlatformId()
    {
        return 0;
    }
    @Override
    public int getSdkId()
    {
        return 0;
    }
    @Override
    public void loginSdk()
    {
    }
    @Override
    public boolean logoutSdk()
    {
        return false;
    }
    @Override
    public boolean switchUser()
    {
        return false;
    }
    @Override
    public boolean showUserCenter()
    {
        return false;
    }
    @Override
    public boolean showPlatformExitDialog()
    {
        return false;
    }
    @Override
    public String getPlugin()
    {
        // Callers receive null here, not an empty string.
        return null;
    }
    @Override
    public void pay(String jsonString)
    {
    }
    @Override
    public void onRequestPermissionsGranted() {
    }

    @Override
    public boolean checkAndUpdateVersion() {
        return false;
    }
}
