package com.veltatia.walgreen.appathon.sdk.html5;

import com.veltatia.walgreen.appathon.sdk.LocalCart;
import com.veltatia.walgreen.appathon.sdk.WagCheckoutContextException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds what findUrl returned, plus a map from image file path to upload url. The map's keys are
 * the cart's images.
 */
public class LocalCartImpl implements LocalCart {

	private String mHtml5CheckoutUrl;

	public static final String KEY_HTML5_CHECKOUT_URL = "";

	// landing Url
	public static final String KEY_LANDING_URL = "landingUrl";

	// token
	public static final String KEY_TOKEN = "token";

	// template
	public static final String KEY_TEMPLATE = "template";

	// images
	public static final String KEY_IMAGES = "images";

	// latitude, KEY_LATITUDE
	public static final String KEY_LATITUDE = "lat";

	// longitude, KEY_LONGITUDE
	public static final String KEY_LONGITUDE = "lng";

	// customer
	public static final String KEY_CUSTOMER = "customer";

	// KEY_PUBLISHER
	public static final String KEY_PUBLISHER = "publisherId";

	// KEY_PROD_GROUP_ID
	public static final String KEY_PROD_GROUP_ID = "prodGroupId";

	// key
	public static final String KEY_SECRETKEY = "key";

	// uploadLimit
	public static final String KEY_UPLOAD_LIMIT = "uploadLimit";

	// errorCode.KEY_ERROR_CODE
	public static final String KEY_ERROR_CODE = "err";

	// action
	public static final String VALUE_ACTION_FIND_URL = "mweb5Url";

	// view
	public static final String VALUE_VIEW_FIND_URL = "mweb5UrlJSON";

	// Photo Transaction Name
	public static final String VALUE_TRANSACTION = "photoCheckOut";

	// Authenticate Retry
	public static final int MAX_AUTHENTICATE_RETRY_COUNT = 1;

	// landingUrl
	public String mLandingUrl;

	// token
	public String mToken;

	// template
	public String mTemplate;

	// Key
	public String mSecretKey;

	// Upload Limit
	public int mUploadLimit;

	// ErrorCode
	public String mErrorCode;

	// Authenticate Retry Count
	private int mAuthenticateRetryCount;

	/**
	 * Null after clearLocalCart. From then on getImages returns null and the removers do nothing,
	 * but addToLocalCart and isAddedToCart must not be called.
	 */
	private Map<String, String> mImgFileUploadUrlMap = null;

	public String getmHtml5CheckoutUrl() {
		return mHtml5CheckoutUrl;
	}

	public void setmHtml5CheckoutUrl(String mHtml5CheckoutUrl) {
		this.mHtml5CheckoutUrl = mHtml5CheckoutUrl;
	}

	public LocalCartImpl ( String landingUrl, String token, String template, String key, int uploadLimit, String errorCode ) {
		this.mLandingUrl = landingUrl;
		this.mToken = token;
		this.mTemplate = template;
		this.mSecretKey = key;
		this.mUploadLimit = uploadLimit;
		this.mErrorCode = errorCode;
		mImgFileUploadUrlMap = new HashMap<String, String> ( );
		mAuthenticateRetryCount = 0;
	}

	/**
	 * To find whether Authentication can be retried.
	 * 
	 * @return <code>true</code> if Authentication can be retried,
	 *         <code>false</code> otherwise.
	 */
	public boolean canRetryAuthenticate ( ) {
		// The count rises on every call and is never reset. With a limit of 1, the first call
		// returns true and every later call returns false.
		mAuthenticateRetryCount += 1;

		if ( mAuthenticateRetryCount <= MAX_AUTHENTICATE_RETRY_COUNT ) {
			return true;
		}
		return false;
	}

	/**
	 * Adding a file again replaces its earlier url. Keys should be absolute paths, because
	 * removeImages matches on getAbsolutePath.
	 */
	public void addToLocalCart ( String file, String fileUrl ) {
		mImgFileUploadUrlMap.put ( file, fileUrl );
	}

	/**
	 * Returns true if the image file is already added to the cart otherwise
	 * false
	 * 
	 */
	public boolean isAddedToCart ( String file ) {
		return mImgFileUploadUrlMap.containsKey ( file );
	}

	public Map<String, String> getLocalCartImageMap ( ) {
		// Returns the live map, not a copy, and null after clearLocalCart.
		return mImgFileUploadUrlMap;
	}

	public void clearLocalCart ( ) {
		if ( null != mImgFileUploadUrlMap ) {
			mImgFileUploadUrlMap.clear ( );
			mImgFileUploadUrlMap = null;
		}
	}

	/**
	 * Removes the given file from the local cart.
	 */
	public void deleteFile ( String file ) {
		// Remove from hashmap
		if ( null != mImgFileUploadUrlMap && mImgFileUploadUrlMap.containsKey ( file ) ) {
			mImgFileUploadUrlMap.remove ( file );
		}
	}

	/**
	 * To get the images present in the LocalCart
	 * 
	 */
	@Override
	public ArrayList<File> getImages ( ) {
		if ( mImgFileUploadUrlMap == null ) {
			return null;
		}

		Set<String> fileList = mImgFileUploadUrlMap.keySet ( );

		if ( null == fileList ) {
			return null;
		}

		Iterator<String> iter = fileList.iterator ( );
		ArrayList<File> fileItemList = new ArrayList<File> ( );

		while ( iter.hasNext ( ) ) {
			// Each key becomes a File exactly as stored, so relative keys stay relative.
			fileItemList.add ( new File ( iter.next ( ) ) );
		}

		return fileItemList;
	}

	/**
	 * To remove a list of images from local cart. If a removed image doesn't
	 * exist in the local cart, no action will be taken and no Exception
	 * thrown.
	 * 
	 * @param images
	 *            The list of images to remove from the local cart.
	 * @throws WagCheckoutContextException
	 */
	@Override
	public void removeImages ( ArrayList<File> images ) throws WagCheckoutContextException {

		if ( null != mImgFileUploadUrlMap ) {

			// images must be non-null while the map is set, or iteration throws
			// NullPointerException.
			for ( File file : images ) {
				if ( mImgFileUploadUrlMap.containsKey ( file.getAbsolutePath ( ) ) ) {
					mImgFileUploadUrlMap.remove ( file.getAbsolutePath ( ) );
				}
			}
		}
	}

	/**
	 * To check the maximun number of images a cart can hold.
	 * 
	 */
	@Override
	public int getMaxCartSize ( ) throws WagCheckoutContextException {
		// This is the uploadLimit parsed from the findUrl reply.
		return mUploadLimit;
	}

}
