/*
 * Runs the two-step HTML5 photo checkout. findUrl posts a signed JSON request to the auth URL and
 * turns the reply into a LocalCartImpl holding landing URL, token, template and upload limit.
 * checkoutCart then posts that cart's token and template, plus optional location, customer,
 * publisher, product group and image URLs, to the cart's landing URL and turns the reply into a
 * WagRemoteCart. The auth URL is per-instance state set by setAuthUrl, so it must be set before
 * findUrl. EncryptionManager signs the atkn field, and CartPosterResponse carries body and headers
 * back from HttpPoster.
 */
package com.veltatia.walgreen.appathon.sdk.html5;

import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import com.veltatia.walgreen.appathon.sdk.CustomerInfo;
import com.veltatia.walgreen.appathon.sdk.RemoteCart;
import com.veltatia.walgreen.appathon.sdk.connection.HttpPoster;
import com.veltatia.walgreen.appathon.sdk.util.Constants;

import java.security.SignatureException;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTML5CheckOutServiceImpl implements HTML5CheckOutService {

	private static final String KEY_TRANSACTION = "transaction";
	private static final String KEY_API_KEY = "apiKey";
	private static final String KEY_DEVICE_INFO = "devinf";
	private static final String KEY_ACTION = "act";
	private static final String KEY_VIEW = "view";
	private static final String KEY_AFF_ID = "affId";
	private static final String KEY_APP_VER = "appver";
	private static final String KEY_SDK_VER = "sdkver";
	private static final String KEY_ATKN = "atkn";
	private static final String KEY_SEND = "send";
	private static final String VALUE_SEND = "Send";

	private static final String PLUS = "+";
	private static final String KEY_CARTPOSTER_DEVICE_INFO = "deviceInfo";

	/**
	 * Static and shared by every instance: the transaction name, the HMAC signing key and the
	 * device tag sent in requests.
	 */
	private static String sTransaction = "photocheckout";
	private static String sEncriptionKey = "YOUR_HMAC_KEY";
	private static String sDeviceInfo = "android";

	// WAG Auth url
	private String mWagAuthUrl;

	/**
	 * Private so instances come only from getInstance.
	 */
	private HTML5CheckOutServiceImpl ( ) {

	}

	/**
	 * Each call builds a new instance, so an auth URL set on one instance is not seen by another.
	 */
	public static synchronized HTML5CheckOutService getInstance ( ) {
		return new HTML5CheckOutServiceImpl ( );
	}

	@Override
	public void setAuthUrl ( String authUrl ) {
		mWagAuthUrl = authUrl;
	}

	@Override
	public LocalCartImpl findUrl ( ) throws JSONException, SignatureException, HttpPoster.HttpPosterException {
		JSONObject params = new JSONObject ( );

		// Transaction name
		params.put ( KEY_TRANSACTION, sTransaction );

		params.put ( KEY_API_KEY, Constants.sApiKey );

		// Device info
		params.put ( KEY_DEVICE_INFO, sDeviceInfo );

		// Action
		params.put ( KEY_ACTION, LocalCartImpl.VALUE_ACTION_FIND_URL );

		// View
		params.put ( KEY_VIEW, LocalCartImpl.VALUE_VIEW_FIND_URL );

		// affId
		params.put ( KEY_AFF_ID, Constants.sAffiliateId );

		// appver
		params.put ( KEY_APP_VER, Constants.sAppVer );

		// sdkver
		params.put ( KEY_SDK_VER, Constants.SDK_VERSION );

		// atkn (affid + "+" + action)
		String atkn = Constants.sAffiliateId + PLUS + LocalCartImpl.VALUE_ACTION_FIND_URL;
		// Signs the text affiliate id + "+" + action; for affiliate id A the signed text is
		// "A+mweb5Url".
		atkn = EncryptionManager.calculateHMAC ( atkn, sEncriptionKey );
		// Base64.DEFAULT ends its output with a newline: the 20-byte HMAC-SHA1 becomes 28
		// characters plus that newline, and trim removes it so only the 28 characters are sent.
		params.put ( KEY_ATKN, atkn.trim ( ) );

		// send
		params.put ( KEY_SEND, VALUE_SEND );

		// Posts to the URL stored by setAuthUrl; if that was never called, the URL passed is null.
		String response = HttpPoster.getInstance ( ).getCartPosterUrl ( mWagAuthUrl, params.toString ( ) );

		// CartPoster res is null
		if ( null == response ) {
			// A null reply yields null rather than an exception, so callers must check for it.
			return null;
		}

		return buildLocalCart ( response );
	}

	/**
	 * Parses the findUrl reply. landingUrl, token, template and a non-empty uploadLimit are
	 * required, and each missing one throws HTML5CheckoutException with its own code; err is
	 * optional. HTML5CheckoutException extends HttpPosterException, so findUrl's throws clause
	 * covers it.
	 */
	private LocalCartImpl buildLocalCart ( String pcartPosterRes ) throws JSONException, HTML5CheckoutException {

		JSONObject html5CartRes = new JSONObject ( pcartPosterRes );

		// landing Url
		String landingUrl;
		if ( html5CartRes.has ( LocalCartImpl.KEY_LANDING_URL ) ) {
			landingUrl = html5CartRes.getString ( LocalCartImpl.KEY_LANDING_URL );
		} else {
			throw new HTML5CheckoutException ( HTML5CheckoutException.ERR_LANDING_URL_MISSING );

		}

		// token
		String token;
		if ( html5CartRes.has ( LocalCartImpl.KEY_TOKEN ) ) {
			token = html5CartRes.getString ( LocalCartImpl.KEY_TOKEN );
		} else {
			throw new HTML5CheckoutException ( HTML5CheckoutException.ERR_TOKEN_MISSING );
		}

		// template
		String template;
		if ( html5CartRes.has ( LocalCartImpl.KEY_TEMPLATE ) ) {
			template = html5CartRes.getString ( LocalCartImpl.KEY_TEMPLATE );
		} else {
			throw new HTML5CheckoutException ( HTML5CheckoutException.ERR_TEMPLATE_MISSING );
		}

		// uploadLimit
		int uploadLimit;
		if ( html5CartRes.has ( LocalCartImpl.KEY_UPLOAD_LIMIT ) ) {
			// The limit arrives as a string: "20" gives 20, and an empty string throws
			// ERR_UPLOAD_LIMIT_MISSING. A non-numeric value such as "x" makes parseInt throw
			// NumberFormatException, which is not caught here.
			if ( !html5CartRes.getString ( LocalCartImpl.KEY_UPLOAD_LIMIT ).equalsIgnoreCase ( "" ) ) {
				uploadLimit = Integer.parseInt ( html5CartRes.getString ( LocalCartImpl.KEY_UPLOAD_LIMIT ) );
			} else {
				throw new HTML5CheckoutException ( HTML5CheckoutException.ERR_UPLOAD_LIMIT_MISSING );
			}
		} else {
			throw new HTML5CheckoutException ( HTML5CheckoutException.ERR_UPLOAD_LIMIT_MISSING );
		}

		// err
		String err = null;
		if ( html5CartRes.has ( LocalCartImpl.KEY_ERROR_CODE ) ) {
			err = html5CartRes.getString ( LocalCartImpl.KEY_ERROR_CODE );
		}

		// The secret key is passed as null; the constructor starts the image map empty and the
		// retry count at zero.
		return new LocalCartImpl ( landingUrl, token, template, null, uploadLimit, err );
	}

	@Override
	public RemoteCart checkoutCart ( LocalCartImpl pcontext, CustomerInfo pcustomer, String pubId, String prodId, Map<String, String> uploadImageMap, Location mPlace )
			throws JSONException, SignatureException, HttpPoster.HttpPosterException {
		// affId, token, template, appver and deviceInfo are always sent; the other fields are
		// added only when given. The device key here is deviceInfo, not the devinf used by
		// findUrl.
		JSONObject params = new JSONObject ( );

		// affId
		params.put ( KEY_AFF_ID, Constants.sAffiliateId );

		// token
		params.put ( LocalCartImpl.KEY_TOKEN, pcontext.mToken );

		// template
		params.put ( LocalCartImpl.KEY_TEMPLATE, pcontext.mTemplate );

		// Location
		if ( mPlace != null ) {
			// Coordinates go as strings, so latitude 41.5 is sent as "41.5".
			params.put ( LocalCartImpl.KEY_LATITUDE, String.valueOf ( mPlace.getLatitude ( ) ) );
			params.put ( LocalCartImpl.KEY_LONGITUDE, String.valueOf ( mPlace.getLongitude ( ) ) );
		}

		// customer
		if ( null != pcustomer ) {
			// CustomerInfo.toString must produce JSON object text; otherwise this throws
			// JSONException.
			JSONObject jCustParam = new JSONObject ( pcustomer.toString ( ) );
			params.put ( LocalCartImpl.KEY_CUSTOMER, jCustParam );
		}

		// TextUtils.isEmpty treats null and "" alike, so either one leaves the key out.
		if ( !TextUtils.isEmpty ( pubId ) ) {
			params.put ( LocalCartImpl.KEY_PUBLISHER, pubId );
		}

		if ( !TextUtils.isEmpty ( prodId ) ) {
			params.put ( LocalCartImpl.KEY_PROD_GROUP_ID, prodId );
		}

		// appver
		params.put ( KEY_APP_VER, Constants.sAppVer );

		// deviceInfo
		params.put ( KEY_CARTPOSTER_DEVICE_INFO, sDeviceInfo );

		// images
		if ( null != uploadImageMap && uploadImageMap.size ( ) > 0 ) {
			JSONArray images = new JSONArray ( );
			// Only the map's values are sent; keys are dropped, and order follows the map's
			// iteration order.
			for ( String key : uploadImageMap.keySet ( ) ) {
				images.put ( uploadImageMap.get ( key ) );
			}
			params.put ( LocalCartImpl.KEY_IMAGES, images );
		}

		// Posts to the landing URL from the findUrl result, not to the auth URL.
		CartPosterResponse response = HttpPoster.getInstance ( ).getHtml5CheckoutResponse ( pcontext.mLandingUrl, params.toString ( ) );

		// remoteCart res is null
		if ( null == response ) {
			return null;
		}

		return buildRemoteCart ( response );
	}

	/**
	 * Fields absent from the JSON stay null; the header list is stored as given and later returned
	 * by getCookies.
	 */
	private RemoteCart buildRemoteCart ( CartPosterResponse pcartPosterResponse ) throws JSONException {
		String responseBody = pcartPosterResponse.getResponseBody ( );
		// A response object with no body also yields null, like a null response in checkoutCart.
		if ( null == responseBody ) {
			return null;
		}

		WagRemoteCart remoteCart = new WagRemoteCart ( );

		JSONObject html5CartRes = new JSONObject ( responseBody.trim ( ) );

		// errorCode
		if ( html5CartRes.has ( WagRemoteCart.KEY_ERROR_CODE ) ) {
			remoteCart.mErrorCode = html5CartRes.getString ( WagRemoteCart.KEY_ERROR_CODE );
		}

		// ERROR MESSAGE
		if ( html5CartRes.has ( WagRemoteCart.KEY_ERROR_MESSAGE ) ) {
			remoteCart.mErrorMessage = html5CartRes.getString ( WagRemoteCart.KEY_ERROR_MESSAGE );
		}

		// STATUS
		if ( html5CartRes.has ( WagRemoteCart.KEY_STATUS ) ) {
			remoteCart.mStatus = html5CartRes.getString ( WagRemoteCart.KEY_STATUS );
		}

		// ENTITY
		if ( html5CartRes.has ( WagRemoteCart.KEY_ENTITY ) ) {
			remoteCart.mEntity = html5CartRes.getString ( WagRemoteCart.KEY_ENTITY );
		}

		// HEADER
		remoteCart.mHeaders = pcartPosterResponse.getHeaders ( );

		return remoteCart;
	}

	/**
	 * Data Wrapper for CartPoster Response (responseBody, headers)
	 */
	public static class CartPosterResponse {

		/**
		 * Set once in the constructor; either field may be null if passed that way.
		 */
		private final String mResponseBody;
		private final List<String> mHeaders;

		public CartPosterResponse ( String pResponseBody, List<String> pHeaders ) {
			mResponseBody = pResponseBody;
			mHeaders = pHeaders;
		}

		/**
		 * @return Return Response Body
		 */
		public String getResponseBody ( ) {
			return mResponseBody;
		}

		/**
		 * Headers
		 * 
		 * @return headers of the request
		 */
		public List<String> getHeaders ( ) {
			return mHeaders;
		}

	}

	/**
	 * This class calculates the HMAC (Keyed-Hashing for Message Authentication)
	 * for the data and the Key provided. This generates the digital
	 * signature string.
	 */
	public static class EncryptionManager {

		private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

		/**
		 * Generate HMAC-SHA1 digital signature for the data and the Key
		 * provided, Base64 encoded.
		 * 
		 * @param pRawData
		 *            - The data to sign.
		 * @param pKey
		 *            - The key provided to calculate the digital signature.
		 * @return - The digital signature generated for the data and the key.
		 * @throws SignatureException
		 */
		public static String calculateHMAC ( String pRawData, String pKey ) throws SignatureException {

			String encodedStr = null;
			// Any failure here, such as a null key or data or an unavailable algorithm, is
			// rethrown as SignatureException with the original message appended.
			try {
				SecretKeySpec signingKey = new SecretKeySpec ( pKey.getBytes ( ), HMAC_SHA1_ALGORITHM );
				Mac mac = Mac.getInstance ( HMAC_SHA1_ALGORITHM );
				mac.init ( signingKey );
				// getBytes without an argument turns both key and data into bytes with the
				// platform default charset.
				byte[] rawHmac = mac.doFinal ( pRawData.getBytes ( ) );

				encodedStr = Base64.encodeToString ( rawHmac, Base64.DEFAULT );

			} catch ( Exception e ) {
				throw new SignatureException ( "Failed to generate HMAC : " + e.getMessage ( ) );
			}

			return encodedStr;
		}

	}
}
