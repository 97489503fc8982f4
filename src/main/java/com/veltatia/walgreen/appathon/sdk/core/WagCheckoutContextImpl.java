/*
 * Implements the checkout context as one shared instance. init validates its arguments, writes the
 * API key, affiliate id and app version into static Constants, and fetches a LocalCartImpl from
 * the server; that cart's upload limit caps later uploads. uploadImages filters a batch into a
 * shared queue and status map, then starts and binds a separate upload service. When the service
 * connects, it receives the queued paths and reports back through Binder stub callbacks, which
 * update the local cart, the status map and the caller's listeners. postCart sends the cart's
 * images, retrying once after fresh authentication. The static lock sSyncObj guards most state.
 */
package com.veltatia.walgreen.appathon.sdk.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.veltatia.walgreen.appathon.sdk.CustomerInfo;
import com.veltatia.walgreen.appathon.sdk.LocalCart;
import com.veltatia.walgreen.appathon.sdk.RemoteCart;
import com.veltatia.walgreen.appathon.sdk.UploadProgressListener;
import com.veltatia.walgreen.appathon.sdk.UploadStatus;
import com.veltatia.walgreen.appathon.sdk.UploadStatusListener;
import com.veltatia.walgreen.appathon.sdk.WagCheckoutContext;
import com.veltatia.walgreen.appathon.sdk.WagCheckoutContextException;
import com.veltatia.walgreen.appathon.sdk.connection.HttpPoster;
import com.veltatia.walgreen.appathon.sdk.html5.HTML5CheckOutService;
import com.veltatia.walgreen.appathon.sdk.html5.HTML5CheckOutServiceImpl;
import com.veltatia.walgreen.appathon.sdk.html5.LocalCartImpl;
import com.veltatia.walgreen.appathon.sdk.util.Constants;

import java.io.File;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

public class WagCheckoutContextImpl implements WagCheckoutContext {


	/**
	 * Application context kept for the instance's whole life; it supplies system services and
	 * starts, binds and stops the upload service.
	 */
	private final Context mContext;
	/**
	 * Shared checkout service; init stores the auth URL in it, and it performs both the cart
	 * lookup and the checkout.
	 */
	private final HTML5CheckOutService mHtml5CheckOutService;

	/**
	 * Holds the default until init replaces it; mapEnvinment later turns it into the 0 or 1 sent
	 * to the upload service.
	 */
	private EnvironmentType mEnvironmentType = EnvironmentType.DEVELOPMENT;

	public final static String JPG = "jpg";
	private String mPublisherId;
	private String mProdGroupId;
	private CustomerInfo mCustomerInfo;
	/**
	 * Written only under sSyncObj: set at the end of a successful init and cleared by destroy. A
	 * failed init leaves it false, so init may be called again.
	 */
	private volatile boolean mIsContextInitialized;
	/**
	 * Cart returned by the server during init; it lists the uploaded images and holds the auth
	 * fields that postCart may refresh.
	 */
	private LocalCartImpl mLocalCart;
	private UploadProgressListener mUploadProgressListener;
	private UploadStatusListener mUploadStatusListener;
	/**
	 * Statuses of the batch the service is working on, keyed by absolute path; the callbacks
	 * update the entries and the completion reports list them.
	 */
	private Map<String, UploadStatus> mListUploadStatusMap;
	/**
	 * Replaced only by a positive limit from the server. While it stays 0, the per-file check in
	 * uploadImages turns away every new file, because fileIndex reaches 1 > 0.
	 */
	private int mUploadLimit;
	/**
	 * Only increased, by onSuccess; uploadImages starts its per-file count from this value.
	 */
	private int mUploadedCount;

	/**
	 * Files waiting for the service; onServiceConnected sends its whole content, and deleteImages
	 * may remove entries before that happens.
	 */
	private ConcurrentLinkedQueue<File> mFileQueueToUpload;

	// Singleton instance
	private static WagCheckoutContextImpl sApiContext;

	/**
	 * Set when the service connects; cleared on disconnect or by a cancel while unbound. While it
	 * is true, uploadImages refuses a new batch.
	 */
	private boolean mIsUploadInProgress;
	/**
	 * Compared case-insensitively, so an extension of "PNG" also passes.
	 */
	private static final String[] sSupportImageFormats = { JPG, "jpeg", "png" };

