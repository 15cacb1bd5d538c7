/*
 * Stand-in for the Qiniu Android SDK 8.x completion callback (8.x is not served). response is
 * the server's JSON answer, or null when it sent none.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
