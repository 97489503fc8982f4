package com.veltatia.walgreen.appathon.sdk.html5;

import com.veltatia.walgreen.appathon.sdk.connection.HttpPoster;

/**
 * Exception for HTML5 checkout errors, carrying an error code and an optional
 * error message.
 */
public class HTML5CheckoutException extends HttpPoster.HttpPosterException {

	/**
	 * Indicates that the token is missing from the findUrl response.
	 */
	public static final int ERR_TOKEN_MISSING = 400;

	/**
	 * Indicates that the template is missing from the findUrl response.
	 */
	public static final int ERR_TEMPLATE_MISSING = 401;

	/**
	 * Indicates that the landing url is missing from the findUrl response.
	 */
	public static final int ERR_LANDING_URL_MISSING = 403;

	/**
	 * Indicates that the upload limit is missing or empty in the findUrl
	 * response.
	 */
	public static final int ERR_UPLOAD_LIMIT_MISSING = 404;

	// Error code
	private int mErrorCode;

	// Error message
	private String mErrorMessage;

	/**
	 * Without a message, getMessage falls back to the code as text, so 403 gives "403".
	 */
	public HTML5CheckoutException ( int perrorCode ) {
		super ( perrorCode );
		mErrorCode = perrorCode;
	}

	public HTML5CheckoutException ( int perrorCode, String errorMsg ) {
		super ( perrorCode, errorMsg );
		mErrorCode = perrorCode;
		mErrorMessage = errorMsg;
	}

	/**
	 * Returns the message given to the constructor if there is one, otherwise the error code as a
	 * string.
	 */
	@Override
	public String getMessage ( ) {

		if ( null == mErrorMessage ) {
			return mErrorCode + "";
		}

		return mErrorMessage;
	}

	/**
	 * Returns the errorcode set for the exception.
	 * 
	 * @return The errorcode set for the exception.
	 */
	@Override
	public int getErrorCode ( ) {
		return mErrorCode;
	}

}
