/*
 * Callback pair for findUrl: one method returns a LocalCartImpl, and the other receives an
 * HTML5CheckoutException.
 */
package com.veltatia.walgreen.appathon.sdk.html5;

public interface HTML5CheckoutListener {

	public LocalCartImpl onSuccessFindUrl ( );

	public void onError ( HTML5CheckoutException pwagPhotoException );
}
