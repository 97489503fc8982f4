/*
 * Callback that receives a progress value along with the file it refers to.
 */
package com.veltatia.walgreen.appathon.sdk;

import java.io.File;

public interface UploadProgressListener {
    void onProgress(double progress, File file);
}
