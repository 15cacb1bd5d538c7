/*
 * Stand-in for the Qiniu Android SDK 8.x upload settings (8.x is not served). UploadManager uses
 * the time-outs and the retry count; it always sends a whole file in one form post, so the
 * chunked (resumable) upload settings are kept and not used.
 */
package com.qiniu.android.storage;

public final class Configuration {
    public static final int RESUME_UPLOAD_VERSION_V2 = 2;

    final int connectTimeout;
    final int responseTimeout;
    final int retryMax;

    private Configuration(Builder builder) {
        connectTimeout = builder.connectTimeout;
        responseTimeout = builder.responseTimeout;
        retryMax = builder.retryMax;
    }

    public static class Builder {
        private boolean concurrentResumeUpload;
        private int concurrentTaskCount;
        private int resumeUploadVersion;
        private int chunkSize;
        private int putThreshold;
        private int connectTimeout = 10;
        private int responseTimeout = 60;
        private int retryMax = 1;
        private FileRecorder recorder;
        private KeyGenerator keyGenerator;

        public Builder useConcurrentResumeUpload(boolean concurrentResumeUpload) {
            this.concurrentResumeUpload = concurrentResumeUpload;
            return this;
        }

        public Builder concurrentTaskCount(int concurrentTaskCount) {
            this.concurrentTaskCount = concurrentTaskCount;
            return this;
        }

        public Builder resumeUploadVersion(int resumeUploadVersion) {
            this.resumeUploadVersion = resumeUploadVersion;
            return this;
        }

        public Builder chunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        public Builder putThreshold(int putThreshold) {
            this.putThreshold = putThreshold;
            return this;
        }

        /** Seconds. */
        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /** Seconds. */
        public Builder responseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
            return this;
        }

        /** Extra tries after a network failure. */
        public Builder retryMax(int retryMax) {
            this.retryMax = retryMax;
            return this;
        }

        public Builder recorder(FileRecorder recorder, KeyGenerator keyGenerator) {
            this.recorder = recorder;
            this.keyGenerator = keyGenerator;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
