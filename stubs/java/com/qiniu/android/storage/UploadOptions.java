/*
 * Stand-in for the Qiniu Android SDK 8.x per-upload options (8.x is not served). The app passes
 * none, so the type has no settings.
 */
package com.qiniu.android.storage;

public final class UploadOptions {
}
