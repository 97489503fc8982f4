package com.veltatia.walgreen.appathon.sdk.core;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Progress callback from WagPrintService: percentage from 0 to 100 for the file at path req.
 */
public interface IUploadProgressListener {

	void onProgress( double percentage, String req ) throws RemoteException;

	abstract class Stub extends Binder implements IUploadProgressListener {
	}
}