	private static final String STAG_WAG_URL = "https://services-qa.walgreens.com/api/util/mweb5url";
	private static final String PROD_WAG_URL = "https://services.walgreens.com/api/util/mweb5url";


	/**
	 * One static lock shared by init, destroy, uploads, deletes, posting and the service
	 * callbacks, so no callback sees a half-updated queue, map or cart.
	 */
	private static final Object sSyncObj = new Object();

	/**
	 * Binder to the upload service; null until onServiceConnected and null again after a
	 * disconnect.
	 */
	private IImageUploadService mIImageUploadService;

	/**
	 * Private, so instances come only from getApiContext; the upload limit and count stay 0 until
	 * init fetches the cart.
	 */
	private WagCheckoutContextImpl( Context context ) {
		mContext = context;
		mHtml5CheckOutService = HTML5CheckOutServiceImpl.getInstance();
		mUploadLimit = 0;
		mUploadedCount = 0;
		mIsUploadInProgress = false;
	}

	/**
	 * Synchronized on the class, not on sSyncObj. After destroy nulls sApiContext, the next call
	 * builds a fresh uninitialized instance, while old references still point to the destroyed
	 * one.
	 */
	public static synchronized WagCheckoutContext getApiContext( Application context ) {
		if ( sApiContext == null )
			sApiContext = new WagCheckoutContextImpl( context );
		return sApiContext;

	}
	
	/**
	 * Checks run in order: already initialized, API key, affiliate id, environment. The first
	 * failure throws its code before anything is stored. Later steps assign fields before the
	 * server fetch, so they stay assigned if the fetch fails, yet the context stays uninitialized.
	 */
	@Override
	public boolean init(String affiliateId, String apiKey, CustomerInfo customerInfo, String publisherId, String prodGroupId, EnvironmentType envType, String appVer) throws WagCheckoutContextException {
		synchronized (sSyncObj) {

			if ( mIsContextInitialized )
				throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_ALREADY_INITIALIZED );

			if ( TextUtils.isEmpty( apiKey ) )
				throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_API_KEY );

