/*
 * Holds one update answer parsed from the server's JSON. Every field is set once in the
 * constructor and afterwards only read through the getters.
 */
package com.calvatix.update.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class CalvatixUpdateBean {
    private final int versionCode;
    private final String versionName;
    private final boolean force;
    private final String updateInfo;
    private final String updateUrl;
    private final boolean needMd5;
    private final String md5;
    private final String reportUrl;

    /** 由服务器返回的 JSON 构造，versionCode 必须存在 */
    public CalvatixUpdateBean(JSONObject json) throws JSONException {
        // getInt throws JSONException when versionCode is missing or not numeric, so a reply
        // without it fails the whole construction. The other fields use opt* and fall back to an
        // empty string or false.
        versionCode = json.getInt("versionCode");
        versionName = json.optString("versionName");
        force = json.optBoolean("force");
        updateInfo = json.optString("updateInfo");
        // Unlike the other strings, updateUrl falls back to null rather than an empty string when
        // the key is absent.
        updateUrl = json.optString("updateUrl", null);
        needMd5 = json.optBoolean("needMd5");
        md5 = json.optString("md5");
        reportUrl = json.optString("reportUrl");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isForce() {
        return force;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public boolean isNeedMd5() {
        return needMd5;
    }

    public String getMd5() {
        return md5;
    }

    public String getReportUrl() {
        return reportUrl;
    }
}
