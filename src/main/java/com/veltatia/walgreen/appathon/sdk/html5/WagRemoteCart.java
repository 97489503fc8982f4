package com.veltatia.walgreen.appathon.sdk.html5;

import com.veltatia.walgreen.appathon.sdk.RemoteCart;

import java.util.List;

/**
 * RemoteCart built from the HTML5 checkout response: error code, error
 * message, status, entity (the checkout url) and the response headers.
 */
class WagRemoteCart implements RemoteCart {

	public static final String KEY_ENTITY = "entity";

	public static final String KEY_ERROR_MESSAGE = "errorMessage";

	public static final String KEY_ERROR_CODE = "errorCode";

	public static final String KEY_STATUS = "status";

	// Error Code
	public String mErrorCode;

	// Error Message
	public String mErrorMessage;

	// Status
	public String mStatus;

	// Entity
	public String mEntity;

	// Headers
	public List<String> mHeaders;

	/**
	 * The checkout url is the reply's "entity" field, or null if the reply has none.
	 */
	@Override
	public String getCheckoutUrl ( ) {
		return mEntity;
	}

	@Override
	public String getErrorCode ( ) {

		return mErrorCode;
	}

	@Override
	public String getErrorMessage ( ) {
		return mErrorMessage;
	}

	@Override
	public String getStatus ( ) {
		return mStatus;
	}

	/**
	 * Returns the raw response header list as received, unfiltered, and possibly null.
	 */
	@Override
	public List<String> getCookies ( ) {
		return mHeaders;
	}

}
