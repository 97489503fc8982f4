/*
 * Callbacks for an upload run: success or error for each file, cancellation, and a final list of
 * UploadStatus entries.
 */
package com.veltatia.walgreen.appathon.sdk;

import java.io.File;
import java.util.ArrayList;

public interface UploadStatusListener {
    void onCancelUpload();

    void onComplete(ArrayList<UploadStatus> arrayList);

    void onError(WagCheckoutContextException wagCheckoutContextException, File file);

    void onSuccess(File file);
}
