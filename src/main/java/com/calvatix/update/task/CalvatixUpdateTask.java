/*
 * Builds the query for one update check and runs it synchronously, turning the response body into
 * an update bean.
 */
package com.calvatix.update.task;

import android.text.TextUtils;

import com.calvatix.update.bean.CalvatixUpdateBean;
import com.calvatix.update.config.Config;
import com.calvatix.update.http.NetAccess;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CalvatixUpdateTask {
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public CalvatixUpdateTask() {
        // The channel is read from Config at construction, so later changes to Config.CHANNEL do
        // not reach an existing task.
        if (!TextUtils.isEmpty(Config.CHANNEL)) {
            mParams.put("channel", Config.CHANNEL);
        }
    }

    public void addParam(String key, String value) {
        mParams.put(key, value);
    }

    /** 请求 Config.UPDATE_URL 并解析为升级信息 */
    public CalvatixUpdateBean execute() throws Exception {
        String body = new NetAccess().getToGetResponse(Config.UPDATE_URL, mParams);
        // A body that is not an object, such as "[2]", makes JSONObject throw, and the bean throws
        // when versionCode is missing; both reach the caller.
        return new CalvatixUpdateBean(new JSONObject(body));
    }
}
