/*
 * Contract for the checkout session handed out by WagCheckoutContextFactory. It covers setup
 * through either init, uploading image files with progress and status reported to the two
 * listeners, reading or pruning the local cart, deleting images, posting the cart with a location
 * to get a RemoteCart, and teardown with destroy.
 */
package com.veltatia.walgreen.appathon.sdk;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

public interface WagCheckoutContext {
    /**
     * The message for ERR_CODE_EXCEED_BATCH_IMAGE_COUNT spells out a limit of 5 as fixed text, so
     * changing this value leaves that message out of step.
     */
    public static final int MAX_BATCH_SIZE = 5;

    public enum EnvironmentType {
        DEVELOPMENT,
        PRODUCTION
    }

    void cancelUploads() throws WagCheckoutContextException;

    void deleteImages(ArrayList<File> arrayList) throws WagCheckoutContextException;

    void destroy() throws WagCheckoutContextException;

    LocalCart getLocalCart() throws WagCheckoutContextException;

    boolean init(String affiliateId, String apiKey, CustomerInfo customerInfo, String publisherId, String prodGroupId, EnvironmentType envType, String appVer) throws WagCheckoutContextException;

    /**
     * Same as the other init, with an explicit server URL after the API key.
     */
    boolean init(String affiliateId, String apiKey, String envUrl, CustomerInfo customerInfo, String publisherId, String prodGroupId, EnvironmentType envType, String appVer) throws WagCheckoutContextException;

    RemoteCart postCart(Location location) throws WagCheckoutContextException;

    void setUploadProgressListener(UploadProgressListener uploadProgressListener);

    void setUploadStatusListener(UploadStatusListener uploadStatusListener);

    /**
     * Unlike the other operations it declares no WagCheckoutContextException, so that checked type
     * cannot escape it; UploadStatusListener.onError takes one per file instead.
     */
    void uploadImages(ArrayList<File> arrayList);
}
