/*
 * Stand-in for the Qiniu Android SDK 8.x upload result (8.x is not served). statusCode is the
 * HTTP status of the upload (200 stored, 401 token refused, ...) or, when no answer came, one of
 * the negative codes UploadManager gives (-1001 and below for network failures).
 */
package com.qiniu.android.http;

public final class ResponseInfo {
    public final int statusCode;
    private final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        // Checks status and error only; Qiniu's also needs a request id or response.
        return statusCode == 200 && error == null;
    }

    /**
     * Worth trying again: no answer over the network, or a server-side failure.
     */
    public boolean needRetry() {
        return statusCode <= -1001 || (statusCode >= 500 && statusCode < 600);
    }

    @Override
    public String toString() {
        return "{ResponseInfo statusCode:" + statusCode + ", error:" + error + "}";
    }
}
