/*
 * Pairs a file with a status code that can be changed after creation; the constants give 0 for
 * uploaded, 1 for failed and 2 for queued.
 */
package com.veltatia.walgreen.appathon.sdk;

import java.io.File;

public class UploadStatus {
    public static final int STATUS_FAILED = 1;
    public static final int STATUS_QUEUED = 2;
    public static final int STATUS_UPLOADED = 0;
    private final File mFile;
    /**
     * Any int is stored as given; nothing limits it to the three constants.
     */
    private int mStatusCode;

    public UploadStatus(File file, int uploadStatusCode) {
        this.mFile = file;
        this.mStatusCode = uploadStatusCode;
    }

    public File getFile() {
        return this.mFile;
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }
}
