package com.veltatia.walgreen.appathon.sdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.a.support.CountingInputStream;
import com.veltatia.walgreen.appathon.sdk.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background upload of photos. A worker thread sends each waiting path, in order, to the upload
 * URL of the batch's environment code (Constants.sUploadUrls) and reports to the registered
 * listeners. Listeners are called without holding mLock.
 */
public class WagPrintService extends Service {

	public static final int ERR_UPLOAD_FAILED = 600;
	public static final int ERR_UPLOAD_CANCELED = 604;

	private final CopyOnWriteArrayList<IUploadProgressListener> mProgressListeners = new CopyOnWriteArrayList<IUploadProgressListener>();
	private final CopyOnWriteArrayList<IUploadStatusListener> mStatusListeners = new CopyOnWriteArrayList<IUploadStatusListener>();

	private final Object mLock = new Object();
	private final LinkedList<String> mWaitingPaths = new LinkedList<String>();
	private int mEnvironment;
	private boolean mIsRunning;
	private boolean mIsCancelRequested;

	private final IBinder mBinder = new UploadBinder();

	public static Intent getLaunchIntent( Context context ) {
		return new Intent( context, WagPrintService.class );
	}

	/**
	 * The text after the last dot of the file's name; empty when there is none.
	 */
	public static String getExtention( File file ) {
		String name = file.getName();
		int dot = name.lastIndexOf( '.' );
		return dot < 0 ? "" : name.substring( dot + 1 );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return mBinder;
	}

	private void runUploads() {
		boolean canceled;
		while ( true ) {
			String path;
			int environment;
			synchronized (mLock) {
				path = mWaitingPaths.poll();
				canceled = mIsCancelRequested;
				environment = mEnvironment;
				if ( path == null ) {
					mIsRunning = false;
					break;
				}
			}
			final String unsent = path;
			if ( canceled )
				notifyStatus( listener -> listener.onError( ERR_UPLOAD_CANCELED, unsent ) );
			else
				send( path, environment );
		}
		if ( canceled ) {
			notifyCanceled();
		} else {
			notifyStatus( IUploadStatusListener::onComplete );
		}
	}

	/**
	 * POSTs the file's bytes with its name as query parameter; a 200 reply's body is its read URL.
	 */
	private void send( String path, int environment ) {
		File file = new File( path );
		HttpURLConnection connection = null;
		try {
			String url = Constants.sUploadUrls[environment] + "?name=" + URLEncoder.encode( file.getName(), "UTF-8" );
			connection = ( HttpURLConnection ) new URL( url ).openConnection();
			connection.setRequestMethod( "POST" );
			connection.setDoOutput( true );
			long length = file.length();
			connection.setFixedLengthStreamingMode( length );

			notifyProgress( 0, path );
			CountingInputStream in = new CountingInputStream( new FileInputStream( file ) );
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ( ( read = in.read( buffer ) ) > 0 ) {
				out.write( buffer, 0, read );
				notifyProgress( 100.0 * in.getBytesRead() / length, path );
			}
			in.close();
			out.close();

			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				notifyStatus( listener -> listener.onError( ERR_UPLOAD_FAILED, path ) );
				return;
			}
			InputStream reply = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ( ( read = reply.read( buffer ) ) != -1 )
				body.write( buffer, 0, read );
			reply.close();
			String readUrl = body.toString( "UTF-8" );
			notifyStatus( listener -> listener.onSuccess( readUrl, path ) );
		} catch (IOException | RuntimeException e) {
			notifyStatus( listener -> listener.onError( ERR_UPLOAD_FAILED, path ) );
		} finally {
			if ( connection != null )
				connection.disconnect();
		}
	}

	private void notifyProgress( double percentage, String path ) {
		for ( IUploadProgressListener listener : mProgressListeners ) {
			try {
				listener.onProgress( percentage, path );
			} catch (RemoteException e) {
			}
		}
	}

	private interface StatusCall {
		void to( IUploadStatusListener listener ) throws RemoteException;
	}

	private void notifyStatus( StatusCall call ) {
		for ( IUploadStatusListener listener : mStatusListeners ) {
			try {
				call.to( listener );
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * The end of a cancel stops the service, so that a new batch binds it again.
	 */
	private void notifyCanceled() {
		notifyStatus( IUploadStatusListener::onCanceled );
		stopSelf();
	}

	private class UploadBinder extends Binder implements IImageUploadService {

		@Override
		public void registerUploadProgressListener( IUploadProgressListener listener ) {
			mProgressListeners.addIfAbsent( listener );
		}

		@Override
		public void unRegisterUploadProgressListener( IUploadProgressListener listener ) {
			mProgressListeners.remove( listener );
		}

		@Override
		public void registerUploadStatusListener( IUploadStatusListener listener ) {
			mStatusListeners.addIfAbsent( listener );
		}

		@Override
		public void unRegisterUploadStatusListener( IUploadStatusListener listener ) {
			mStatusListeners.remove( listener );
		}

		@Override
		public void uploadImages( List<String> paths, int environment ) {
			synchronized (mLock) {
				mWaitingPaths.addAll( paths );
				mEnvironment = environment;
				if ( mIsRunning )
					return;
				mIsRunning = true;
				mIsCancelRequested = false;
			}
			new Thread( WagPrintService.this::runUploads, "WagPrintService" ).start();
		}

		@Override
		public void deleteImages( List<String> paths ) {
			synchronized (mLock) {
				mWaitingPaths.removeAll( paths );
			}
		}

		/**
		 * The file being sent finishes; the rest are reported unsent. With no batch running the
		 * cancel is reported at once.
		 */
		@Override
		public void cancelUpload() {
			synchronized (mLock) {
				if ( mIsRunning ) {
					mIsCancelRequested = true;
					return;
				}
			}
			notifyCanceled();
		}

		@Override
		public void destroy() {
			stopSelf();
		}
	}
}
