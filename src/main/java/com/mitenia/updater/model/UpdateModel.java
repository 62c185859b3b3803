/*
 * One version file from the update server, a JSON object such as
 * {"versionCode":18,"versionName":"0.18.0","apkUrl":"http://host/game.apk","fileSize":1048576,
 * "releaseNotes":"...","centerReleaseNotes":true}. versionCode and apkUrl are required.
 */
package com.mitenia.updater.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateModel {
    public int versionCode;
    public String versionName;
    public String apkUrl;
    public long fileSize;
    public String releaseNotes;
    public boolean centerReleaseNotes;

    public static UpdateModel parse(String json) throws JSONException {
        JSONObject jso = new JSONObject(json);
        UpdateModel model = new UpdateModel();
        model.versionCode = jso.getInt("versionCode");
        model.apkUrl = jso.getString("apkUrl");
        model.versionName = jso.optString("versionName", "");
        model.fileSize = jso.optLong("fileSize", 0);
        model.releaseNotes = jso.optString("releaseNotes", "");
        model.centerReleaseNotes = jso.optBoolean("centerReleaseNotes", false);
        return model;
    }

    /**
     * Accessors for two of the public fields; every field can also be read directly.
     */
    public String getVersionName() {
        return versionName;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }
}
