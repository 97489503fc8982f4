package com.veltatia.walgreen.appathon.sdk;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

public interface WagCheckoutContext {
    /**
     * Matches the limit of 5 written into the message for code 919; change both together.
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

    boolean init(String apiKey, String appVersion, CustomerInfo customerInfo, String affiliateId, String channelId, EnvironmentType type, String replenishable) throws WagCheckoutContextException;

    /**
     * Same as the other init, with an explicit server URL first.
     */
    boolean init(String serverUrl, String apiKey, String appVersion, CustomerInfo customerInfo, String affiliateId, String channelId, EnvironmentType type, String replenishable) throws WagCheckoutContextException;

    RemoteCart postCart(Location location) throws WagCheckoutContextException;

    void setUploadProgressListener(UploadProgressListener uploadProgressListener);

    void setUploadStatusListener(UploadStatusListener uploadStatusListener);

    void uploadImages(ArrayList<File> arrayList);
}
