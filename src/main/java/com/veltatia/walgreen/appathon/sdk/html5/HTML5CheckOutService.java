/*
 * Contract for the HTML5 checkout flow: set the auth URL, call findUrl to get a LocalCartImpl,
 * then pass that cart with customer, publisher, product group, image URLs and location to
 * checkoutCart to get a RemoteCart.
 */
package com.veltatia.walgreen.appathon.sdk.html5;

import android.location.Location;

import com.veltatia.walgreen.appathon.sdk.CustomerInfo;
import com.veltatia.walgreen.appathon.sdk.RemoteCart;
import com.veltatia.walgreen.appathon.sdk.connection.HttpPoster;

import java.security.SignatureException;
import java.util.Map;

import org.json.JSONException;

public interface HTML5CheckOutService {

	void setAuthUrl(String authUrl);
	LocalCartImpl findUrl ( ) throws JSONException, SignatureException, HttpPoster.HttpPosterException;
	RemoteCart checkoutCart ( LocalCartImpl pcontext, CustomerInfo customer, String publisherId, String prodGroupId, Map<String, String> uploadImgUrl, Location location ) throws JSONException, SignatureException, HttpPoster.HttpPosterException;

}