			if ( TextUtils.isEmpty( affiliateId ) )
				throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_AFFILIATE_ID );
			
			if (envType == null)
				throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT );

			// A null customer keeps whatever an earlier call stored.
			if ( customerInfo != null )
				mCustomerInfo = customerInfo;

			mPublisherId = publisherId;
			mProdGroupId = prodGroupId;
			try {
				mEnvironmentType = envType;
				loadAuthUrl( mEnvironmentType );
				Constants.sApiKey = apiKey;
				Constants.sAffiliateId = affiliateId;
				// A null or empty version leaves the previous static value in place.
				if (!TextUtils.isEmpty(appVer)) {
					Constants.sAppVer = appVer;
				}
				mLocalCart = findUrl();
	
			} catch (SignatureException e) {
				throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION );
			} catch (JSONException e) {
				throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION );
			} catch ( HttpPoster.HttpPosterException e ) {
				throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_HTTP );
			} catch (WagCheckoutContextException e) {
				// Rethrown unchanged, so the network or initialization code from findUrl is not
				// wrapped as unknown.
				throw e;
			} catch ( Exception e ) {
				throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_UNKNOWN );
			}

			// Reached only after the cart fetch succeeded.
			mIsContextInitialized = true;
			return mIsContextInitialized;

		}
	}


    /**
     * Same flow as the other init, but the auth URL is the caller's envUrl and loadAuthUrl is not
     * used. envType is still stored and later sent to the upload service. Only a null envUrl is
     * rejected; an empty string passes.
     */
    @Override
    public boolean init(String affiliateId, String apiKey, String envUrl, CustomerInfo customerInfo, String publisherId, String prodGroupId, EnvironmentType envType, String appVer) throws WagCheckoutContextException {
        synchronized (sSyncObj) {

            if ( mIsContextInitialized )
                throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_ALREADY_INITIALIZED );

            if ( TextUtils.isEmpty( apiKey ) )
                throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_API_KEY );

            if ( TextUtils.isEmpty( affiliateId ) )
                throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_AFFILIATE_ID );

            if ( envUrl == null )
                throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_SEVER_URL );


            if (envType == null)
                throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_ENVIROLMENT );

            if ( customerInfo != null )
               mCustomerInfo = customerInfo;

            mPublisherId = publisherId;
            mProdGroupId = prodGroupId;
            try {
                mEnvironmentType = envType;
                mHtml5CheckOutService.setAuthUrl(envUrl);
                Constants.sApiKey = apiKey;
                Constants.sAffiliateId = affiliateId;
                if (!TextUtils.isEmpty(appVer)) {
                    Constants.sAppVer = appVer;
                }
                mLocalCart = findUrl();

            } catch (SignatureException e) {
                throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION );
            } catch (JSONException e) {
                throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION );
            } catch ( HttpPoster.HttpPosterException e ) {
                throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_HTTP );
            } catch (WagCheckoutContextException e) {
                throw e;
            } catch ( Exception e ) {
                throw new WagCheckoutContextException( e, WagCheckoutContextException.ERR_CODE_UNKNOWN );
            }

            mIsContextInitialized = true;
            return mIsContextInitialized;

        }
    }
    


	/**
	 * Find url from server.
	 * 
	 * @return LocalCartImpl
	 * @throws WagCheckoutContextException
	 * @throws JSONException
	 * @throws SignatureException
	 * @throws HttpPosterException
	 */
	private LocalCartImpl findUrl() throws WagCheckoutContextException, SignatureException, JSONException, HttpPoster.HttpPosterException {

		// Checked first so an offline device fails with the network code instead of an HTTP error
		// from the lookup.
		if (!hasNetworkCoverage() ) {
			throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NETWORK_UNAVAILABLE );
		}

		LocalCartImpl localCart = mHtml5CheckOutService.findUrl();
		if ( localCart == null )
			throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INITIALIZATION );
		// Any non-empty server error code aborts init, and the exception message includes that
		// code.
		if ( localCart.mErrorCode != null && localCart.mErrorCode.length() > 0 )
			throw new WagCheckoutContextException( "Initialization error. Server Error code : " + localCart.mErrorCode, WagCheckoutContextException.ERR_CODE_INITIALIZATION );

		// A limit of 0 or less from the server keeps the current limit.
		if ( localCart.mUploadLimit > 0 ) {
			mUploadLimit = localCart.mUploadLimit;
		}

		return localCart;
	}

	/**
	 * Throws when not initialized, so a second destroy fails. It clears the instance and flag
	 * first, unregisters callbacks (remote errors are ignored) and unbinds only when connected. It
	 * then stops the service, tears down the HTTP poster and empties the queue.
	 */
	@Override
	public void destroy() throws WagCheckoutContextException {

		synchronized (sSyncObj) {
			if ( !mIsContextInitialized )
				throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED );

			sApiContext = null;
			mIsContextInitialized = false;

			if ( mIImageUploadService != null ) {

				try {
					mIImageUploadService.unRegisterUploadProgressListener( uploadProgressCallback );
					mIImageUploadService.unRegisterUploadStatusListener( uploadStatusCallback );

				} catch (RemoteException e) {
				}

				mContext.unbindService( mUploaderServiceConn );

			}
			// Runs even when never bound, which also ends a service that was started but had not
			// yet connected.
			mContext.stopService( WagPrintService.getLaunchIntent( mContext ) );
			HttpPoster.getInstance().destroy();
			if ( mFileQueueToUpload != null )
				mFileQueueToUpload.clear();

		}

	}

	@Override
	public void setUploadProgressListener( UploadProgressListener progressListener ) {
		synchronized (sSyncObj) {

			// A null listener is ignored, so passing null cannot clear an earlier one.
			if ( progressListener != null )
				mUploadProgressListener = progressListener;
		}
	}

	@Override
	public void setUploadStatusListener( UploadStatusListener uploadStatusListener ) {

		synchronized (sSyncObj) {

			if ( uploadStatusListener != null )
				mUploadStatusListener = uploadStatusListener;
		}
	}

	/**
	 * Uploads local images once the context is initialized. Uploaded images become available via the LocalCart object.
	 * 
	 * @param fileArray
	 */
	@Override
	public void uploadImages( ArrayList<File> fileArray ) {
		// Nothing is thrown; each early failure goes to the status listener's onError with a null
		// file. The checks run in order: initialized, null list, empty list, more than
		// MAX_BATCH_SIZE files, and a count already above the limit.
		synchronized (sSyncObj) {
			if ( !mIsContextInitialized ) {
				if ( mUploadStatusListener != null ) {
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED ), null );
				}
				return;
			}

			if ( fileArray == null ) {
				if ( mUploadStatusListener != null ) {
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_INVALID_IMAGE ), null );
				}
				return;
			}

			if ( fileArray.size() == 0 ) {
				if ( mUploadStatusListener != null ) {
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_EMPTY_FILE ), null );
				}
				return;
			}

			if ( fileArray.size() > MAX_BATCH_SIZE ) {
				if ( mUploadStatusListener != null ) {
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_EXCEED_BATCH_IMAGE_COUNT ), null );
				}
				return;
			}

			
			
			// Uses >, so a count equal to the limit passes here. Example: limit 10, count 10 — the
			// first file then makes fileIndex 11 and is rejected below.
			if ( mUploadedCount > mUploadLimit ) {
				if ( mUploadStatusListener != null )
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT ), null );
				return;
			}

			// A batch that arrives during an upload is gathered in its own queue and map, so the
			// running batch keeps its statuses and queue for its completion report.
			ConcurrentLinkedQueue<File> fileQueue = new ConcurrentLinkedQueue<File>();
			Map<String, UploadStatus> statusMap = new HashMap<String, UploadStatus>();
			// With no upload running, the shared queue and map are emptied and used, so this batch
			// is the one the service will receive.
			if ( !mIsUploadInProgress ) {
				if ( mListUploadStatusMap == null )
					mListUploadStatusMap = new HashMap<String, UploadStatus>();
				else
					mListUploadStatusMap.clear();

				if ( mFileQueueToUpload == null )
					mFileQueueToUpload = new ConcurrentLinkedQueue<File>();
				else
					mFileQueueToUpload.clear();
				fileQueue = mFileQueueToUpload;
				statusMap = mListUploadStatusMap;
			}

			// Example: limit 10 and 8 done — new files bring fileIndex to 9, 10, 11, so the third
			// and any later files are rejected.
			int fileIndex = mUploadedCount;
			Iterator<File> iterator = fileArray.iterator();

			ArrayList<File> uploadedImages = mLocalCart.getImages();

			while ( iterator.hasNext() ) {

				File file = iterator.next();

				// Duplicates and over-limit files are removed from the caller's own list. Files in
				// an unsupported format stay in it but are not queued.
				if ( uploadedImages.contains( file.getAbsoluteFile() ) ) {
					iterator.remove();
					if ( mUploadStatusListener != null )
						mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_FILE_ALREADY_ADDED ), file );
					continue;
				} else
					fileIndex++;

				if ( fileIndex > mUploadLimit ) {
					iterator.remove();
					
					if ( mUploadStatusListener != null )
						mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT ), file );
					continue;
				}

				// Format is checked after the limit, so an unsupported file still uses a slot of
				// fileIndex.
				if ( !isSupportUploadImageFormat( file ) ) {
					if ( mUploadStatusListener != null )
						mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_UNSUPPORTED_IMAGE_FORMAT ), file );
					continue;
				}

				// The status key is the absolute path, the same string the service returns as req
				// in its callbacks.
				fileQueue.offer( file );
				UploadStatus status = new UploadStatus( file, UploadStatus.STATUS_QUEUED );
				statusMap.put( file.getAbsolutePath(), status );

			}

			// When nothing is left, onError is followed by an empty onComplete, so the caller
			// still gets a completion.
			if ( fileQueue.isEmpty() ) {
				if ( mUploadStatusListener != null ) {
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NO_FILES_TO_UPLOAD ), null );
					ArrayList<UploadStatus> emptyUploadList = new ArrayList<UploadStatus>();
					mUploadStatusListener.onComplete( emptyUploadList );
				}
				return;
			}

			// The refused batch was built in the local queue and map, so only its files are
			// reported FAILED and the running batch is untouched.
			if ( mIsUploadInProgress ) {
				if ( mUploadStatusListener != null ) {
					mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_ILLEGAL_STATE ), null );

					ArrayList<UploadStatus> uploadList = new ArrayList<UploadStatus>();
					for ( File file : fileQueue ) {
						UploadStatus status = new UploadStatus( file, UploadStatus.STATUS_FAILED );
						uploadList.add( status );

					}
					mUploadStatusListener.onComplete( uploadList );
				}
				return;

			}
		}
		// Runs outside the lock. Each file in the shared queue is reported FAILED; the queue keeps
		// its files until the next batch clears it.
		if (!hasNetworkCoverage()) {
			if ( mUploadStatusListener != null ) {
				mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NETWORK_UNAVAILABLE ), null );
				ArrayList<UploadStatus> uploadList = new ArrayList<UploadStatus>();
				for ( File file : mFileQueueToUpload ) {
					UploadStatus status = new UploadStatus( file, UploadStatus.STATUS_FAILED );
					uploadList.add( status );
				}
				mUploadStatusListener.onComplete( uploadList );
			}

			return;
		}
		// The upload itself starts only once the service connects.
		startService();
	}

	/**
	 * Checks whether the format of the file can be uploaded by SDK
	 * 
	 * @param fileToCheck
	 * @return
	 */
	private boolean isSupportUploadImageFormat( File fileToCheck ) {

		// Null files and files without an extension are rejected; otherwise the extension from
		// WagPrintService.getExtention must match one of the listed formats, ignoring case.
		if ( fileToCheck == null )
			return false;
		
		String fileExtension = WagPrintService.getExtention( fileToCheck );
		if ( TextUtils.isEmpty( fileExtension ) )
			return false;
		
		int max = sSupportImageFormats.length;
		for ( int i = 0; i < max; i++ ) {
			String formatName = sSupportImageFormats[i];
			if ( formatName.equalsIgnoreCase( fileExtension ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets authentication url according to {@link EnvironmentType}
	 * @param environmentType
	 */
	private void loadAuthUrl(EnvironmentType environmentType) {
		// Any other value leaves the service's auth URL as it was; null never reaches here because
		// init rejects it first.
		switch (environmentType) {
        case DEVELOPMENT:
            mHtml5CheckOutService.setAuthUrl(STAG_WAG_URL);
            break;
        case PRODUCTION:
            mHtml5CheckOutService.setAuthUrl(PROD_WAG_URL);
            break;
        }
	}
	
	
	
	/***
	 * Deletes the given images from the local cart, or from the pending uploads.
	 * 
	 * 
	 * @param fileList
	 * @throws WagCheckoutContextException
	 */
	@Override
	public void deleteImages( ArrayList<File> fileList ) throws WagCheckoutContextException {
		// fileList must not be null, or the loop throws. Files found in the cart are deleted from
		// it by absolute path; the rest are collected for the upload side.
		synchronized (sSyncObj) {
			
			if ( !mIsContextInitialized )
				throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED );

			ArrayList<File> uploadedImages = mLocalCart.getImages();

			List<String> remainingImages = new ArrayList<String>();
			for (File file: fileList) {
				if ( uploadedImages.contains( file.getAbsoluteFile() ) ) {
					mLocalCart.deleteFile( file.getAbsolutePath() );
				} else {
					remainingImages.add(file.getAbsolutePath());
				}
			}
			// Files not found in the local cart are forwarded to the service only while the upload
			// queue is non-empty. Before the service connects they are dropped from that queue.
			boolean isUploading = !remainingImages.isEmpty() && mFileQueueToUpload != null && mFileQueueToUpload.size() > 0 ;
			if (isUploading) {
				try {
					if ( mIImageUploadService == null ) {
						// Removing inside this for-each is allowed because ConcurrentLinkedQueue
						// iterators are weakly consistent and never throw
						// ConcurrentModificationException.
						for ( File queued : mFileQueueToUpload )
							if ( remainingImages.contains( queued.getAbsolutePath() ) )
								mFileQueueToUpload.remove( queued );
					} else
						mIImageUploadService.deleteImages(remainingImages);
				} catch (RemoteException e) { }
			} 
			return;
		}
	}

	/***
	 * Function returns Local Cart instance
	 * 
	 * @return mLocalCart
	 */
	@Override
	public LocalCart getLocalCart() throws WagCheckoutContextException {

		// No init check: before a successful init this returns null.
		synchronized (sSyncObj) {
			if ( mLocalCart == null )
				return null;

			return mLocalCart;
		}
	}

	/**
	 * Posts the local cart, using the current location when none is given.
	 * 
	 * @param location
	 * @return
	 * @throws WagCheckoutContextException
	 */
	@Override
	public RemoteCart postCart(Location location )
			throws WagCheckoutContextException {

		// Requires init and a non-empty image map. The checkout's network calls run while holding
		// the lock, so uploads, deletes and callbacks wait until it finishes.
		synchronized (sSyncObj) {

			if (!mIsContextInitialized)
				throw new WagCheckoutContextException(
						WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED);

			if (mLocalCart == null
					|| mLocalCart.getLocalCartImageMap() == null
					|| mLocalCart.getLocalCartImageMap().size() <= 0) {
				throw new WagCheckoutContextException(
						WagCheckoutContextException.ERR_CODE_EMPTY_CART);
			}

			RemoteCart remoteCart = null;
			try {
				// getCurrentLocation may also return null, and that null is passed on as the
				// location.
				if (location == null) {
					location = getCurrentLocation();
				}

				remoteCart = mHtml5CheckOutService.checkoutCart(mLocalCart,
						mCustomerInfo, mPublisherId, mProdGroupId,
						mLocalCart.getLocalCartImageMap(), location);

				// The fresh auth fields are copied into the existing cart so its images are kept,
				// and checkout is repeated once. findUrl already throws on a non-empty code, so
				// the retry runs only when the new code is an empty string, not null.
				if (hasReauthenticate(remoteCart)) {

					LocalCartImpl localCart = findUrl();

					if (localCart != null && localCart.mErrorCode != null
							&& localCart.mErrorCode.length() == 0) {

						mLocalCart.mLandingUrl = localCart.mLandingUrl;
						mLocalCart.mSecretKey = localCart.mSecretKey;
						mLocalCart.mTemplate = localCart.mTemplate;
						mLocalCart.mToken = localCart.mToken;

						remoteCart = mHtml5CheckOutService.checkoutCart(
								mLocalCart, mCustomerInfo, mPublisherId,
								mProdGroupId, mLocalCart.getLocalCartImageMap(),
								location);
					}
				}
			} catch (SignatureException e) {
				throw new WagCheckoutContextException(e,
						WagCheckoutContextException.ERR_CODE_SIGNATURE_EXCEPTION);
			} catch (JSONException e) {
				throw new WagCheckoutContextException(e,
						WagCheckoutContextException.ERR_CODE_JSON_EXCEPTION);
			} catch (HttpPoster.HttpPosterException e) {
				throw new WagCheckoutContextException(e,
						WagCheckoutContextException.ERR_CODE_HTTP);
			} catch (Exception e) {
				// No separate catch exists for WagCheckoutContextException here, so a network or
				// initialization error thrown by findUrl during the retry is wrapped with the
				// unknown code.
				throw new WagCheckoutContextException(e,
						WagCheckoutContextException.ERR_CODE_UNKNOWN);
			}

			return remoteCart;
		}

	}

	private boolean hasReauthenticate(RemoteCart rc) {
		// True only for the error code string "1007" when the cart still allows another
		// authentication attempt.
		return (rc != null && rc.getErrorCode() != null && rc.getErrorCode().equalsIgnoreCase("1007") && mLocalCart.canRetryAuthenticate());
	}

	/**
	 * Asks for the best enabled provider and briefly registers a no-op listener. It then reads the
	 * provider's last known location and unregisters. Any exception during setup, for example from
	 * requestLocationUpdates without location permission, yields null.
	 */
	public Location getCurrentLocation() {
		LocationManager locManager;
		String locationProvider;
		LocationListener locationListener;
		try {
			locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (locManager == null) {
				return null;
			}

			locationProvider = locManager.getBestProvider(new Criteria(), true);

			locationListener = new LocationListener() {

				// No-op listener; the last known location is read below.
				@Override
				public void onLocationChanged( Location location ) {
				}

				@Override
				public void onStatusChanged( String provider, int status, Bundle extras ) {
				}

				@Override
				public void onProviderEnabled( String provider ) {
				}

				@Override
				public void onProviderDisabled( String provider ) {
				}
			};
			// Zero minimum time and distance request updates as often as possible, for the short
			// time the listener is registered.
			locManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);

		} catch (Exception e) {
			return null;
		}

		Location lastknownLocation = locManager.getLastKnownLocation(locationProvider);
		// The request only serves this call, so it ends here and leaves no provider running.
		locManager.removeUpdates(locationListener);

		return lastknownLocation;
	}

	/**
	 * Does nothing while a binder is held. It starts the service so it runs independently of the
	 * binding, then binds with flags 0, which does not create the service by itself. A start
	 * failure is printed, and the bind is still tried.
	 */
	private void startService() {
		synchronized (sSyncObj) {
			if ( mIImageUploadService == null ) {
				try {
					mContext.startService( WagPrintService.getLaunchIntent( mContext ) );
				} catch (Exception e) {
					e.printStackTrace();
				}
				mContext.bindService( WagPrintService.getLaunchIntent( mContext ), mUploaderServiceConn, 0 );
			}
		}
	}
	
	/**
	 * Production maps to 1 and any other value to 0; the result goes to the service with the file
	 * list.
	 */
	private static int mapEnvinment(EnvironmentType anEnv) {
		return anEnv == EnvironmentType.PRODUCTION ? 1
                : 0;
	}

	
	/**
	 * Binding callbacks: the upload begins on connect, and a disconnect lets a new batch start.
	 */
	private ServiceConnection mUploaderServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			synchronized (sSyncObj) {
				mIImageUploadService = null;
				mIsUploadInProgress = false;
			}
		}

		// The binder is cast directly, so the service must return an IImageUploadService object.
		// Both callbacks are registered before the paths are sent, so early events reach them. A
		// remote failure is reported to the listener as a start error.
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {

			synchronized (sSyncObj) {
				mIImageUploadService = ( IImageUploadService ) service;
				mIsUploadInProgress = true;
				try {
					mIImageUploadService.registerUploadProgressListener( uploadProgressCallback );
					mIImageUploadService.registerUploadStatusListener( uploadStatusCallback );
					List<String> uploadFileList = new ArrayList<String>();
					for ( File file : mFileQueueToUpload )
						uploadFileList.add( file.getAbsolutePath() );
					mIImageUploadService.uploadImages( uploadFileList, mapEnvinment(mEnvironmentType) );

                } catch (RemoteException e) {
                    if ( mUploadStatusListener != null )
                        mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_START_UPLOAD_SERVICE ), null );
                }
			}

		}
	};

	/**
	 * Forwards each progress value with its path as a File; it runs without the lock.
	 */
	IUploadProgressListener.Stub uploadProgressCallback = new IUploadProgressListener.Stub() {

		@Override
		public void onProgress( double percentage, String req ) throws RemoteException {
			if ( mUploadProgressListener != null ) {
				mUploadProgressListener.onProgress( percentage, new File( req ) );
			}
		}
	};

	IUploadStatusListener.Stub uploadStatusCallback = new IUploadStatusListener.Stub() {

		// A non-null URL is trimmed and added to the cart, and the success count goes up. The
		// status becomes UPLOADED only if the path is in the current batch map. A null URL is
		// reported as a failed upload, and its status is left unchanged.
		@Override
		public void onSuccess( String readUrl, String req ) throws RemoteException {

			synchronized (sSyncObj) {
				if ( readUrl != null ) {

					mLocalCart.addToLocalCart( req, readUrl.trim() );
					mUploadedCount++;
					File f = new File( req );
					if ( mUploadStatusListener != null )
						mUploadStatusListener.onSuccess( f );
					if ( mListUploadStatusMap.containsKey( req ) ) {
						UploadStatus status = mListUploadStatusMap.get( req );
						status.setStatusCode( UploadStatus.STATUS_UPLOADED );
					}

				} else {
					if ( mUploadStatusListener != null )
						mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED ), new File( req ) );
				}
				return;
			}
        }

		@Override
		public void onError( int errorCode, String req ) throws RemoteException {

			synchronized (sSyncObj) {
				// A null path means the error concerns the whole upload rather than one file.
				if ( req == null ) {// Global errors

					if ( mUploadStatusListener != null ) {
						// 600: every upload that did not complete is reported as failed
						if ( errorCode == WagPrintService.ERR_UPLOAD_FAILED ) {
							if ( mUploadStatusListener != null ) {
								ArrayList<UploadStatus> uploadList = new ArrayList<UploadStatus>();

								if ( mListUploadStatusMap != null ) {
									Set<String> keys = mListUploadStatusMap.keySet();

									Iterator<String> iterator = keys.iterator();
									while ( iterator.hasNext() ) {
										UploadStatus status = mListUploadStatusMap.get( iterator.next() );
										// Example: three queued, one uploaded — the report lists
										// one UPLOADED and two FAILED.
										if ( status.getStatusCode() != UploadStatus.STATUS_UPLOADED ) {
											status.setStatusCode( UploadStatus.STATUS_FAILED );
										}
										uploadList.add( status );
									}
								}

								mUploadStatusListener.onComplete( uploadList );
							}

							// A general upload failure ends here with onComplete rather than
							// onError.
							return;

						} else if ( errorCode == WagPrintService.ERR_UPLOAD_CANCELED ) {

							mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_UPLOAD_CANCELED ), null );
						} else {
							mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED ), null );
						}

					}
				} else { // specific file upload errors

					// Per-file errors only report cancel or failure; the batch continues.
					File f = new File( req );

					if ( mUploadStatusListener != null ) {
						if ( errorCode == WagPrintService.ERR_UPLOAD_CANCELED ) {

							mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_UPLOAD_CANCELED ), f );
						} else {
							mUploadStatusListener.onError( new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_UPLOAD_FAILED ), f );
						}
					}
					// The map entry is marked FAILED for both cancel and failure.
					if ( mListUploadStatusMap.containsKey( req ) ) {
						UploadStatus status = mListUploadStatusMap.get( req );
						status.setStatusCode( UploadStatus.STATUS_FAILED );
					}
				}
				return;
			}
		}

		@Override
		public void onComplete() throws RemoteException {

			synchronized (sSyncObj) {
				if ( mIImageUploadService != null )
					mIImageUploadService.destroy();
				else
					mContext.stopService( WagPrintService.getLaunchIntent( mContext ) );

				if ( mUploadStatusListener != null ) {

					mFileQueueToUpload.clear();

					ArrayList<UploadStatus> uploadList = new ArrayList<UploadStatus>();

					if ( mListUploadStatusMap != null ) {
						Set<String> keys = mListUploadStatusMap.keySet();

						Iterator<String> iterator = keys.iterator();
						while ( iterator.hasNext() ) {
							UploadStatus status = mListUploadStatusMap.get( iterator.next() );
							uploadList.add( status );
						}
					}

					mUploadStatusListener.onComplete( uploadList );
				}
			}

		}

		@Override
		public void onCanceled() throws RemoteException {

			// Runs without the lock, and clears the queue only when a status listener is set.
			if ( mUploadStatusListener != null ) {
				mFileQueueToUpload.clear();
				mUploadStatusListener.onCancelUpload();
			}

		}

	};

	@Override
	public void cancelUploads() throws WagCheckoutContextException {
		try {
			synchronized (sSyncObj) {
				if ( !mIsContextInitialized )
					throw new WagCheckoutContextException( WagCheckoutContextException.ERR_CODE_NOT_INITIALIZED );
				if ( mIImageUploadService == null ) {
					mContext.stopService( WagPrintService.getLaunchIntent( mContext ) );

					if ( mFileQueueToUpload != null )
						mFileQueueToUpload.clear();

					if ( mUploadStatusListener != null ) {
						mUploadStatusListener.onCancelUpload();
					}
					mIsUploadInProgress = false;
				} else {
					mIImageUploadService.cancelUpload();
				}
			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * Both conditions must hold: an active network that is connected or connecting, and airplane
	 * mode off.
	 */
	private boolean hasNetworkCoverage() {
		return ( isInternetAvailable(mContext) && !isAirplaneModeOn( mContext ) ) ;
	}

	private boolean isAirplaneModeOn( Context context ) {
		// An unset value counts as 0, which means airplane mode is off.
		return Settings.System.getInt( context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0 ) != 0;
	}

	/**
	 * A connecting network counts as available; a missing manager, no active network or any
	 * exception gives false.
	 */
	private boolean isInternetAvailable( Context ctx ) {
		try {
			ConnectivityManager connectivityManager = ( ConnectivityManager ) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
			if ( connectivityManager != null ) {
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if ( activeNetInfo != null )
					return activeNetInfo.isConnectedOrConnecting();
			}
			return false;
		} catch (Exception e) {
			return false;
		}

	}



}
