package com.veltatia.walgreen.appathon.sdk.core;

import android.os.RemoteException;

import java.util.List;

/**
 * What the context calls on the bound WagPrintService.
 */
public interface IImageUploadService {

	void registerUploadProgressListener( IUploadProgressListener listener ) throws RemoteException;

	void unRegisterUploadProgressListener( IUploadProgressListener listener ) throws RemoteException;

	void registerUploadStatusListener( IUploadStatusListener listener ) throws RemoteException;

	void unRegisterUploadStatusListener( IUploadStatusListener listener ) throws RemoteException;

	void uploadImages( List<String> paths, int environment ) throws RemoteException;

	void deleteImages( List<String> paths ) throws RemoteException;

	void cancelUpload() throws RemoteException;

	void destroy() throws RemoteException;
}
