package com.veltatia.walgreen.appathon.sdk.core;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Status callbacks from WagPrintService. req is the file's absolute path; error 600 is a failed
 * upload and 604 a file left unsent by a cancel.
 */
public interface IUploadStatusListener {

	void onSuccess( String readUrl, String req ) throws RemoteException;

	void onError( int errorCode, String req ) throws RemoteException;

	void onComplete() throws RemoteException;

	void onCanceled() throws RemoteException;

	abstract class Stub extends Binder implements IUploadStatusListener {
	}
}
