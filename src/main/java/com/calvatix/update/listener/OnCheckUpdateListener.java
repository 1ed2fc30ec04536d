/*
 * Callback that receives an update check's status code and the parsed bean.
 */
package com.calvatix.update.listener;

import com.calvatix.update.bean.CalvatixUpdateBean;

public interface OnCheckUpdateListener {
    /** statusCode 0: 有新版本, 1: 无需更新, 2: 强制更新, 3: 检查失败 */
    void onCheckUpdateComplete(int statusCode, CalvatixUpdateBean responseBean);
}
